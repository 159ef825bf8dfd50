package com.vmware.loginsight.time;

/**
 * timer with fake time base, which is used for testing purpose
 * 
 */
public class MockTimer implements IVirtualTimer {

    public volatile long currentTime = 0;

    @Override
    public long getCurrentTime() {
        return currentTime;
    }

    @Override
    public long getCurrentNanoTime() {
        return currentTime * 1000000L;
    }

    /**
     * Add the time elapsed.
     * 
     * @param time
     *            Time elapsed in milliseconds.
     */
    public void elapsed(long time) {
        currentTime += time;
    }
}
