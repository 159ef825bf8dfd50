/*
 * Fans incoming log messages out to one forwarder per configured target and rebuilds that set when
 * configuration changes. The forwarders map is never changed in place: configure and reconfigure
 * each build a new map and swap it into the volatile field, so observe and the stats gauge always
 * iterate a complete map. configure tears down every forwarder and its queue before creating new
 * ones. reconfigure keeps forwarders whose target definition is unchanged and retires the rest.
 * The saved distributed config lets reconfigure disable loopback targets even when a later update
 * carries no distributed section.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.EventForwardingConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Gauge;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

/**
 * Manages the {@link BaseForwarder forwarders}
 */
public class EventForwarderManager extends AbstractLogMessagesObserver implements Configurable {

	private static final Logger logger = CustomLogger.getLogger(EventForwarderManager.class);

	/**
	 * Returned by sectionsInterestedIn; these are the two sections both configure paths read.
	 */
	private final Set<Class<? extends IConfigSectionHandler>> configSections = Stream
			.of(DistributedConfig.class, EventForwardingConfig.class).collect(Collectors.toSet());

	/**
	 * The running forwarders, keyed by target name.
	 */
	protected volatile Map<String, BaseForwarder> forwarders = new HashMap<>();
	/**
	 * The most recently received distributed configuration.
	 */
	private volatile DistributedConfig currentDistConfig = null;

	public EventForwarderManager(EventForwardingConfig config) {
		createStatsGauge();
	}

	/**
	 * Reads the volatile map once, so a concurrent swap does not disturb this loop.
	 */
	@Override
	public void observe(List<LogMessage> messages) {
		for (BaseForwarder forwarder : forwarders.values()) {
			forwarder.observe(messages);
		}
	}

