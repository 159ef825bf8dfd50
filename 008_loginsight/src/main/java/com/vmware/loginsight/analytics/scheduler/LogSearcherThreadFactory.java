/*
 * Creates each pool worker as a LogSearcherThread named prefix-N, where N comes from the inherited
 * counter. The thread is non-daemon and runs at normal priority, which the pool's casts of the
 * current thread rely on.
 */
package com.vmware.loginsight.analytics.scheduler;

import com.vmware.loginsight.commons.executor.NamedThreadFactory;

/**
 * Thread factory for log search threads.
 */
public class LogSearcherThreadFactory extends NamedThreadFactory {

    public LogSearcherThreadFactory(String prefix) {
        super(prefix);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new LogSearcherThread(group, r,
                String.format("%s-%d", prefix, threadNumber.getAndIncrement()));
        t.setDaemon(false);
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }

}
