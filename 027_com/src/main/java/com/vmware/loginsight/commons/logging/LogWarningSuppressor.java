package com.vmware.loginsight.commons.logging;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;

/**
 * Suppresses repeated log entries by logging the first instance and appending the number of instances
 * suppressed during the suppressionInterval (in milliseconds) to the next logged entry.
 * LogWarningSuppressor objects are thread-safe as TS logic is encapsulated into Event objects. The map
 * containing the event-id to object mapping is also implemented as thread-safe.
 */
public class LogWarningSuppressor {
    /**
     * Calls without an id all share one Event, whatever their level.
     */
    public static final int DEFAULT_EVENT_ID = -1;

    private final Logger logger;
    /**
     * Uses the caller's timestamp units, which are milliseconds when System.currentTimeMillis() is
     * used. With 0, only calls with the same or an earlier timestamp are suppressed.
     */
    private final long suppressionInterval;

    // The map (event-id, event object) is created only if some events were not using the defaultEvent.
    private final Event defaultEvent = new Event();
    /**
     * Created lazily by getEventMap(). Entries are never removed.
     */
    private ConcurrentHashMap<Integer, Event> events;

    /**
     * @param logger Logger object to be used to output suppressed log entries.
     * @param suppressionInterval Specifies the suppression interval. At most one instance of each event id will be logged during
     *                            this interval.
     */
    public LogWarningSuppressor(Logger logger, long suppressionInterval) {
        this.logger = logger;
        this.suppressionInterval = suppressionInterval;
    }

