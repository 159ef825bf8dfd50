/*
 * Base for Liquibase custom changes that act on Cassandra. execute() builds a fresh client for
 * each attempt through getCassandraClient() and passes it to the subclass's migrationTask().
 * Errors caused by QueryExecutionException or UnavailableException are retried every two seconds
 * while less than two minutes have passed since the first attempt. Any other error, or a retryable
 * one after that window, is logged and wrapped in CustomChangeException. Subclasses may call
 * isMaster() to read this host's role from the distributed config.
 */
package com.vmware.loginsight.cassandra.upgrade;

import com.datastax.driver.core.exceptions.QueryExecutionException;
import com.datastax.driver.core.exceptions.UnavailableException;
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
     * Used both to bind the client and in subclasses' query text.
     */
    private String keyspace = "logdb";

    public void setKeyspace(String keyspace) {
        this.keyspace = keyspace;
    }

    public String getKeyspace() {
        return keyspace;
    }

    protected CassandraClient getCassandraClient() {
        return new CassandraClient(getKeyspace());
    }

    /**
     * Static but not final, so the retry window can be reassigned at runtime for all tasks.
     */
    static protected long EXECUTE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(2);

    @Override
    public void execute(Database database) throws CustomChangeException {
        long start = System.currentTimeMillis();
        // Skips the pause before the first attempt so it starts at once.
        boolean firstTime = true;
        while (true) {
            try {
                if (!firstTime) {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(2));
                }
                firstTime = false;
                logger.info(String.format("Running migration task: %s", getClass()));
                migrationTask(getCassandraClient());
                return;
            } catch (Exception e) {
                // Elapsed time is checked when an error occurs, not before the next attempt. A
                // retryable failure at 119 s is logged, then after a 2 s pause a new attempt
                // starts at 121 s. A failure at 121 s is thrown.
                if ((ExceptionUtils.isCaused(e, QueryExecutionException.class) || ExceptionUtils.isCaused(e, UnavailableException.class))
                        && (System.currentTimeMillis() - start < EXECUTE_TIMEOUT_MILLIS)) {
                    logger.warn("Error while running migration task. Will retry: " + e, e);
                } else {
                    logger.error("Cassandra migration task failed: " + e, e);
                    throw new CustomChangeException(e);
                }
            }
        }
    }

    protected abstract void migrationTask(CassandraClient client) throws Exception;

    private DistributedConfig getDistributedConfig() throws Exception {
        return ConfigReader.getConfigSection(DistributedConfig.class);
    }

    /**
     * Any error while reading the config makes this return true, so the host is then treated as
     * master.
     */
    protected boolean isMaster() {
        try {
            DistributedConfig config = getDistributedConfig();
            return config.getDaemonForCurrentHost().getIsMaster();
        } catch (Exception e) {
            logger.warn("Exception while getting distributed configuration: " + e, e);
            return true;
        }
    }

    /**
     * Several subclasses declare their own private logger that hides this one inside their code.
     */
    protected final static Logger logger = CustomLogger.getLogger(CassandraMigrationTask.class);
}
