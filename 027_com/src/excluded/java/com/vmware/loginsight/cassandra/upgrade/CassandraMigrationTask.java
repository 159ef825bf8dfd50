/*
 * Base for Liquibase custom changes that run against Cassandra. execute obtains a client from
 * getCassandraClient and hands it to the subclass's migrationTask. It retries the whole attempt
 * every two seconds while the failure is a query execution or unavailability error and less than
 * EXECUTE_TIMEOUT_MILLIS has passed since the first attempt. Any other failure, or one after the
 * deadline, is logged and rethrown as CustomChangeException. Subclasses may also consult isMaster
 * to limit their work to one node.
 */
package com.vmware.loginsight.cassandra.upgrade;

import com.datastax.oss.driver.api.core.servererrors.QueryExecutionException;
import com.datastax.oss.driver.api.core.servererrors.UnavailableException;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.database.BaseMigrationTask;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.concurrent.TimeUnit;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.logging.log4j.Logger;

public abstract class CassandraMigrationTask extends BaseMigrationTask {

    /**
     * Null until setKeyspace is called; the default client is built with whatever value is here at
     * execute time.
     */
    private String keyspace = null;

    public void setKeyspace(String keyspace)
    {
        this.keyspace = keyspace;
    }

    public String getKeyspace()
    {
        return this.keyspace;
    }

    /**
     * Called once per attempt, so by default each retry gets a newly built client; subclasses that
     * return a stored client reuse it across retries.
     */
    protected CassandraClient getCassandraClient() {
        return CassandraClient.builder().setKeyspace(getKeyspace()).build();
    }

    // how long to retry after CassandraMigrationTask fails.
    protected static long EXECUTE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

    @Override
    public void execute(Database database) throws CustomChangeException {
        // Retry on query execution or unavailability errors until EXECUTE_TIMEOUT_MILLIS has elapsed.
        long start = System.currentTimeMillis();
        // firstTime only skips the sleep before the first attempt. Example: failures at 0 s, 2 s,
        // 4 s and so on keep retrying, and the first failure at or after 120 s elapsed is thrown.
        for (boolean firstTime = true; ; firstTime = false) {
            try {
                if (!firstTime) {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(2));
                }
                CassandraClient cc = getCassandraClient();
                migrationTask(cc);
                // Success on any attempt ends execute immediately.
                return;
            } catch (Exception e) {
                if ((ExceptionUtils.isCaused(e, QueryExecutionException.class) ||
                     ExceptionUtils.isCaused(e, UnavailableException.class)) &&
                     System.currentTimeMillis() - start < EXECUTE_TIMEOUT_MILLIS)
                {
                    logger.warn("Error while running migration task. Will retry: " + e, e);
                }
                else
                {
                    logger.error("Cassandra migration task failed: " + e, e);
                    throw new CustomChangeException(e);
                }
            }
        }
    }

    /**
     * Does the actual work. A retry calls it again from the start, so anything done before a
     * failure is repeated.
     */
    protected abstract void migrationTask(CassandraClient client) throws Exception;

    private DistributedConfig getDistributedConfig() throws Exception
    {
        return (DistributedConfig)ConfigReader.getConfigSection(DistributedConfig.class);
    }


    // Returns true if the current host is the master, or if the distributed configuration cannot be read.
    protected boolean isMaster() {
        try {
            DistributedConfig config = getDistributedConfig();
            return config.getDaemonForCurrentHost().getIsMaster();
        } catch (Exception e) {
            logger.warn("Exception while getting distributed configuration: " + e, e);
            return true;
        }
    }

    protected final static Logger logger = CustomLogger.getLogger(CassandraMigrationTask.class);

}
