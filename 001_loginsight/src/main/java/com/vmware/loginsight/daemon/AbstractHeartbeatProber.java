/*
 * Runs a liveness probe on a single scheduler thread. start() schedules the subclass's
 * getNodeLiveness to run at once and then every minute. The stats command manager is registered
 * with a configuration holder, and configure, reconfigure and sectionsInterestedIn all delegate to
 * that holder. The manager's daemon RPC timeout is fixed at 30 seconds, shorter than the probe
 * period.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.executor.SafeScheduledExecutor;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.stats.StatsCommandManager;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public abstract class AbstractHeartbeatProber implements Configurable {
    private static Logger logger = CustomLogger.getLogger(AbstractHeartbeatProber.class);

    /**
     * Applied to the stats command manager in the constructor, so one RPC wait stays under the
     * 60-second period.
     */
    final static long HEARTBEAT_RPC_TIMEOUT_MILLIS = 30 * 1000; // 30 seconds
    final static long HEARTBEAT_PERIOD_MILLIS = 60 * 1000; // 1 min
    final static long HEARTBEAT_INIT_DELAY_MILLIS = 0;
    
    final static int RETRY_THRESHOLD = 3;

    private final ConfigurationHolder configurationHolder = new ConfigurationHolder();
    private final SafeScheduledExecutor scheduledExecutor;
    private final StatsCommandManager statsCommandManager = new StatsCommandManager();
	private final String name;

    AbstractHeartbeatProber(String name) {
        configurationHolder.register(statsCommandManager);
        statsCommandManager.setDaemonRpcTimeoutMillis(HEARTBEAT_RPC_TIMEOUT_MILLIS);
        // A pool of one thread, named after the prober, runs the probe task.
        scheduledExecutor = new SafeScheduledExecutor(new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(
                name)), null);
		this.name = name;
    }

    public StatsCommandManager getStatsCommandManager() {
        return statsCommandManager;
    }

    /**
     * Implemented by subclasses; it runs on the scheduler thread once per period after start().
     */
    protected abstract void getNodeLiveness();

    public void start() {
    	logger.info("Start heartbeatProber: " + name);
        // With the zero initial delay, the first probe runs as soon as start() is called.
        scheduledExecutor.schedulePeriodicTask(new Callable<Void>() {
            @Override
            public Void call() {
                getNodeLiveness();
                return null;
            }

            @Override
            public String toString() {
                return name;
            }

        }, HEARTBEAT_INIT_DELAY_MILLIS, HEARTBEAT_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        return configurationHolder.reconfigure(configs, dryRun);
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }
}