    /**
     * Suppresses DEBUG entries.
     * @see #debug(int, String, Throwable, long)
     */
    public void debug(String message) {
        debug(DEFAULT_EVENT_ID, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses DEBUG entries.
     * @see #debug(int, String, Throwable, long)
     */
    public void debug(String message, Throwable e) {
        debug(DEFAULT_EVENT_ID, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses DEBUG entries.
     * @see #debug(int, String, Throwable, long)
     */
    public void debug(String message, Throwable e, long ts) {
        debug(DEFAULT_EVENT_ID, message, e, ts);
    }

    /**
     * Suppresses DEBUG entries.
     * @see #debug(int, String, Throwable, long)
     */
    public void debug(int eventId, String message) {
        debug(eventId, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses DEBUG entries.
     * @see #debug(int, String, Throwable, long)
     */
    public void debug(int eventId, String message, Throwable e) {
        debug(eventId, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses DEBUG entries. DEBUG logging is performed using Logger.debug().
     * @param eventId DEBUG events with same eventId will be suppressed if within the suppression interval as defined
     *                in the constructor. A ConcurrentHashMap entry is created for this event ID which is never
     *                removed for the lifetime of this WarningSuppressor object. The number of such eventIds at runtime
     *                should be kept small.  Use this method for events that are likely to be repeated numerous times within
     *                the suppressionInterval. Use LogWarningSuppressor.DEFAULT_EVENT_ID to use least amount of memory.
     * @param message Formatted DEBUG messsage to be logged. If earlier messages were suppressed, their count
     *                is appended.
     * @param e Exception object to be logged.
     * @param ts The time stamp. Callers shall invoke System.currentTimeMillis() to obtain the actual time.
     */
    public void debug(int eventId, String message, Throwable e, long ts) {
        // Suppression is keyed by eventId only, not by level or message. Debug, info, warn, error
        // and fatal calls with the same id share one counter and one interval, so a warn can
        // suppress an error that follows it.
        suppress(eventId, message, ts, s -> {
            if (e == null) {
                logger.debug(s);
            }
            else {
                logger.debug(s, e);
            }
        });
    }

    /**
     * Suppresses ERROR entries.
     * @see #error(int, String, Throwable, long)
     */
    public void error(String message) {
        error(DEFAULT_EVENT_ID, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses ERROR entries.
     * @see #error(int, String, Throwable, long)
     */
    public void error(String message, Throwable e) {
        error(DEFAULT_EVENT_ID, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses ERROR entries.
     * @see #error(int, String, Throwable, long)
     */
    public void error(String message, Throwable e, long ts) {
        error(DEFAULT_EVENT_ID, message, e, ts);
    }

    /**
     * Suppresses ERROR entries.
     * @see #error(int, String, Throwable, long)
     */
    public void error(int eventId, String message) {
        error(eventId, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses ERROR entries.
     * @see #error(int, String, Throwable, long)
     */
    public void error(int eventId, String message, Throwable e) {
        error(eventId, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses ERROR entries. ERROR logging is performed using Logger.error().
     * @param eventId ERROR events with same eventId will be suppressed if within the suppression interval as defined
     *                in the constructor. A ConcurrentHashMap entry is created for this event ID which is never
     *                removed for the lifetime of this WarningSuppressor object. The number of such eventIds at
     *                runtime should be kept small.  Use this method for events that are likely to be repeated numerous times within
     *                the suppressionInterval. Use LogWarningSuppressor.DEFAULT_EVENT_ID to use least amount of memory.
     * @param message Formatted ERROR messsage to be logged. If earlier messages were suppressed, their count
     *                is appended.
     * @param e Exception object to be logged.
     * @param ts The time stamp. Callers shall invoke System.currentTimeMillis() to obtain the actual time.
     */
    public void error(int eventId, String message, Throwable e, long ts) {
        suppress(eventId, message, ts, s -> {
            if (e == null) {
                logger.error(s);
            }
            else {
                logger.error(s, e);
            }
        });
    }

    /**
     * Suppresses FATAL entries.
     * @see #fatal(int, String, Throwable, long)
     */
    public void fatal(String message) {
        fatal(DEFAULT_EVENT_ID, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses FATAL entries.
     * @see #fatal(int, String, Throwable, long)
     */
    public void fatal(String message, Throwable e) {
        fatal(DEFAULT_EVENT_ID, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses FATAL entries.
     * @see #fatal(int, String, Throwable, long)
     */
    public void fatal(String message, Throwable e, long ts) {
        fatal(DEFAULT_EVENT_ID, message, e, ts);
    }

    /**
     * Suppresses FATAL entries.
     * @see #fatal(int, String, Throwable, long)
     */
    public void fatal(int eventId, String message) {
        fatal(eventId, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses FATAL entries.
     * @see #fatal(int, String, Throwable, long)
     */
    public void fatal(int eventId, String message, Throwable e) {
        fatal(eventId, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses FATAL entries. FATAL logging is performed using Logger.fatal().
     * @param eventId FATAL events with same eventId will be suppressed if within the suppression interval as defined
     *                in the constructor. A ConcurrentHashMap entry is created for this event ID which is never
     *                removed for the lifetime of this WarningSuppressor object. The number of such eventIds at
     *                runtime should be kept small.  Use this method for events that are likely to be repeated numerous times within
     *                the suppressionInterval. Use LogWarningSuppressor.DEFAULT_EVENT_ID to use least amount of memory.
     * @param message Formatted FATAL messsage to be logged. If earlier messages were suppressed, their count
     *                is appended.
     * @param e Exception object to be logged.
     * @param ts The time stamp. Callers shall invoke System.currentTimeMillis() to obtain the actual time.
     */
    public void fatal(int eventId, String message, Throwable e, long ts) {
        suppress(eventId, message, ts, s -> {
            if (e == null) {
                logger.fatal(s);
            }
            else {
                logger.fatal(s, e);
            }
        });
    }

    /**
     * Suppresses INFO entries.
     * @see #info(int, String, Throwable, long)
     */
    public void info(String message) {
        info(DEFAULT_EVENT_ID, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses INFO entries.
     * @see #info(int, String, Throwable, long)
     */
    public void info(String message, Throwable e) {
        info(DEFAULT_EVENT_ID, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses INFO entries.
     * @see #info(int, String, Throwable, long)
     */
    public void info(String message, Throwable e, long ts) {
        info(DEFAULT_EVENT_ID, message, e, ts);
    }

    /**
     * Suppresses INFO entries.
     * @see #info(int, String, Throwable, long)
     */
    public void info(int eventId, String message) {
        info(eventId, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses INFO entries.
     * @see #info(int, String, Throwable, long)
     */
    public void info(int eventId, String message, Throwable e) {
        info(eventId, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses INFO entries. INFO logging is performed using Logger.info().
     * @param eventId INFO events with same eventId will be suppressed if within the suppression interval as defined
     *                in the constructor. A ConcurrentHashMap entry is created for this event ID which is never
     *                removed for the lifetime of this WarningSuppressor object. The number of such eventIds at
     *                runtime should be kept small.  Use this method for events that are likely to be repeated numerous times within
     *                the suppressionInterval. Use LogWarningSuppressor.DEFAULT_EVENT_ID to use least amount of memory.
     * @param message Formatted INFO messsage to be logged. If earlier messages were suppressed, their count
     *                is appended.
     * @param e Exception object to be logged.
     * @param ts The time stamp. Callers shall invoke System.currentTimeMillis() to obtain the actual time.
     */
    public void info(int eventId, String message, Throwable e, long ts) {
        suppress(eventId, message, ts, s -> {
            if (e == null) {
                logger.info(s);
            }
            else {
                logger.info(s, e);
            }
        });
    }

    /**
     * Suppresses WARN entries.
     * @see #warn(int, String, Throwable, long)
     */
    public void warn(String message) {
        warn(DEFAULT_EVENT_ID, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses WARN entries.
     * @see #warn(int, String, Throwable, long)
     */
    public void warn(String message, Throwable e) {
        warn(DEFAULT_EVENT_ID, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses WARN entries.
     * @see #warn(int, String, Throwable, long)
     */
    public void warn(String message, Throwable e, long ts) {
        warn(DEFAULT_EVENT_ID, message, e, ts);
    }

    /**
     * Suppresses WARN entries.
     * @see #warn(int, String, Throwable, long)
     */
    public void warn(int eventId, String message) {
        warn(eventId, message, null, System.currentTimeMillis());
    }

    /**
     * Suppresses WARN entries.
     * @see #warn(int, String, Throwable, long)
     */
    public void warn(int eventId, String message, Throwable e) {
        warn(eventId, message, e, System.currentTimeMillis());
    }

    /**
     * Suppresses WARN entries. WARN logging is performed using Logger.warn().
     * @param eventId WARN events with same eventId will be suppressed if within the suppression interval as defined
     *                in the constructor. A ConcurrentHashMap entry is created for this event ID which is never
     *                removed for the lifetime of this WarningSuppressor object. The number of such eventIds at
     *                runtime should be kept small.  Use this method for events that are likely to be repeated numerous times within
     *                the suppressionInterval. Use LogWarningSuppressor.DEFAULT_EVENT_ID to use least amount of memory.
     * @param message Formatted WARN messsage to be logged. If earlier messages were suppressed, their count
     *                is appended.
     * @param e Exception object to be logged.
     * @param ts The time stamp. Callers shall invoke System.currentTimeMillis() to obtain the actual time.
     */
    public void warn(int eventId, String message, Throwable e, long ts) {
        suppress(eventId, message, ts, s -> {
            if (e == null) {
                logger.warn(s);
            }
            else {
                logger.warn(s, e);
            }
        });
    }

    /**
     * Nothing is written while an event is suppressed. Suppressed instances are reported only with
     * the next logged one, so a final burst with no later event never shows up in the output.
     */
    private void suppress(int eventId, String message, long ts, Consumer<String> action) {
        int instancesToLog = trackOne(eventId, ts);
        if (instancesToLog > 0) {
            // e.g. 4 tracked instances means the current one plus 3 suppressed, giving "msg [3
            // suppressed]". The message is a format argument, so a % inside it is not read as a
            // specifier.
            String messageWithCount = instancesToLog == 1 ? message : String.format("%s [%d suppressed]", message, instancesToLog - 1);
            action.accept(messageWithCount);
        }
    }

    private int trackOne(int eventId, long ts) {
        Event event;

        // The default id skips the map, so it costs no entry. It also means -1 cannot serve as a
        // separate id of its own.
        if (eventId == DEFAULT_EVENT_ID) {
            event = defaultEvent;
        }
        else {
            // computeIfAbsent creates at most one Event per id, even under concurrent calls.
            event = getEventMap().computeIfAbsent(eventId, key -> new Event());
        }

        return event.trackOne(ts);
    }

    /**
     * Synchronized so two threads cannot each create a map and lose the other's entries.
     */
    private synchronized ConcurrentHashMap<Integer, Event> getEventMap() {
        if (events == null) {
            events = new ConcurrentHashMap<>();
        }

        return events;
    }

    /** Private class used to keep track of the next log time and number of suppressed events. */
    private class Event {
        /**
         * Starts at 0, so a first call logs if its timestamp is positive. A first timestamp of 0
         * or less is suppressed.
         */
        private long nextLogTime = 0;
        private int suppressedCount = 0; // Does not account for the first event

        /**
         * Returns 0 to suppress; otherwise returns the instances since the last logged one,
         * including this one. With interval 1000: ts 5000 returns 1 and sets nextLogTime to 6000.
         * Then ts 5500 and 6000 are suppressed. Then ts 6001 returns 3 and sets nextLogTime to
         * 7001. Synchronized so the count and the next log time change together.
         */
        public synchronized int trackOne(long ts) {

            // The boundary is inclusive. A timestamp earlier than the last logged one is also
            // suppressed.
            if (ts <= nextLogTime) {
                suppressedCount++;
                return 0;
            }
            else {
                nextLogTime = ts + suppressionInterval;
                int count = suppressedCount + 1;
                // Reset
                suppressedCount = 0;
                return count;
            }
        }
    }
}
