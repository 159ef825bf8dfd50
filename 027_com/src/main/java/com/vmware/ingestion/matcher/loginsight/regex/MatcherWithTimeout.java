/*
 * Runs java.util.regex matching over an InterruptibleCharSequence so that a slow find or
 * replaceAll can be cut off after a time limit. Each of these calls stamps its start time and
 * registers the instance with one shared daemon monitor thread. Every 100 ms the monitor
 * interrupts the thread that built any registered matcher whose call has run past its timeout. A
 * RuntimeException whose cause is an InterruptedException is then rethrown as a TimeoutException.
 * In a finally block, close marks the call done and clears any leftover interrupt flag. The
 * remaining accessors delegate to the underlying Matcher and describe the last match.
 */
package com.vmware.ingestion.matcher.loginsight.regex;

import com.vmware.loginsight.commons.regex.InterruptibleCharSequence;

import java.io.Closeable;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MatcherWithTimeout only supports {@link Matcher#find()} and {@link Matcher#replaceAll(String)} operation with timout
 */
public class MatcherWithTimeout implements Closeable {

    // a monitor thread to check matcher timeout
    private static class MonitorThread extends Thread {
        /**
         * Expiry is only noticed on a tick, so a 1000 ms timeout fires somewhere between about
         * 1000 and 1100 ms after the call starts.
         */
        static final long CHECK_INTERVAL_MILLIS = 100;

        boolean shutdown = false;
        /**
         * A concurrent queue lets matcher threads add entries while the monitor iterates and
         * removes them.
         */
        final Queue<MatcherWithTimeout> matcherThreads = new ConcurrentLinkedQueue<>();

        MonitorThread() {
            super("Regex Matcher Monitor Thread");
        }

        void registerMatcher(MatcherWithTimeout matcher) {
            matcherThreads.add(matcher);
        }

        @Override
        public void run() {
            while (!shutdown) {
                // iterate through all matchers and interrupt the timeout ones
                long current = System.currentTimeMillis();
                Iterator<MatcherWithTimeout> iter = matcherThreads.iterator();
                while (iter.hasNext()) {
                    MatcherWithTimeout matcher = iter.next();
                    // Finished matchers are dropped without an interrupt; the next find or
                    // replaceAll registers them again.
                    if (matcher.isDone.get()) {
                        iter.remove();
                    } else {
                        // With timeout 1000, a call stamped at t=5000 is interrupted on the first
                        // tick where current exceeds 6000.
                        if (current - matcher.lastMatchStartTime > matcher.timeout) {
                            // interrupt the timeout thread only and remove from the queue
                            synchronized (matcher) {
                                // This check runs under the same lock that close holds, so an
                                // interrupt cannot arrive after close has cleared the flag and
                                // marked the call done.
                                if (!matcher.isDone.get()) {
                                    matcher.thread.interrupt();
                                }
                            }
                            // Removing the entry after the interrupt means each registration is
                            // interrupted at most once.
                            iter.remove();
                        }
                    }
                }
                try {
                    sleep(CHECK_INTERVAL_MILLIS);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    public static final long DEFAULT_TIMEOUT_MILLIS = 1000;

    // one single thread to monitor timeout of all the matchers
    private static final MonitorThread MONITOR_THREAD = new MonitorThread();

    static {
        // As a daemon, the monitor does not keep the JVM alive on its own.
        MONITOR_THREAD.setDaemon(true);
        MONITOR_THREAD.start();
    }

    private Matcher matcher = null;
    private Thread thread;
    private long lastMatchStartTime;
    private final long timeout;

    private AtomicBoolean isDone = new AtomicBoolean(false);

    public MatcherWithTimeout(Pattern pattern, CharSequence input, long timeoutMillis) {
        this.matcher = pattern.matcher(new InterruptibleCharSequence(input));
        // The monitor interrupts this captured thread, so find and replaceAll must run on the
        // thread that built the instance.
        this.thread = Thread.currentThread();
        // Before any call stamps a real time, current minus this value is negative, so the
        // instance is never treated as expired.
        this.lastMatchStartTime = Long.MAX_VALUE;
        this.timeout = timeoutMillis;
    }

    public MatcherWithTimeout(Pattern pattern, CharSequence input) {
        this(pattern, input, DEFAULT_TIMEOUT_MILLIS);
    }

    @Override
    public void close() {
        synchronized (this) {
            this.isDone.set(true);

            // clear the potential interrupt flag, if any
            Thread.interrupted();
        }
    }

    public boolean find() throws TimeoutException {
        this.lastMatchStartTime = System.currentTimeMillis();
        this.isDone.set(false);
        MONITOR_THREAD.registerMatcher(this);

        try {
            return matcher.find();
        } catch (RuntimeException re) {
            // An interrupt caused by the monitor surfaces here and is reported as a timeout; other
            // runtime failures are rethrown unchanged.
            if (re.getCause() instanceof InterruptedException) {
                throw new TimeoutException("Regex find timed out");
            }
            throw re;
        } finally {
            // Closing in finally marks the call done and clears a stray interrupt on every exit
            // path, including a timeout.
            close();
        }
    }

    public String replaceAll(String value) throws TimeoutException {
        this.lastMatchStartTime = System.currentTimeMillis();
        this.isDone.set(false);
        MONITOR_THREAD.registerMatcher(this);

        try {
            return matcher.replaceAll(value);
        } catch (RuntimeException re) {
            if (re.getCause() instanceof InterruptedException) {
                throw new TimeoutException("Regex Replace timed out");
            }
            throw re;
        } finally {
            close();
        }
    }

    /**
     * These report the most recent successful find; as with Matcher, they throw
     * IllegalStateException when no match is held.
     */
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
