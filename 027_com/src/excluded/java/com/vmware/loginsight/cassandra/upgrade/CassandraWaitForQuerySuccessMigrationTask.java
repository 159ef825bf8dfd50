/*
 * Polls a configured CQL query until it executes without error, as a migration step that waits
 * until Cassandra can serve that query. Each attempt runs the query and iterates all returned
 * rows. Any exception counts as a failed attempt and is followed by a sleep of wait milliseconds.
 * If no attempt succeeds before timeout milliseconds have passed since the start, it throws
 * CassandraException.
 */
package com.vmware.loginsight.cassandra.upgrade;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class CassandraWaitForQuerySuccessMigrationTask extends CassandraMigrationTask {

    private static final Logger logger = CustomLogger.getLogger(CassandraWaitForQuerySuccessMigrationTask.class);

    private String query;
    /**
     * Timeout and wait are kept as strings of milliseconds and parsed on each use, so a
     * non-numeric value throws NumberFormatException once the loop runs.
     */
    private String timeout = "600000"; // timeout after 10 minutes
    private String wait = "15000";
    /**
     * Number of failed attempts in the most recent run; reset at the start of migrationTask.
     */
    private int retryCount = 0;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public String getWait() {
        return wait;
    }

    public void setWait(String wait) {
        this.wait = wait;
    }

    protected long getTimeoutMs()
    {
        return Long.parseLong(timeout);
    }

    protected long getWaitMs()
    {
        return Long.parseLong(wait);
    }

    protected int getRetryCount() {
        return retryCount;
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {

        long startTime = System.currentTimeMillis();
        boolean success = false;
        int count = 0;
        retryCount = 0;

        logger.info(String.format("Waiting for %s ms for '%s' to succeed", getTimeout(), getQuery()));

        // The deadline is checked only before each attempt, so a sleep or a slow query can run
        // past it. Example: a timeout of 600000 and a wait of 15000 with instantly failing queries
        // give about 40 attempts.
        while (success == false && System.currentTimeMillis() < startTime + getTimeoutMs()) {
            try {
                count = 0;
                ResultSet result = client.execute(getQuery());
                // Walking every row forces all pages to be fetched, so errors during paging also
                // count as a failed attempt.
                for(Row row : result) {
                    count++;
                }

                // it succeeded without exception
                success = true;
            }
            catch (Exception ex) {
                // any exception will be caught and indicates that we should retry
                retryCount++;
                logger.info(String.format("query '%s' did not succeed, retry # %d in %s ms", getQuery(), getRetryCount(), getWait()));
                try {
                    Thread.sleep(getWaitMs());
                }
                catch (InterruptedException e) {
                    // An interruption ends the wait at once instead of being counted as another
                    // retry.
                    throw e;
                }
            }
        }

        if (success == false) {
            // timed out
            throw new CassandraException(String.format("Timeout waiting %s ms for '%s' to succeed", getTimeout(), getQuery()));
        }

        logger.info(String.format("Migration query '%s' succeeded, returned %d rows ", getQuery(), count));

    }

}
