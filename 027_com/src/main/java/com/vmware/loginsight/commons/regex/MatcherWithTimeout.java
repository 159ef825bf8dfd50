package com.vmware.loginsight.commons.regex;

import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * MatcherWithTimeout wraps a {@link java.util.regex.Matcher}, and provides a common set of interfaces, and adds the
 * ability to track how long each pattern match takes.  If it takes longer than <code>DEFAULT_TIMEOUT_MILLIS</code>
 * milliseconds to find a match, the match thread is interrupted.
 */
public class MatcherWithTimeout implements Closeable {

    /**
     * One monitor thread is shared by all instances.
     */
    private static final Logger logger = CustomLogger.getLogger(MatcherWithTimeout.class);

    public static final long DEFAULT_TIMEOUT_MILLIS = 1000;


    /**
     * Polls every CHECK_INTERVAL_MILLIS, so a timeout is noticed up to about 100 ms late. With the
     * default 1000 ms the interrupt comes between 1000 and roughly 1100 ms after find started.
     */
    private static class MonitorThread extends Thread {

        final static long CHECK_INTERVAL_MILLIS = 100L;

        boolean shutdown = false;

        final Queue<MatcherWithTimeout> matcherThreads =
                new ConcurrentLinkedQueue<MatcherWithTimeout>();

        MonitorThread() {
            super("Regex Matcher Monitor Thread");
        }

        void registerMatcher(MatcherWithTimeout matcher) {
            matcherThreads.add(matcher);
        }

        @Override
        public void run() {
            while (!this.shutdown) {
                long current = System.currentTimeMillis();
                Iterator<MatcherWithTimeout> iter = matcherThreads.iterator();
                while (iter.hasNext()) {
                    MatcherWithTimeout matcher = iter.next();
                    // Each find registers the matcher again, so one matcher can sit in the queue
                    // more than once until the stale entries are seen as done and dropped.
                    if (matcher.isDone.get()) {
                        iter.remove();
                    } else if (current - matcher.lastMatchStartTime > matcher.timeout) {
                        // Field names are decoded only when info logging is on. Names FieldInfo
                        // cannot decode are left out of the message.
                        if (logger.isInfoEnabled()) {
                            List<String> fieldDisplayNames = null;
                            if (matcher.extractableNames != null) {
                                fieldDisplayNames = new ArrayList<String>();
                                for (String extractableName : matcher.extractableNames) {
                                    FieldInfo fieldInfo = FieldInfo.fromEncodedName(extractableName);
                                    if (fieldInfo != null) {
                                        fieldDisplayNames.add(fieldInfo.getNamespace() + ":" + fieldInfo.getName());
                                    }
                                }
                            }
                            logger.info("Pattern match timeout. Pattern: "
                                    + matcher.matcher.pattern() + "."
                                    + (fieldDisplayNames == null ? "" : " Fields: " + fieldDisplayNames)
                                    + " Timeout: " + matcher.timeout + "ms");
                        }
                        // Interrupts the thread that constructed the matcher, so find must run on
                        // that thread.
                        synchronized (matcher) {
                            if (!matcher.isDone.get()) {
                                matcher.thread.interrupt();
                            }
                        }
                        // Removed after interrupting, so each timed-out find is interrupted only
                        // once.
                        iter.remove();
                    }
                }
                try {
                    sleep(CHECK_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    // An interrupt of the monitor ends the loop for good.
                    break;
                }
            }
        }
    }


    private static final MonitorThread MONITOR_THREAD = new MonitorThread();

    static {
        // Daemon, so the monitor never keeps the JVM alive.
        MONITOR_THREAD.setDaemon(true);
        MONITOR_THREAD.start();
    }

    private Matcher matcher = null;

    private Thread thread;

    private long lastMatchStartTime;

    private final long timeout;

    private final List<String> extractableNames;

    private AtomicBoolean isDone = new AtomicBoolean(false);

    /**
     * Be nice, call close when finished if possible, but
     * the monitor thread will clean up the registered matcher
     * finds for you if close() isn't called.
     */
    @Override
    public void close() {
        synchronized (this) {
            this.isDone.set(true);
            // Clears the calling thread's interrupt flag. The monitor interrupts only under this
            // lock and only while not done, so no interrupt reaches later work on this thread.
            Thread.interrupted();
        }
    }

    /**
     * Creates a matcher for the given pattern over an interruptible view of the input.
     *
     * @param pattern - the pattern to match.
     * @param extractableNames - encoded field names, used only for logging; may be null.
     * @param input - the character sequence to search.
     * @param timeoutMillis - how long a single find may run before the thread is interrupted.
     */
    public MatcherWithTimeout(Pattern pattern, List<String> extractableNames, CharSequence input, long timeoutMillis) {
        this.matcher = pattern.matcher(new InterruptibleCharSequence(input));
        this.thread = Thread.currentThread();
        // The matcher is not registered until find runs. Even if it were, current minus
        // Long.MAX_VALUE is negative and never exceeds the timeout.
        this.lastMatchStartTime = Long.MAX_VALUE;
        this.timeout = timeoutMillis;
        this.extractableNames = extractableNames;
    }

    public MatcherWithTimeout(Pattern pattern, List<String> extractableNames, CharSequence input) {
        this(pattern, extractableNames, input, DEFAULT_TIMEOUT_MILLIS);
    }

    /**
     * Attempt to match the next position in the input string.
     */
    public boolean find() throws TimeoutException {
        // The start time is set and isDone cleared before registering. Otherwise the monitor could
        // drop the new entry as done, or time it against an old start.
        lastMatchStartTime = System.currentTimeMillis();
        isDone.set(false);
        MONITOR_THREAD.registerMatcher(this);
        try {
            try {
                boolean found = matcher.find();
                long currentTime = System.currentTimeMillis();
                if(logger.isTraceEnabled())
                {
                  List<String> fieldDisplayNames = null;
                  if (extractableNames != null) {
                      fieldDisplayNames = new ArrayList<String>();
                      for (String extractableName : extractableNames) {
                          FieldInfo fieldInfo = FieldInfo.fromEncodedName(extractableName);
                          if (fieldInfo != null) {
                              fieldDisplayNames.add(fieldInfo.getNamespace() + ":" + fieldInfo.getName());
                          }
                      }
                  }
                  logger.trace("Pattern match time is " + (currentTime - lastMatchStartTime) + "ms. Pattern: "
                          + matcher.pattern() + "."
                          + (fieldDisplayNames == null ? "" : " Fields: " + fieldDisplayNames));
                }
                return found;
            } catch (RuntimeException re) {
                // Only a RuntimeException caused by an InterruptedException becomes a
                // TimeoutException. Anything else is rethrown as is.
                if (re.getCause() instanceof InterruptedException) {
                    throw new TimeoutException("Regex find timed out");
                }
                throw re;
            }
        } finally {
            // Runs on success, timeout and error alike, so the entry is always marked done and the
            // interrupt flag cleared.
            this.close();
        }
    }

    ///
    /// From here on down we just delegate to the wrapped matcher.
    ///
    public int start() {
        return matcher.start();
    }

    public int end() {
        return matcher.end();
    }

    public int start(int group) {
        return matcher.start(group);
    }

    public int end(int group) {
        return matcher.end(group);
    }

    public String group(int group) {
        return matcher.group(group);
    }

    public String group(String name) {
        return matcher.group(name);
    }

    public int groupCount() {
        return matcher.groupCount();
    }
}
