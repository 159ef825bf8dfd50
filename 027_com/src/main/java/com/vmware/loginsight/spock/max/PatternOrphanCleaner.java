/*
 * Deletes Rex patterns that the persistence layer reports as orphaned, one at a time, while this
 * node holds the exclusive "pattern-orphan-cleaner" lease of 5 minutes. The base period is 24
 * hours, multiplied by the cluster size. No pause is set, so the base run loop never sleeps or
 * renews the lease between patterns.
 */
package com.vmware.loginsight.spock.max;

import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Finds and removes a Rex pattern if it is not referenced in any Leo event types
 */
public class PatternOrphanCleaner extends ExclusiveSpockDataTask<String>  {

	private static final Logger logger = CustomLogger.getLogger(PatternOrphanCleaner.class);
	
	public PatternOrphanCleaner(SpockData spockData, String nodeToken, int clusterSize) {
		super(spockData, nodeToken, clusterSize);
	}
	
	@Override
	public long getPeriod() {
		// The value is in hours, because the base class fixes the time unit to hours.
		return 24;
	}
	
	@Override
	protected long getDurationMillis() {
		return TimeUnit.MINUTES.toMillis(5);
	}
	
	@Override 
	public String getTaskName() {
		return "pattern-orphan-cleaner";
	}

	@Override
	protected Collection<String> getAllElements() throws Exception {
		return spockData.getOrphanPatterns();
	}

	@Override
	protected void process(String pattern) throws SpockException {
		logger.info("Cleaning orphan pattern: " + pattern);
		spockData.deletePattern(pattern);
	}
	
	
}
