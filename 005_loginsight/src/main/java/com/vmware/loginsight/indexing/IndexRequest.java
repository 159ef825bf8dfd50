/*
 * Bundles what an index task needs: the target bucket, a segment offset, the messages, the index
 * of the first message and the ingestion task info, all fixed at construction.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;

import java.util.List;

/**
 * Wrapper to hold onto all the information needed to create an index task
 *
 */
public class IndexRequest {
    public final BucketId           bucketId;
    public final long               segmentOffset;
    public final List<LogMessage>   messages;
    public final int                messageStartIdx;
    public final IngestionTaskInfo  taskInfo;

    /**
     * Each argument is stored as given. The message list is kept by reference, not copied, so
     * later changes the caller makes to it are visible through this request.
     */
    public IndexRequest(BucketId bucketId, long segmentOffset, List<LogMessage> messages, int messageStartIdx, IngestionTaskInfo taskInfo) {
        this.bucketId = bucketId;
        this.segmentOffset = segmentOffset;
        this.messages = messages;
        this.messageStartIdx = messageStartIdx;
        this.taskInfo = taskInfo;
    }
}
