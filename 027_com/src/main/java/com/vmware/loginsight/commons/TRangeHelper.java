/*
 * Midpoint, size and overlap tests over inclusive TRange bounds.
 */
package com.vmware.loginsight.commons;

public final class TRangeHelper {

    private TRangeHelper() {
    }
    
    public static int middle(TRange range) {
        // Adding half the span avoids overflowing start + end; 2..7 gives 4.
        return range.getStart() + (range.getEnd() - range.getStart()) / 2;
    }

    public static int range(TRange range) {
        // Both ends are counted, so 2..7 gives 6.
        return range.getEnd() - range.getStart() + 1;
    }

    public static boolean intersects(TRange range, TRange other) {
        // Touching ranges such as 1..3 and 3..5 intersect.
        return other.getStart() <= range.getEnd() && other.getEnd() >= range.getStart();
    }
    
}
