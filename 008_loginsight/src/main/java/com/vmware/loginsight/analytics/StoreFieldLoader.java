/*
 * Reads one stored numeric field per document and splits it with OffsetEncoder into a segment
 * offset and a message index offset. Both loadMsgId variants pin the searcher's index reader with
 * tryIncRef for the read and release it in a finally block, so the reader's reference count is
 * restored on every path. One variant returns a MessageIdTimestamp with just those two values set;
 * the other hands them to a callback and returns its answer.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.indexing.Fields;
import com.vmware.loginsight.indexing.OffsetEncoder;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.search.IndexSearcher;

/**
 * Loads message offsets from the stored segment offset field of documents.
 */
public class StoreFieldLoader {
    /**
     * Limits document loading to the single offset field.
     */
    private static final Set<String> SEGMENT_OFFSET_FIELD = new TinySet(new String[]{Fields.segmentMessageOffsetFieldName()});

    private final IndexSearcher searcher;

    public StoreFieldLoader(IndexSearcher searcher) {
        this.searcher = searcher;
    }

    /**
     * Returns null when the reader is absent or already closed so tryIncRef fails, when the
     * document is missing, or when the field is absent or not numeric. An IOException from the
     * read propagates after decRef.
     */
    public MessageIdTimestamp loadMsgId(int docId) throws IOException {
        IndexReader reader = searcher.getIndexReader();
        if (reader != null && reader.tryIncRef()) {
            try {
                Document document = reader.document(docId, SEGMENT_OFFSET_FIELD);
                if (document != null) {
                    Long segMsgOffset = getLongField(document.getField(Fields.segmentMessageOffsetFieldName()));
                    if (segMsgOffset != null) {
                        final int msgId = OffsetEncoder.decodeMessageIndexOffset(segMsgOffset);
                        final long segOffset = OffsetEncoder.decodeSegmentOffset(segMsgOffset);
                        return new MessageIdTimestamp()
                                .setMsgId(msgId)
                                .setSegOffset(segOffset);
                    }
                }
            } finally {
                reader.decRef();
            }
        }
        return null;
    }

    /**
     * Null-safe read of a numeric stored field as a long.
     */
    private static Long getLongField(IndexableField field) {
        if (field == null) {
            return null;
        }
        final Number num = field.numericValue();
        if (num == null) {
            return null;
        }
        return num.longValue();
    }

    // Blind exposure of searcher is not pretty
    public IndexSearcher getIndexSearcher() {
        return searcher;
    }

    public interface IStoredFieldLoaderCallback {
        boolean onLoad(long segOffset, int msgId) throws IOException;
    }

    /**
     * Same lookup as the other loadMsgId. It returns false wherever that one returns null and
     * otherwise the callback's own result; an exception thrown by the callback still releases the
     * reader.
     */
    public boolean loadMsgId(int docId, IStoredFieldLoaderCallback callback) throws IOException {
        IndexReader reader = searcher.getIndexReader();
        if (reader != null && reader.tryIncRef()) {
            try {
                Document document = reader.document(docId, SEGMENT_OFFSET_FIELD);
                if (document != null) {
                    Long segMsgOffset = getLongField(document.getField(Fields.segmentMessageOffsetFieldName()));
                    if (segMsgOffset != null) {
                        final int msgId = OffsetEncoder.decodeMessageIndexOffset(segMsgOffset);
                        final long segOffset = OffsetEncoder.decodeSegmentOffset(segMsgOffset);
                        return callback.onLoad(segOffset, msgId);
                    }
                }
            } finally {
                reader.decRef();
            }
        }
        return false;
    }
}
