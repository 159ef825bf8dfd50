/*
 * Common base for dense and sparse vectors. Equality and the default hash both go through toArray,
 * so a dense vector and a sparse vector with the same entries compare equal.
 */
package com.vmware.loginsight.spock.leo.smartfilter;

import com.vmware.loginsight.spock.util.SpockException;

import java.util.Arrays;
import java.util.Collection;

public abstract class SimpleVector {

    public abstract DenseVector toDense();

    public abstract SparseVector toSparse();

    public abstract double[] toArray();

    public abstract double get(int i);

    public abstract int size();

    public abstract Collection<Double> getActiveValues();

    public abstract SimpleVector normalize(int norm);

    public abstract double dotProduct(SimpleVector weights) throws SpockException;

    @Override
    public boolean equals(Object that) {
        return that instanceof SimpleVector && Arrays.equals(this.toArray(), ((SimpleVector) that).toArray());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.toArray());
    }

    /**
     * Computes the p-norm of the active values for p in {0, 1, 2}; any other value yields 1.0.
     */
    protected double computeNorm(int norm) {
        // For {3, -4}, norm 0 counts the non-zero values to get 2, norm 1 sums the magnitudes to
        // get 7, and norm 2 gives sqrt(9 + 16) = 5.
        Collection<Double> activeValues = getActiveValues();
        double pNorm = 1.0;
        switch (norm) {
        case 0:         // zero-norm
            // The count is returned as a double, and zeros in the collection are skipped.
            pNorm = activeValues.stream().filter(v -> v != 0).count();
            break;
        case 1:        // p=1 norm
            pNorm = activeValues.stream().reduce(0.0, (r, e) -> {
                return r + Math.abs(e);
            });
            break;
        case 2:         // p=2 norm
            pNorm = Math.sqrt(
                    activeValues.stream().reduce(0.0, (r, e) -> {
                        return r + e*e;
                    })
            );
            break;
        default:
            pNorm = 1.0;
        }
        return pNorm;
    }


}
