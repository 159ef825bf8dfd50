package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.BucketOffset;

import java.util.List;

/**
 * One write of messages[from, to) at bucketOffset. Fields are set once, and the indices are not
 * checked.
 */
public class WriteResult {
    /**
     * Original log messages being written
     */
    public final List<LogMessage> messages;
    /**
     * Index on {@link #messages} which indicates index inclusive of next
     * message to write
     */
    public final int from;
    /**
     * Index on {@link #messages} which indicates index exclusive of next
     * message to write
     */
    public final int to;
    /**
     * {@link BucketOffset} where {@code messages} whose range is [
     * {@link #from}, {@link #to} ) will be written
     */
    public final BucketOffset bucketOffset;

    /**
     * Index on {@link #messages} which this write starts writing the
     * {@link LogMessage} and would be used to calculate the more exact
     * per-message {@link BucketOffset}
     */
    public final int messageStartIdx;

    public WriteResult(List<LogMessage> messages, int from, int to, BucketOffset bucketOffset, int messageStartIdx) {
        this.messages = messages;
        this.from = from;
        this.to = to;
        this.bucketOffset = bucketOffset;
        this.messageStartIdx = messageStartIdx;
    }

    /**
     * Half-open range, so from=3 and to=7 gives 4, and from equal to to gives 0.
     */
    public int messagesWritten() {
        /**
         * [ from, to )
         */
        return to - from;
    }

    @Override
    public String toString() {
        return String.format("bucket-offset=%s start-idx=%d (from=%d to=%d)", bucketOffset, messageStartIdx, from, to);
    }
}