	/**
	 * Full rebuild. Returns without changes when no forwarding section is present.
	 */
	@Override
	public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
		EventForwardingConfig forwarderConfig = ConfigurationHolder.getConfiguration(configs,
				EventForwardingConfig.class);
		if (forwarderConfig == null)
			return;
		logger.info("Got configuration for " + forwarderConfig.getTargetList().size() + " targets.");
		// Every forwarder is stopped before its queue directory is deleted, and all pending
		// messages are discarded.
		for (BaseForwarder forwarder : forwarders.values()) {
			forwarder.stop();
			forwarder.pendingQueue.cleanUp();
		}
		// The distributed section may be null here and is stored as-is, unlike in reconfigure.
		DistributedConfig distConfig = ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
		this.currentDistConfig = distConfig;
		forwarderConfig.disableLoopbackTargets(distConfig);
		// Runs after loopback targets are disabled and before the new forwarders are created.
		cleanUpDirectory(forwarderConfig);
		this.forwarders = createForwarders(forwarderConfig);
	}

	/**
	 * cleanup forwarding dir of extra directory that are no longer used
	 */
	private void cleanUpDirectory(EventForwardingConfig config) {
		// Scans <projects root>/var for entries named like forwarding_<host>_<port>.
		File dir = new File(
				FileUtils.join(new String[] { FileManager.unsafeProjectsRootLocation(), "var" }));
		File[] foundFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("forwarding_");
			}
		});

		ArrayList<EventTargetDef> targetList = config.getTargetList();

		if (foundFiles != null) {
			for (File file : foundFiles) {
				String[] str = file.getName().split("_");
				boolean delete = true;
				// Names with fewer than three parts are left alone. An entry is removed only if no
				// target has both the same host and the same port.
				if (str.length >= 3) {
					for (int i = 0; i < targetList.size(); i++) {
						if (!targetList.get(i).host.equals(str[1])
								|| !String.valueOf(targetList.get(i).port).equals(str[2])) {
							continue;
						} else {
							// found a match, no deletion.
							delete = false;
							break;
						}
					}
					if (delete) {
						removeDirectory(file);
					}
				}
			}
		}
	}

	/**
	 * Deletes recursively, depth first, but never descends into a symbolic link. A link is deleted
	 * as a link. Failed deletes are not reported.
	 */
	private void removeDirectory(File dir) {
		Path path = Paths.get(dir.getPath());
		if (dir.isDirectory() && !Files.isSymbolicLink(path)) {
			File[] files = dir.listFiles();
			if (files != null && files.length > 0) {
				for (File file : files) {
					removeDirectory(file);
				}
			}
			dir.delete();
		} else {
			dir.delete();
		}
	}

	/**
	 * Incremental update. Dry runs change nothing, and every path returns false.
	 */
	public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
	        throws ConfigurationException {
		if (dryRun) {
			return false;
		}
		// A missing distributed section keeps the previously stored one.
		DistributedConfig distConfig = ConfigurationHolder.getConfiguration(configs, DistributedConfig.class);
		if (distConfig != null) {
			this.currentDistConfig = distConfig;
		}
		EventForwardingConfig forwarderConfig = ConfigurationHolder.getConfiguration(configs,
				EventForwardingConfig.class);
		if (forwarderConfig == null)
			return false;

		forwarderConfig.disableLoopbackTargets(currentDistConfig);
		logger.info("Got configuration for " + forwarderConfig.getTargetList().size() + " targets.");
		Map<String, BaseForwarder> resultantForwarders = new HashMap<String, BaseForwarder>();
		// Local snapshot, so that lookups and the removal loop below use the same map.
		Map<String, BaseForwarder> forwarders = this.forwarders;

		for (EventTargetDef targetDef : forwarderConfig.getTargetList()) {
			BaseForwarder forwarder = forwarders.get(targetDef.name);
			// A forwarder is kept running only if its stored config equals the new target
			// definition. Otherwise it is stopped and relaunched, carrying its stats over.
			EventForwarderStatus initialStatus = null;
			// If a forwarder config has been updated, then retire that.
			if (forwarder != null && !forwarder.getConfig().equals(targetDef)) {
				forwarder.stop();
				if (forwarder.getConfig().getName().equals(targetDef.getName())) {
					// a new instance will be created with the new config. keeping the old stats.
					initialStatus = forwarder.getForwardingStats();
					// Only a host or port change discards the old queue. Any other change keeps
					// the queued messages.
					if (!forwarder.getConfig().getHost().equals(targetDef.getHost())
							|| forwarder.getConfig().getPort() != targetDef.getPort()) {
						// if the host or port number has changed, then clean up all older pending messages.
						// The forwarder will have a new pending queue when it gets started in launchForwarder.
						forwarder.pendingQueue.cleanUp();
					}
				}
				forwarder = null;
			}
			if (forwarder == null) {
				forwarder = launchForwarder(targetDef, initialStatus);
			}
			// A target whose launch fails is left out of the result. If it had an old instance,
			// that stopped instance is also handled by the removal loop below.
			if (forwarder != null)
				resultantForwarders.put(targetDef.name, forwarder);
		}

		// Names running before but absent from the result: these forwarders are stopped, their
		// queues deleted, and then unregistered.
		Set<String> redundantTargetNames = new HashSet<>(forwarders.keySet());
		redundantTargetNames.removeAll(resultantForwarders.keySet());
		for (String targetName : redundantTargetNames) {
			BaseForwarder forwarder = forwarders.get(targetName);
			forwarder.stop();
			// when unregistering a forwarder, we will cleanup the pending messages as well.
			forwarder.pendingQueue.cleanUp();
			forwarder.unregister();
		}
		// New forwarders are published only after all starts and stops are done.
		this.forwarders = resultantForwarders;
		return false;
	}

	public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
		return configSections;
	}

	/**
	 * Creates and starts a forwarder for each configured target.
	 */
	protected Map<String, BaseForwarder> createForwarders(EventForwardingConfig config) {
		Map<String, BaseForwarder> result = new HashMap<String, BaseForwarder>();
		for (EventTargetDef targetDef : config.getTargetList()) {
			BaseForwarder forwarder = launchForwarder(targetDef);
			if (forwarder != null)
				result.put(targetDef.name, forwarder);
		}
		return result;
	}

	/**
	 * Launch a new forwarder
	 */
	protected BaseForwarder launchForwarder(EventTargetDef targetDef) {
		// Any exception is logged and turned into null, so that callers simply skip the target.
		// This includes start() called on a null that the factory returns for a protocol it has no
		// case for.
		BaseForwarder result = null;
		try {
			result = ForwarderFactory.createForwarder(targetDef);
			result.start();
		} catch (Exception e) {
			logger.error("Failed to create forwarder \'{}\'.", targetDef.getName(), e);
			result = null;
		}
		return result;
	}

	/**
	 * Launch a new forwarder
	 * 
	 * @param status
	 *            initial status
	 */
	protected BaseForwarder launchForwarder(EventTargetDef targetDef, EventForwarderStatus status) {
		BaseForwarder result = null;
		try {
			// Same as the single-argument version, but it seeds the new forwarder with earlier
			// stats. The status may be null.
			result = ForwarderFactory.createForwarder(targetDef, status);
			result.start();
		} catch (Exception e) {
			logger.error("Failed to create forwarder \'{}\'.", targetDef.getName(), e);
			result = null;
		}
		return result;
	}

	/**
	 * Create the forwarder status gauge, which will report the stats of all forwarders in the system.
	 */
	private void createStatsGauge() {
		logger.info("Creating EventForwarderStatusGauge");
		LogInsightMetrics metrics = LogInsightMetrics.getInstance();
		// The gauge calls fetchStats on every read, so it always reports the forwarders currently
		// published.
		EventForwarderStatusGauge gauge = new EventForwarderStatusGauge() {
			@Override
			public HashMap<String, EventForwarderStatus> value() {
				return fetchStats();
			}
		};
		metrics.createGauge(EventForwarderStatusGauge.STAT_CLASS, "forwarder-stats", (Gauge) gauge);
	}

	/**
	 * Builds a fresh map of target name to that forwarder's current stats on each call.
	 */
	protected HashMap<String, EventForwarderStatus> fetchStats() {
		HashMap<String, EventForwarderStatus> statsMap = new HashMap<>();
		for (Map.Entry<String, BaseForwarder> entry : forwarders.entrySet()) {
			statsMap.put(entry.getKey(), entry.getValue().getForwardingStats());
		}
		return statsMap;
	}

}
