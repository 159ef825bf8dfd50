/*
 * Rebuilds the event-type expansion map from the pattern data and hands it to the singleton
 * EventTypeExpansionCache, either on a fixed schedule or on demand. For each pattern, its guids
 * are turned into field values, and every one of them is mapped to the same set holding the whole
 * group. So a lookup by any member returns all of its siblings. start and refresh share one lazily
 * created single-thread scheduler and one refresh task, and stop discards the scheduler so that a
 * later call builds a new one.
 */
package com.vmware.loginsight.spock.event_types;

import com.google.common.base.Function;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockDataFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class EventTypeExpansionCacheRefresher extends SpockDataFactory {
    private ScheduledExecutorService thread;

    public void start() {
        ensureThread();
        // The first run comes 10 seconds after start, and each later run comes 60 seconds after
        // the previous one finishes.
        thread.scheduleWithFixedDelay(refresher, 10, 60, TimeUnit.SECONDS);
    }

    private void ensureThread() {
        // The scheduler is built on first use by start or refresh, and again after stop has
        // cleared it.
        if (thread == null) {
            thread = Executors.newScheduledThreadPool(1, 
                new NamedThreadFactory(EventTypeExpansionCache.class.getName()));
        }
    }

    public void stop() {
        if (thread != null) {
            // shutdownNow interrupts a refresh that is running; clearing the field lets
            // ensureThread create a fresh executor later.
            thread.shutdownNow();
            thread = null;
        }
    }

    public void refresh(long timeoutMilliseconds) throws Exception {
        ensureThread();
        // Blocks until the task finishes or the timeout passes, in which case a TimeoutException
        // reaches the caller while the task keeps running. Failures inside the task are logged
        // there and never reach get.
        thread.submit(refresher).get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
    }

    private final Runnable refresher = new Runnable() { public void run() {
        logger.debug("Refreshing event-type expansions");
        try {
            // The new map is filled in full before one setExpansions call hands it over.
            Map<String, Set<String>> newExpansions = new HashMap<>();
            for (SpockData.PatternGuids patternGuids: getSpockData().getAllPatterns(2)) {
                final Set<String> guids = Sets.newHashSet(
                    Iterators.transform(patternGuids.getGuids().iterator(), new Function<LeoGuid, String>() {
                        public String apply(LeoGuid guid) {
                            return EventTypeUtil.toFieldValue(guid);
                        }}));

                // Every guid of the pattern shares one Set instance; for example, guids {a, b}
                // give a -> {a, b} and b -> {a, b}. A guid found under a later pattern overwrites
                // its earlier entry.
                for (String guid: guids) {
                    newExpansions.put(guid, guids);
                }
            }

            EventTypeExpansionCache.getSingleton().setExpansions(newExpansions);
        }
        catch (Exception e) {
            // Catching here stops a failed run from cancelling the later runs of
            // scheduleWithFixedDelay.
            logger.warn("Exception while refreshing event-type expansions: " + e, e);
        }
    }};

    private static final Logger logger = CustomLogger.getLogger(EventTypeExpansionCache.class);
}
