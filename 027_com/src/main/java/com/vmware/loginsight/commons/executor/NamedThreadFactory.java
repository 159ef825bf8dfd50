/*
 * Creates threads for executors, numbering them from one with an atomic counter so that concurrent
 * calls never share a number. The thread group is fixed when the factory is built, not when each
 * thread is made.
 */
package com.vmware.loginsight.commons.executor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "PREFIX-1", "PREFIX-2", ... in the creating thread's group; with daemon set
 * they are daemon threads.
 */
public class NamedThreadFactory implements ThreadFactory {
    protected final ThreadGroup group;
    protected final String prefix;
    protected final AtomicInteger threadNumber = new AtomicInteger(1);
    private final boolean daemon;

    public NamedThreadFactory(String prefix) {
        this(prefix, false);
    }

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.group = Thread.currentThread().getThreadGroup();
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        // getAndIncrement returns the old value, so with prefix "worker" the first thread is
        // "worker-1".
        Thread thread = new Thread(group, r, prefix + "-" + threadNumber.getAndIncrement());
        thread.setDaemon(daemon);
        return thread;
    }
}
