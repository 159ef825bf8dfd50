/*
 * Defines the alphabet for seqlet encoding as inclusive character ranges. Symbols are numbered
 * from 1 in the order the ranges are given, and 0 is reserved for the padding character '\0'.
 * SUPPORTED_SYMBOLS maps a-z to 1..26, A-Z to 27..52 and 0-9 to 53..62, for a cardinality of 63.
 * filter strips other characters before encoding, and charToIndex and indexToChar convert in both
 * directions.
 */
package com.vmware.loginsight.spock.leo.smartfilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SupportedSymbols implements Serializable {

    private static final long serialVersionUID = 1L;
    protected static final char EMPTY_CHAR = '\0';

    public final static SupportedSymbols SUPPORTED_SYMBOLS = new SupportedSymbols("a-z", "A-Z", "0-9");



    /**
     * Inclusive span [min, max] mapped onto indices [startIndex, endIndex]; for 'A'-'Z' starting
     * at 27, endIndex is 52.
     */
    class Range implements Serializable {
        int min, max, startIndex, endIndex, length;

        public Range(int min, int max, int startIndex) {
            this.min = min;
            this.max = max;
            this.length = (max - min + 1);
            this.startIndex = startIndex;
            this.endIndex = startIndex + this.length - 1;
        }

        public boolean charInRange(char c) {
            return (c - min >= 0) && (max - c >= 0);
        }

        public boolean indexInRange(int id) {
            return (id - startIndex >= 0) && (endIndex - id >= 0);
        }
    }

    private final List<Range> symbolRanges = new ArrayList<>();

    private final int cardinality;

    public SupportedSymbols() {
        this.symbolRanges.add(new Range('a', 'z', 1));
        this.cardinality = 27;
    }

    public SupportedSymbols(String ... ranges) {
        int startIndex = 1;
        for (String range : ranges) {
            // Only three-character specs whose last character is above the first are used, and the
            // middle character is not checked. Anything else, such as "z-a" or "a-a", is skipped
            // without error.
            if (range.length() == 3 && range.charAt(2) > range.charAt(0)) {
                Range newRange = new Range(range.charAt(0), range.charAt(2), startIndex);
                this.symbolRanges.add(newRange);
                startIndex += newRange.length;
            }
        }
        int n = 0;
        for (Range range : symbolRanges) {
            n += range.length;
        }
        // The extra one is for the padding index 0.
        this.cardinality = n + 1;
    }

    public int size() {
        return cardinality;
    }

    public int charToIndex(char c) {
        if (c == EMPTY_CHAR) { return 0; }
        for (Range range : symbolRanges) {
            if (range.charInRange(c)) {
                // For example, 'B' in SUPPORTED_SYMBOLS maps to 'B' - 'A' + 27 = 28. Characters in
                // no range fall through to 0, the same index as padding.
                return c - range.min + range.startIndex;
            }
        }
        return 0;
    }

    public char indexToChar(int id) throws EncodingException {
        if (id < 0 || id >= cardinality) {
            throw new EncodingException("Index: " + id + " is out of bound");
        }
        if (id == 0) { return EMPTY_CHAR; }
        int unicode = 0;
        for (Range range : symbolRanges) {
            if (range.indexInRange(id)) {
                unicode = id - range.startIndex + range.min;
            }
        }
        return (char) unicode;
    }

    public String filter(String word) {
        StringBuilder buffer = new StringBuilder();
        for (char c : word.toCharArray()) {
            for (Range range : symbolRanges) {
                if (range.charInRange(c)) {
                    buffer.append(c);
                    break;
                }
            }
        }
        return buffer.toString();
    }
}
