package com.vmware.loginsight.commons;

/**
 * An inclusive range of ints, start..end.
 */
public class Range implements Comparable<Range> {
    public int start;
    public int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    /**
     * The number of values in the range: end - start + 1.
     */
    public int range() {
        return end - start + 1;
    }

    /**
     * True when the two ranges share at least one value.
     */
    public boolean intersects(Range other) {
        return start <= other.end && other.start <= end;
    }

    /**
     * Orders by start, then by end.
     */
    @Override
    public int compareTo(Range other) {
        int c = Integer.compare(start, other.start);
        return c != 0 ? c : Integer.compare(end, other.end);
    }

    @Override
    public String toString() {
        return start + ".." + end;
    }
}
