/*
 * Holds a leader's guid and feature vector together with mutable statistics: the time range seen
 * so far and a count accumulated since the last drain. updateFirstTime and updateLastTime only
 * ever widen the range, incrementCountDelta adds to the count, and getAndClearCountDelta reads and
 * resets it. No method is synchronized, so concurrent use needs outside locking.
 */
package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.spock.util.FeatureVector;

public class LeoLeader<T>
{
    private final long guid;
    private final FeatureVector<T> features;
    private long firstTime;
    private long lastTime;
    private long countDelta;

    public long getGuid() {
        return guid;
    }

    public FeatureVector<T> getFeatures() {
        return features;
    }

    public long getFirstTime()
    {
        return firstTime;
    }

    public long getLastTime()
    {
        return lastTime;
    }

    /**
     * Non atomic method
     * @return current count delta and set it to 0. non atomic
     */
    public long getAndClearCountDelta()
    {
        final long d = countDelta;
        countDelta = 0;
        return d;
    }

    public long getCountDelta()
    {
        return countDelta;
    }

    public LeoLeader(long guid, FeatureVector<T> features, long firstTime, long lastTime, long countDelta)
    {
        this.guid = guid;
        this.features = features;
        this.firstTime = firstTime;
        this.lastTime = lastTime;
        this.countDelta = countDelta;
    }

    public LeoLeader(LeoLeader<T> leader)
    {
        this.guid = leader.guid;
        // The feature vector reference is shared with the source leader; only the scalar fields
        // are independent copies.
        this.features = leader.getFeatures();
        this.firstTime = leader.firstTime;
        this.lastTime = leader.lastTime;
        this.countDelta = leader.countDelta;
    }

    public void updateFirstTime(long timestamp)
    {
        // Only an earlier timestamp moves firstTime; later ones are ignored, and updateLastTime
        // mirrors this for later timestamps.
        if(firstTime > timestamp)
        {
            firstTime = timestamp;
        }
    }

    public void updateLastTime(long timestamp)
    {
        if(lastTime < timestamp)
        {
            lastTime = timestamp;
        }
    }

    public void incrementCountDelta(long delta)
    {
        countDelta += delta;
    }

    public void clearCountDelta()
    {
        countDelta = 0;
    }
}
