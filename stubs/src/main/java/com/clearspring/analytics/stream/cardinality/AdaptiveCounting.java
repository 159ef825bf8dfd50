/*
 * SHADOWS com.clearspring.analytics.stream.cardinality.AdaptiveCounting of stream-lib 2.9.8
 * (Maven Central; 2.5.2 is the same): the patched stream-lib the analytics code was built on also
 * rebuilds a counter from its serialized state (registers, register sum, empty-register count) and
 * exposes that state, which stock stream-lib cannot. Written from the callers in analytics
 * (BoundedSizeSet, AggregationResultSorter): LogLog registers, linear counting while many registers
 * are still empty, the LogLog estimate after that.
 */
package com.clearspring.analytics.stream.cardinality;

import com.clearspring.analytics.hash.MurmurHash;

public class AdaptiveCounting extends LogLog {

    /** Registers still zero. */
    protected int b_e;

    /** Share of empty registers below which the LogLog estimate replaces linear counting. */
    protected final double B_s = 0.051;

    public AdaptiveCounting(int k) {
        super(k);
        b_e = m;
    }

    public AdaptiveCounting(byte[] M, int rsum, int b_e) {
        super(M);
        this.Rsum = rsum;
        this.b_e = b_e;
    }

    public int getRsum() {
        return Rsum;
    }

    public int getB_e() {
        return b_e;
    }

    @Override
    public boolean offer(Object o) {
        int x = MurmurHash.hash(o);
        int j = x >>> (Integer.SIZE - k);
        byte r = (byte) (Integer.numberOfLeadingZeros((x << k) | (1 << (k - 1))) + 1);
        if (M[j] < r) {
            Rsum += r - M[j];
            if (M[j] == 0) {
                b_e--;
            }
            M[j] = r;
            return true;
        }
        return false;
    }

    @Override
    public long cardinality() {
        double B = (double) b_e / m;
        if (B >= B_s) {
            return Math.round(-m * Math.log(B));
        }
        return super.cardinality();
    }

    public static AdaptiveCounting mergeEstimators(LogLog... estimators) throws LogLogMergeException {
        if (estimators == null || estimators.length == 0) {
            return null;
        }
        byte[] merged = estimators[0].M.clone();
        for (int i = 1; i < estimators.length; i++) {
            if (estimators[i].M.length != merged.length) {
                throw new LogLogMergeException("Cannot merge estimators of different sizes");
            }
            for (int j = 0; j < merged.length; j++) {
                merged[j] = (byte) Math.max(merged[j], estimators[i].M[j]);
            }
        }
        int rsum = 0;
        int empty = 0;
        for (byte b : merged) {
            rsum += b;
            if (b == 0) {
                empty++;
            }
        }
        return new AdaptiveCounting(merged, rsum, empty);
    }
}
