package com.vmware.loginsight.spock.max;

import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.leo.LeoManager;
import com.vmware.loginsight.spock.util.SpockData;

import org.apache.logging.log4j.Logger;

/**
 * When Leo has been disabled because of a cluster model overflow, this class re-enables it
 * once the number of persisted clusters drops below 90% of the maximum number of leaders.
 */
public class LeoEnabler extends SimpleSpockDataTask {
	
	private static final Logger logger = CustomLogger.getLogger(LeoEnabler.class);
	
	private final LeoManager manager;
	
	LeoEnabler(SpockData spockData, LeoManager manager) throws Exception {
		super(spockData);
		this.manager = manager;
	}

	@Override
	public void run() {
		// Counts the invocation even when nothing is re-enabled.
		super.run();
		if (manager.isConfigEnabled() && !manager.isEnabled()) {
			// Only an overflowed Leo is re-enabled, and only if the cluster model has room again
			if (manager.isOverflowed()) {
				try {
					// For example, with a maximum of 100000 leaders, Leo is re-enabled once fewer
					// than 90000 clusters remain.
					if (spockData.countClusters() < 0.9 * manager.getMaxLeaders()) {
						logger.info("Enabling Leo because cluster model overflow appears to be resolved");
						// Enabled before the restart so that the restarted manager sees the
						// enabled state.
						manager.setEnabled(true);
						manager.restart(false);
					}
				} catch (Exception e) {
					// Failures are only logged; the check repeats on the next scheduled run.
					logger.error("Exception while checking whether to enable Leo: "+e, e);
				}
			}
		}
	}
	
}
