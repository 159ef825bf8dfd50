/*
 * Polls a CQL query until it runs without error or a time limit passes. Each attempt executes the
 * query and walks every returned row to count them. Any exception counts as a failed attempt, adds
 * to retryCount, and is followed by a pause of wait milliseconds. If no attempt succeeds before
 * the limit, a CassandraException is thrown. Otherwise the row count from the successful attempt
 * is logged.
 */
package com.vmware.loginsight.cassandra.upgrade;

import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class CassandraWaitForQuerySuccessMigrationTask extends CassandraMigrationTask {

    private static final Logger logger = CustomLogger.getLogger(CassandraWaitForQuerySuccessMigrationTask.class);

    private String query;
    /**
     * Timeout and wait are kept as millisecond strings and parsed on each use. The defaults are
     * 600000 (10 minutes) and 15000 (15 seconds). A non-numeric value makes Long.parseLong throw
     * NumberFormatException.
     */
    private String timeout = "600000";
    private String wait = "15000";
    /**
     * Counts failed attempts and is reset at the start of each run.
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

    protected long getTimeoutMs() {
        return Long.parseLong(timeout);
    }

    protected long getWaitMs() {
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

        // The deadline is tested only before an attempt, and the sleep can pass it. With the
        // defaults, an attempt failing at 590000 ms sleeps until 605000 ms, and the loop then ends
        // without another try.
        while (!success && System.currentTimeMillis() < (startTime + getTimeoutMs())) {
            try {
                // Reset on each attempt, so a partial count from a failed attempt is never
                // reported.
                count = 0;
                ResultSet result = client.execute(getQuery());
                for (Row row : result) {
                    ++count;
                }
                success = true;
            }
            catch (Exception ex) {
                ++retryCount;
                logger.info(String.format("query '%s' did not succeed, retry # %d in %s ms", getQuery(), getRetryCount(), getWait()));
                try {
                    Thread.sleep(getWaitMs());
                }
                catch (InterruptedException e) {
                    // An interruption ends the wait and propagates to execute() in the base class.
                    throw e;
                }
            }
        }

        if (!success) {
            throw new CassandraException(String.format("Timeout waiting %s ms for '%s' to succeed", getTimeout(), getQuery()));
        }

        logger.info(String.format("Migration query '%s' succeeded, returned %d rows ", getQuery(), count));
    }
}
