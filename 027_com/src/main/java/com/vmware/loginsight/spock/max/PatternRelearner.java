package com.vmware.loginsight.spock.max;

import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.regex.MatcherWithTimeout;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.rex.AnnotatedStringStream;
import com.vmware.loginsight.spock.rex.RexManager;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Tests whether a Rex pattern matches all (or at least up to a queried number
 * of) messages that are associated with an event type. If a message does not
 * match, the pattern is marked for relearning so Rex will have a chance to
 * learn it again.
 */
public class PatternRelearner extends ExclusiveSpockDataTask<SpockData.PatternGuids>  {
	
	/**
	 * The minimum number of messages that guides for now the adequacy of the pattern or not.
	 * If we have fewer than this number of messages, we just let the pattern take its chances.
	 */
	private final int countThreshold;
	
	/**
	 * Logger
	 */
	private static final Logger logger = CustomLogger.getLogger(PatternRelearner.class);
	
	/**
	 * Rex manager used to read the messages of an event type
	 */
	private final RexManager manager;
	
	/**
	 * when did the task run the last time?
	 */
	private Long lastRun = null;
	
	/**
	 * when did the current run start reading its patterns?
	 */
	private Long runStart = null;
	
	/**
	 * A non-zero pause makes the base loop sleep and renew the lease after every pattern.
	 */
	private static final long PATTERN_PAUSE_MILLIS = TimeUnit.SECONDS.toMillis(10);
	
	/**
	 * Two hours, renewed after each pattern, so a single run can exceed it as long as each renewal
	 * succeeds.
	 */
	private static final long LEADERSHIP_LEASE_MILLIS = TimeUnit.HOURS.toMillis(2);
	
	/**
	 * In hours; with 3 nodes a node reruns this every 144 hours.
	 */
	private static final long CLUSTER_TARGET_PERIOD_HOURS = 24L * 2;	// Spread the relearnings across two days
	
	PatternRelearner(RexManager manager) throws Exception {
		super(manager.getSpockData(), manager.getNodeToken(), manager.getClusterSize());
		this.manager = manager;
		// Event types with fewer messages than this are not checked.
		this.countThreshold = manager.getMinMessages();
	}
	
	@Override
	public long getPeriod() {
		return CLUSTER_TARGET_PERIOD_HOURS;
	}
	
	@Override
	protected long getDurationMillis() {
		return LEADERSHIP_LEASE_MILLIS;
	}
	
	@Override
	protected long getPauseMillis() {
		return PATTERN_PAUSE_MILLIS;
	}

	@Override 
	public String getTaskName() {
		return "pattern-relearner";
	}
	
	@Override
	protected void after() {
		// Runs after every run, including those that did not acquire the lock, and marks the start
		// of the next message window.
		lastRun = (runStart == null ? System.currentTimeMillis() : runStart);
		runStart = null;
	}
	
	@Override
	protected Collection<SpockData.PatternGuids> getAllElements() throws Exception {
		runStart = System.currentTimeMillis();
		return spockData.getAllPatterns(1);
	}

	@Override
	protected void process(SpockData.PatternGuids patternGuids) throws SpockException {
		// While the manager is disabled, patterns are skipped, but the base loop still pauses and
		// renews the lease for each one.
		if(manager.isEnabled()) {
			analyze(patternGuids);
		}
	} 
	
	private void analyze(SpockData.PatternGuids patternGuids) throws SpockException {
		String pattern = patternGuids.getPattern();
		// Compiled once and reused for every event type and message of this pattern.
		Pattern ppattern = Pattern.compile(pattern);
		for (LeoGuid guid : patternGuids.getGuids()) {
			if (spockData.hasNamedFields(guid)) {
				logger.info("Skipping analysis of event type "+EventTypeUtil.forLog(guid)+" due to user-assigned field names");
				continue;
			}
			long count = spockData.getEventTypeCount(guid);
			if (count >= countThreshold) {
				Iterator<AnnotatedString> messages = getMessages(guid, count);
				while(messages.hasNext()) {
					String message = messages.next().getString();
					try (MatcherWithTimeout matcher = new MatcherWithTimeout(ppattern, null, message)) {
						// One non-matching message marks the whole pattern and stops the checks
						// for its remaining event types.
						if (!matcher.find()) {
							logger.info("Marking event type "+EventTypeUtil.forLog(guid)+" for relearning because "
							+ "'"+pattern+"' does not match '"+message+"'");
							spockData.markPatternForRelearning(pattern);
							return;
						}
					} catch (TimeoutException e) {
						logger.warn("Aborting analysis of event type "+EventTypeUtil.forLog(guid)+" because timed out on pattern '"+pattern+"' for message '"+message+"'");
						// A timeout ends the analysis of this pattern without marking it.
						return;
					} catch (Exception e) {
						// Any other failure skips only this message; the loop moves on to the next
						// one.
						logger.warn("Exception while analyzing event type "+EventTypeUtil.forLog(guid)+": "+e, e);
					}
				}
			}
		}
	}

	protected Iterator<AnnotatedString> getMessages(LeoGuid guid, long count) throws SpockException {
		TimeRange timeRange = spockData.getEventTypeTimeRange(guid);
		long to = timeRange.getTo();
		// After the first run, only messages since the previous run started are read, up to the end
		// of the event type's range.
		long from = (lastRun == null ? timeRange.getFrom() : lastRun);
		return new AnnotatedStringStream(manager, guid, count, from, to, true);
	}
	
}
