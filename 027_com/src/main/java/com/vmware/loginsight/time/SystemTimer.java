/*
 * Reads real time: wall-clock milliseconds, and the JVM's nanosecond counter, which suits only
 * measuring elapsed intervals.
 */
package com.vmware.loginsight.time;

/**
 * timer with real time base
 * 
 */
public class SystemTimer implements IVirtualTimer {

    @Override
    public long getCurrentTime() {
        return System.currentTimeMillis();
    }

    @Override
    public long getCurrentNanoTime() {
        return System.nanoTime();
    }
}
