package com.vmware.loginsight.spock.max;

import com.vmware.loginsight.api.query.QueryClient;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Finds and removes orphaned clusters, ie those that are no longer linked from a cluster nebula entry
 * (usually because all messages for their cluster leader are no longer in the database)
 */
public class ClusterOrphanCleaner extends ExclusiveSpockDataTask<LeoGuid> {
	
	/**
	 * One minute, expressed in milliseconds as an int (60000).
	 */
	private static final int TIME_RANGE_TIMEOUT = (int)TimeUnit.MINUTES.toMillis(1);
	/**
	 * Two days in milliseconds (172800000).
	 */
	private static final long FROZEN_KEEP_TIME = TimeUnit.DAYS.toMillis(2);
	
	private static final Logger logger = CustomLogger.getLogger(ClusterOrphanCleaner.class);
	
	private final QueryClient client;
	
	ClusterOrphanCleaner(SpockData spockData, QueryClient client, String nodeToken, int clusterSize) {
		super(spockData, nodeToken, clusterSize);
		this.client = client;
	}
	
	@Override
	public long getPeriod() {
		// In hours (see getTimeUnit), so with 3 nodes a node reruns this every 72 hours.
		return 24;
	}
	
	@Override
	protected long getDurationMillis() {
		// No pause is configured, so the run loop never renews this 5-minute lease.
		return TimeUnit.MINUTES.toMillis(5);
	}
	
	@Override
	public String getTaskName() {
		return "cluster-orphan-cleaner";
	}

	@Override
	protected Collection<LeoGuid> getAllElements() throws Exception {
		// Find clusters in the database time range that are not still in any nebula entries
		long oldestMessageTimestamp = client.getTimeRange(TIME_RANGE_TIMEOUT).getFrom();
		long frozenCutoffTimestamp = getFrozenCutoffTimestamp();
		return spockData.getOrphanClusters(oldestMessageTimestamp, frozenCutoffTimestamp);
	}

	@Override
	protected void process(LeoGuid guid) throws SpockException {
		logger.info("Discarding orphan cluster "+EventTypeUtil.forLog(guid));
		spockData.deleteCluster(guid);
	}

	/**
	 * For example, now minus 172800000 ms. Protected so that the cutoff can be overridden.
	 */
	protected long getFrozenCutoffTimestamp() {
		return System.currentTimeMillis() - FROZEN_KEEP_TIME;
	}
	
}
