/*
 * Checks on its own scheduled executor whether an automated upgrade is in progress, and otherwise
 * whether post-upgrade migrations can run. It stops checking once either condition holds. Each run
 * first asks the upgrade DAO for a cluster status: a returned status ends monitoring, while an
 * UpgradeException means there is no upgrade and the run carries on. Migrations then run only when
 * the reported version is stable and this node is the Cassandra leader. Every other outcome,
 * errors included, queues exactly one more run five minutes later.
 */
package com.vmware.loginsight.daemon.upgrade;

import com.vmware.loginsight.api.VersionResponse;
import com.vmware.loginsight.cassandra.CassandraClusterConfigurator;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.UpgradeConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.database.dao.upgrade.UpgradeDAO;
import com.vmware.loginsight.database.dao.upgrade.UpgradeException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.upgrade.UpgradeService;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * This class verifies the state of the last upgrade.
 * Once the cluster version is stable, it runs the post-upgrade migrations on the Cassandra leader node,
 * rescheduling the check until that succeeds.
 */
public class PostUpgradeMonitor implements Configurable, Runnable {

    private static final Logger logger = CustomLogger.getLogger(PostUpgradeMonitor.class);

    /**
     * The pool has zero core threads, and the factory names the threads it creates; after
     * shutdown, any later schedule call is rejected with RejectedExecutionException.
     */
    private final ScheduledThreadPoolExecutor executor =
            new ScheduledThreadPoolExecutor( 0, new NamedThreadFactory( "post-upgrade" ) );

    // check the status every 5 minutes
    private static final long CHECK_INTERVAL = TimeUnit.MINUTES.toMillis( 5 );

    /**
     * This holder is static, so all instances share one configuration, and each constructor call
     * adds UpgradeConfig to its sections of interest.
     */
    private static final ConfigurationHolder configurationHolder = new ConfigurationHolder();

    public PostUpgradeMonitor() {
        configurationHolder.addSectionInterestedByItself( UpgradeConfig.class );
    }

    @Override
    public void run() {

        logger.info( "Verifying last upgrade state." );
        try {
            UpgradeDAO upgrade = new UpgradeDAO(Version.getDefaultInstance().numericVersion());
            // The check uses whatever configure or reconfigure last passed to the shared holder.
            upgrade.configure(configurationHolder.currentConfigurations());
            upgrade.getClusterStatus();
            // Shutting down from inside the running task and returning without a reschedule ends
            // the chain of checks.
            executor.shutdown();
            logger.info( "Detected automated upgrade." );
            return;
        } catch ( UpgradeException e ) {
            // No upgrade detected based on the cluster status.
            // This is expected, so we don't fill the logs with stack traces.
        } catch ( CassandraException | ConfigurationException e ) {
            logger.error( "Error checking upgrade status.", e );
        }

        try {
            final VersionResponse response = UpgradeService.getInstance().getVersion();
            if ( response.isStable() ) {
                if ( CassandraClusterConfigurator.instance().isLeader() ) {
                    UpgradeManager.ensurePostUpgradeUpToDate();
                    executor.shutdown();
                    logger.info( "Post-upgrade migrations up to date." );
                    return;
                } else {
                    logger.info( "Post-upgrade migrations only run on Cassandra leader node." );
                }
            }
        } catch ( DistributedConfigException | MissingConfigurationException | UpgradeException e ) {
            logger.error( "Failed to verify cluster version.", e );
        } catch (Exception e) {
            logger.error("Failed to run post-upgrade migrations.", e);
        }

        monitorAndRunMigrations();
    }

    @Override
    public void configure( Collection<IConfigSectionHandler> configs ) throws ConfigurationException {
        configurationHolder.configure( configs );
    }

    @Override
    public boolean reconfigure( Collection<IConfigSectionHandler> configs, boolean dryRun ) throws ConfigurationException {
        return configurationHolder.reconfigure( configs, dryRun );
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    public void monitorAndRunMigrations() {
        // The interval logged is 300000 ms. Each call queues one more delayed run, so a call made
        // in addition to the one at the end of run starts a second chain of checks.
        logger.info( String.format( "Scheduling post-upgrade migration check in %d ms.", CHECK_INTERVAL ) );
        executor.schedule( this, CHECK_INTERVAL, TimeUnit.MILLISECONDS );
    }

}
