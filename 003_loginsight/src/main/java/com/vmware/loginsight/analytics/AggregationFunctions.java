/*
 * Tracks which aggregation functions a query needs as an int bitmask, one bit per Function
 * ordinal, and translates it into a byte of EnabledFieldBit flags naming the accumulator fields
 * those functions require. Callers enable functions through the constructor or either
 * enableFunctions overload, then read the field set with constructEnabledFieldBits or enabledBits.
 * Both translation tables are indexed by Function ordinal, so their order must match the enum.
 */
package com.vmware.loginsight.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Common functional modules with FieldEnabledSet for use cases that make sense.
 */
public class AggregationFunctions {
    public enum Function {
        NOP,
        COUNT,
        UCOUNT,
        SUM,
        AVG,
        MIN,
        MAX,
        STDDEV,
        VARIANCE,
        RATE,
        SAMPLE,
    }

    /**
     * Bit for each Function, indexed by ordinal (entry i is 1 << i); a Function with no entry here
     * makes enableFunctions and isEnabled throw ArrayIndexOutOfBoundsException.
     */
    static final int[] BITMAP = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024};

    /**
     * Accumulator fields each Function needs, indexed by Function ordinal; for example AVG needs
     * COUNT and SUM, and STDDEV and VARIANCE also need SQ_SUM.
     */
    static final byte[] ENBALED_FIELDS_BITMAP = {
            (byte) (1 << EnabledFieldBit.SAMPLE.ordinal()), //NOP
            (byte) (1 << EnabledFieldBit.COUNT.ordinal()),  //COUNT
            (byte) (1 << EnabledFieldBit.FIELD_SET.ordinal()), //UCOUNT

            (byte) (1 << EnabledFieldBit.SUM.ordinal()), //SUM
            (byte) ((1 << EnabledFieldBit.COUNT.ordinal()) | (1 << EnabledFieldBit.SUM.ordinal())), //AVG
            (byte) (1 << EnabledFieldBit.MIN_FIELD.ordinal()), //MIN
            (byte) (1 << EnabledFieldBit.MAX_FIELD.ordinal()),    //MAX
            (byte) ((1 << EnabledFieldBit.COUNT.ordinal()) | (1 << EnabledFieldBit.SUM.ordinal()) | ((1 << EnabledFieldBit.SQ_SUM.ordinal()))), //STDDEV
            (byte) ((1 << EnabledFieldBit.COUNT.ordinal()) | (1 << EnabledFieldBit.SUM.ordinal()) | ((1 << EnabledFieldBit.SQ_SUM.ordinal()))), //VARIANCE
            (byte) ((1 << EnabledFieldBit.COUNT.ordinal())),    //RATE
            (byte) (1 << EnabledFieldBit.SAMPLE.ordinal()), //SAMPLE

    };

    private int bits = 0;

    public AggregationFunctions(Function... functions) {
        enableFunctions(functions);
    }

    /**
     * ORs in one bit per function, so repeats and already enabled functions leave the mask
     * unchanged.
     */
    public void enableFunctions(Function... functions) {
        for (Function f : functions) {
            bits |= BITMAP[f.ordinal()];
        }
    }

    /**
     * Merges another set into this one by OR-ing the masks; the argument is not modified.
     */
    public void enableFunctions(AggregationFunctions functions) {
        bits |= functions.bits;
    }

    public boolean isEnabled(Function function) {
        return (bits & BITMAP[function.ordinal()]) != 0;
    }

    /**
     * Builds the field byte, then lists each EnabledFieldBit whose bit is set, in enum declaration
     * order.
     */
    public List<EnabledFieldBit> enabledBits() {
        List<EnabledFieldBit> enabled = new ArrayList<>();
        byte e = constructEnabledFieldBits(this);
        for (EnabledFieldBit b : EnabledFieldBit.values()) {
            if ((e & (1 << b.ordinal())) != 0) {
                enabled.add(b);
            }
        }
        return enabled;
    }

    public static byte toByte(EnabledFieldBit bit) {
        return (byte) (1 << bit.ordinal());
    }

    /**
     * Example: enabling AVG (ordinal 4) and MIN (ordinal 5) gives bits 48, so entries 4 and 5 are
     * OR-ed into COUNT, SUM and MIN_FIELD.
     */
    public static byte constructEnabledFieldBits(AggregationFunctions functions) {
        //convert an int bitmap that represent a bitmap of Functions into a byte that represent the bitmap of
        //FieldEnableSet.
        byte result = 0;
        int bits = functions.bits;
        for (int ordinal = 0; ordinal < AggregationFunctions.ENBALED_FIELDS_BITMAP.length; ordinal++) {
            if ((bits & (1 << ordinal)) != 0) {
                result |= AggregationFunctions.ENBALED_FIELDS_BITMAP[ordinal];
            }
        }
        return result;
    }
}
