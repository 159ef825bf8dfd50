/*
 * Keeps a set of aggregation functions as one int with a bit per Function ordinal, and maps that
 * set to the byte of enabled field bits that the stored data must carry. A set is built by the
 * constructor and grown by either enableFunctions. It is then read with isEnabled, or turned into
 * field bits by constructEnabledFieldBits, which enabledBits decodes into a list.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.analytics.EnabledFieldBit;

import java.util.ArrayList;
import java.util.List;

public class AggregationFunctions {
    public static enum Function {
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
        SAMPLE
    };

    final static int[] BITMAP;

    static {
        // Gives each Function the bit 1 << ordinal, so COUNT (ordinal 1) gets 2 and AVG (ordinal
        // 4) gets 16; one int holds all eleven functions.
        int cnt = Function.values().length;
        BITMAP = new int[cnt];
        int bit = 1;
        for (int index = 0; index < cnt; index++) {
            BITMAP[index] = bit;
            bit <<= 1;
        }
    }

    /**
     * Indexed by Function ordinal, so the entries must stay in enum order; each entry lists the
     * field bits a function needs, for example AVG needs COUNT and SUM.
     */
    final static byte[] ENBALED_FIELDS_BITMAP = {
        (byte) (1 << EnabledFieldBit.SAMPLE.ordinal()),
        (byte) (1 << EnabledFieldBit.COUNT.ordinal()),
        (byte) (1 << EnabledFieldBit.FIELD_SET.ordinal()),
        (byte) (1 << EnabledFieldBit.SUM.ordinal()),
        (byte) ((1 << EnabledFieldBit.COUNT.ordinal()) | (1 << EnabledFieldBit.SUM.ordinal())), //Avg
        (byte) (1 << EnabledFieldBit.MIN_FIELD.ordinal()),
        (byte) (1 << EnabledFieldBit.MAX_FIELD.ordinal()),
        (byte) ((1 << EnabledFieldBit.COUNT.ordinal()) | (1 << EnabledFieldBit.SUM.ordinal()) | (1 << EnabledFieldBit.SQ_SUM.ordinal())), //StdDev
        (byte) ((1 << EnabledFieldBit.COUNT.ordinal()) | (1 << EnabledFieldBit.SUM.ordinal()) | (1 << EnabledFieldBit.SQ_SUM.ordinal())), //Variance
        (byte) ((1 << EnabledFieldBit.COUNT.ordinal())), //Rate
        (byte) (1 << EnabledFieldBit.SAMPLE.ordinal())
    };

    private int bits;

    public AggregationFunctions(Function... functions) {
        bits = 0;
        enableFunctions(functions);
    }

    public void enableFunctions(Function... functions) {
        for (Function f: functions) {
            bits |= BITMAP[f.ordinal()];
        }
    }

    public void enableFunctions(AggregationFunctions functions) {
        // Merges another set into this one by OR, reading the argument without changing it.
        bits |= functions.bits;
    }

    public boolean isEnabled(Function function) {
        return (bits & BITMAP[function.ordinal()]) != 0;
    }

    public List<EnabledFieldBit> enabledBits() {
        List<EnabledFieldBit> enabled = new ArrayList<>();
        byte e = constructEnabledFieldBits(this);

        // Decodes the byte back into EnabledFieldBit values, in enum order.
        for (EnabledFieldBit b : EnabledFieldBit.values()) {
            if ((e & (1 << b.ordinal())) != 0) {
                enabled.add(b);
            }
        }

        return enabled;
    }

    public static byte toByte(EnabledFieldBit bit) {
        return (byte)(1 << bit.ordinal());
    }

    public static byte constructEnabledFieldBits(AggregationFunctions functions) {
        byte result = 0;
        int bits = functions.bits;
        for (int ordinal = 0; ordinal < ENBALED_FIELDS_BITMAP.length; ordinal++) {
            // Tests 1 << ordinal, which equals BITMAP[ordinal]; a set with AVG and MIN has bits 16
            // and 32 and yields COUNT, SUM and MIN_FIELD.
            if ((bits & (1 << ordinal)) != 0) {
                result |= ENBALED_FIELDS_BITMAP[ordinal];
            }
        }
        return result;
    }
}
