/*
 * Packs a segment offset and a message index into one long. The index takes the low 16 bits and
 * the offset the 48 bits above them, so offsets run 0..2^48-1 and indexes run 0..65535.
 */
package com.vmware.loginsight.indexing;

public final class OffsetEncoder {

    public static final int MSG_IDX_BITS = 16;
    private static final int MAX_MSG_IDX = (1 << MSG_IDX_BITS) - 1;
    private static final long MAX_SEGMENT_OFFSET = (1L << (Long.BYTES * 8 - MSG_IDX_BITS)) - 1;

    private OffsetEncoder() {
    }

    public static long encodeSegmentMessageOffset(long segmentOffset, int msgIdx) {
        if ((segmentOffset < 0) || (segmentOffset > MAX_SEGMENT_OFFSET)) {
            throw new IllegalArgumentException("Segment offset is out of range: offset = " + segmentOffset + ", maximum is " + MAX_SEGMENT_OFFSET);
        }
        if ((msgIdx < 0) || (msgIdx > MAX_MSG_IDX)) {
            throw new IllegalArgumentException("Message index offset is out of range, index = " + msgIdx + ", maximum is " + MAX_MSG_IDX);
        }
        // Example: offset 3 and index 5 encode as 3 << 16 | 5 = 196613; decoding shifts back to 3
        // and masks out 5.
        return (segmentOffset << MSG_IDX_BITS) | msgIdx;
    }

    public static long decodeSegmentOffset(long segMsgOffset) {
        return segMsgOffset >>> MSG_IDX_BITS;
    }

    public static int decodeMessageIndexOffset(long segMsgOffset) {
        return (int)(segMsgOffset & MAX_MSG_IDX);
    }
}
