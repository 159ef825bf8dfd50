/*
 * Packages one event type's training data as two restartable streams that pull through the
 * manager: positives span the given count and time range, while negatives are built with zero
 * count and times. The message limits come from the manager's fields on each call rather than
 * being copied.
 */
package com.vmware.loginsight.spock.rex;

import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.util.AnnotatedString;

import java.util.Iterator;

/**
 * Positive and negative training examples of an event type, streamed through the manager.
 */
class LIExamples implements Examples<LeoGuid> {
    private final RexManager manager;
    private final LeoGuid guid;
    private final AnnotatedStringStream positives;
    private final AnnotatedStringStream negatives;
    private final long lastTime;
    private final long failureCount;

    LIExamples(RexManager manager, LeoGuid guid, long count, long firstTime, long lastTime, long failureCount) {
        this.manager = manager;
        this.guid = guid;
        this.positives = new AnnotatedStringStream(manager, guid, count, firstTime, lastTime, true);
        this.negatives = new AnnotatedStringStream(manager, guid, 0, 0, 0, false);
        this.lastTime = lastTime;
        this.failureCount = failureCount;
    }

    @Override
    public LeoGuid getContext() {
        return guid;
    }

    @Override
    public long getTime() {
        // Reports the end of the positive time range passed in, not its start.
        return lastTime;
    }

    @Override
    public Iterator<AnnotatedString> getPositives() {
        return positives;
    }

    public Iterator<AnnotatedString> getNegatives() {
        return negatives;
    }

    /**
     * Restarts only the positive stream; the negative stream keeps its position until
     * restartNegatives is called.
     */
    @Override
    public void restartPositives() {
        positives.restart();
    }

    public void restartNegatives() {
        negatives.restart();
    }

    public int positivesSize() {
        return positives.size();
    }

    public int negativesSize() {
        return negatives.size();
    }

    /**
     * Read at call time, so a subclass that lowers minMessages in its constructor, as the test
     * manager does with 5, is seen here.
     */
    public int getMinMessages() {
        return manager.minMessages;
    }

    public int getMaxMessages() {
        return manager.maxMessages;
    }

    public long getFailureCount() {
        return failureCount;
    }
}
