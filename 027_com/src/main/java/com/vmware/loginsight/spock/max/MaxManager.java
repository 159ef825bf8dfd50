/*
 * Creates the Max tasks, hands each one the single-threaded scheduler in start(), and stops that
 * scheduler in shutdown(). The tasks are created inside start() through getTasks(), so the cluster
 * size and node token held at that moment go into the exclusive tasks' constructors. Later
 * reconfigure calls push new values into the exclusive tasks already created. The fields and
 * constants are read by start(), shutdown() and reconfigure(), which link up only through the
 * shared task lists and scheduler.
 */
package com.vmware.loginsight.spock.max;

import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.leo.LeoManager;
import com.vmware.loginsight.spock.max.phonehome.v1.PhoneHome;
import com.vmware.loginsight.spock.rex.RexManager;
import com.vmware.loginsight.spock.util.SpockData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Schedules the Max {@link Task}s inside Spock: phone home, re-enabling Leo after an overflow,
 * and regular auto-correction of inconsistencies in schema between the various stages:
 * <ul>
 * <li>If a Leo cluster is orphaned (if no cluster nebulae reference it), delete it</li>
 * <li>If a Rex pattern has no associated Leo clusters, delete it</li>
 * <li>If a Rex pattern no longer matches the messages within an event type it
 * represents, mark the pattern for relearning</li>
 * </ul>
 */
public class MaxManager implements Configurable
{
	
	/**
	 * Only the distributed configuration section is requested, so reconfigure only ever sees that
	 * section.
	 */
	private final Set<Class<? extends IConfigSectionHandler>> configSections = Collections.singleton((Class<? extends IConfigSectionHandler>)DistributedConfig.class);
	
	protected final static Logger logger = CustomLogger.getLogger(MaxManager.class);
	
	private static final String MAX_MANAGER_THREAD_POOL_NAME = "max-manager";
	
	private final RexManager rexManager;
	private final LeoManager leoManager;
	private final List<Task> simpleSpockTasks = new LinkedList<>();
	private final List<ExclusiveSpockDataTask> exclusiveSpockTasks = new LinkedList<>();
	/**
	 * These defaults hold until a non-dry reconfigure supplies the daemon count and this host's
	 * token; a size of 1 leaves each exclusive task's period unscaled.
	 */
	private int clusterSize = 1;
	private String nodeToken = "";
	
	public MaxManager(RexManager rexManager, LeoManager leoManager) {
		this.rexManager = rexManager;
		this.leoManager = leoManager;
	}
	
	public void start() {
		logger.info("Max manager is starting");
		for(Task task: getTasks()) {
			task.schedule(scheduler);
		}
		logger.info("Max manager has started");
	}
	
	public void shutdown() {
		logger.info("Max manager is shutting down");
		// shutdownNow interrupts a running task and drops pending runs; the loop below then waits
		// at most 5 times 5 seconds, so 25 seconds in total, before warning.
		scheduler.shutdownNow();
		
		for ( int i = 0; i < SHUTDOWN_RETRIES && !isShutdown(); i++)
		{
			logger.info( "Waiting for thread pool to terminate");
			try {
				scheduler.awaitTermination(SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			}
			catch ( InterruptedException e ) {
				// The interrupt status is restored and waiting stops at once, so the warning below
				// may follow.
				Thread.currentThread().interrupt();
				break;
			}
		}
		if ( !isShutdown())
		{
			logger.warn( "Thread pool did not terminate.");
		}
		logger.info("Max manager has shut down");
		
	}
	
	public boolean isShutdown()
	{
		return scheduler.isTerminated();
	}
	
	private static final long SHUTDOWN_TIMEOUT_SECONDS = 5;
	private static final int SHUTDOWN_RETRIES = 5;
	/**
	 * A single thread runs every task, so one long run, such as the relearner sleeping between
	 * patterns, delays all the others.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor( new NamedThreadFactory( MAX_MANAGER_THREAD_POOL_NAME));
	
	/**
	 * Each call appends new instances to the lists rather than replacing them. If a constructor
	 * throws, the tasks built before it are kept and the later ones are skipped. Simple tasks come
	 * first in the returned list, then exclusive ones.
	 */
	protected Iterable<Task> getTasks() {
		try {
			SpockData spockData = rexManager.getSpockData();
			simpleSpockTasks.add(new PhoneHome(rexManager, leoManager));
			simpleSpockTasks.add(new LeoEnabler(spockData, leoManager));
			exclusiveSpockTasks.add(new PatternOrphanCleaner(spockData, nodeToken, clusterSize));
			exclusiveSpockTasks.add(new ClusterOrphanCleaner(spockData, rexManager.getGlobalQueryClient(), nodeToken, clusterSize));
			// The relearner takes its token and size from the Rex manager instead of these fields;
			// a later reconfigure overwrites both.
			exclusiveSpockTasks.add(new PatternRelearner(rexManager));
		} catch (Exception e) {
			logger.error("Unable to create task: " + e, e);
		}
		List<Task> tasks = new ArrayList<>();
		tasks.addAll(simpleSpockTasks);
		tasks.addAll(exclusiveSpockTasks);
		return tasks;
	}

	@Override
	public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
		reconfigure(configs, false);
	}

	@Override
	public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
		// A dry run changes nothing, and the method returns false in every case.
		if (!dryRun) {
			DistributedConfig distributedConfig = (DistributedConfig)ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
			if (distributedConfig != null) {
				// With 3 daemons and a 24-hour period, each node tries the task every 72 hours.
				this.clusterSize = distributedConfig.getDaemons().size();
				nodeToken = distributedConfig.getDaemonForCurrentHost().getToken();
				// Before start() this list is empty, so only the fields change, and they are used
				// when the tasks are built.
				for (ExclusiveSpockDataTask task : exclusiveSpockTasks) {
					task.setClusterSize(clusterSize);
					task.setNodeToken(nodeToken);
				}
			}
		}
		return false;
	}

	@Override
	public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
		return configSections;
	}
}
