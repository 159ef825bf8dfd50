/*
 * Sparse vector holding a fixed length and a map from index to value, where absent indices read as
 * zero. The public constructors check that indices and values pair up, stay within [0, length) and
 * do not repeat. normalize uses a private constructor that takes its freshly built map as is. Dot
 * products visit only the indices that can contribute.
 */
package com.vmware.loginsight.spock.leo.smartfilter;

import com.google.common.collect.Sets;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Immutable sparse vector
 */
public class SparseVector extends SimpleVector {

    private final int length;
    private final Map<Integer, Double> sparseValueMap;

    public SparseVector(int length, int[] indices, double[] values) {

        Map<Integer, Double> valueMap = new HashMap<>();
        if (indices.length != values.length) {
            throw new IllegalArgumentException("Cannot construct a sparse vector: indices and values array length mismatch");
        }
        for (int i = 0; i < indices.length; i++) {
            if (indices[i] >= length || indices[i] < 0) {
                throw new IndexOutOfBoundsException("Cannot construct a sparse vector: index out of bound");
            }
            // put returns the previous value for a repeated index, so any repeat is rejected, even
            // one first stored as 0.0. Explicit zeros are kept as entries.
            if (valueMap.put(indices[i], values[i]) != null) {
                throw new IllegalArgumentException("Cannot construct a sparse vector: duplicated indices " + indices[i]);
            }
        }

        this.length = length;
        this.sparseValueMap = valueMap;
    }

    public SparseVector(int length, List<Integer> indexList, List<Double> valueList) {
        this(  length,
                ArrayUtils.toPrimitive(indexList.toArray(new Integer[0])),
                ArrayUtils.toPrimitive(valueList.toArray(new Double[0]))
       );
    }

    /**
     * Private constructor
     */
    private SparseVector(int length, Map<Integer, Double> valueMap) {
        // Skips validation, since normalize only passes keys taken from an already checked vector.
        this.length = length;
        this.sparseValueMap = valueMap;
    }



    @Override
    public DenseVector toDense() {
        return new DenseVector(toArray());
    }

    @Override
    public SparseVector toSparse() {
        return this;
    }

    @Override
    public double[] toArray() {
        double[] denseValues = new double[length];
        for (Map.Entry<Integer, Double> entry : sparseValueMap.entrySet()) {
            denseValues[entry.getKey()] = entry.getValue();
        }
        return denseValues;
    }

    @Override
    public int size() {
        return this.length;
    }

    @Override
    public int hashCode() {
        return length + sparseValueMap.hashCode();
    }

    @Override
    public double dotProduct(SimpleVector that) throws SpockException {
        if (that == null || size() != that.size()) {
            throw new SpockException("Length mismatch between two vectors");
        }
        double sum = 0;
        Set<Integer> commonIndices = findCommonIndices(that);
        for (int i : commonIndices) {
            sum += this.get(i) * that.get(i);
        }
        return sum;
    }

    /**
     * Against another sparse vector only shared keys can give non-zero products: {2:1.0, 5:3.0}
     * and {5:2.0, 7:1.0} share only 5, giving 6.0. Against a dense vector every own key is used.
     */
    private Set<Integer> findCommonIndices(SimpleVector that) {
        if (that instanceof SparseVector) {
            return Sets.intersection(this.sparseValueMap.keySet(), ((SparseVector) that).sparseValueMap.keySet());
        } else {
            return this.sparseValueMap.keySet();
        }
    }

    @Override
    public double get(int i) throws IndexOutOfBoundsException {
        if (i < 0 || i >= this.length) {
            throw new IndexOutOfBoundsException("Index " + i + " is out of bound.");
        }
        Double value = sparseValueMap.get(i);
        // An in-range index with no stored entry reads as zero.
        return value == null ? 0 : value;
    }

    @Override
    public SimpleVector normalize(int norm) {
        if (!(norm >= 0 && norm <= 2)) {
            return this;
        }

        // For norm 1, entries {1:1.0, 28:2.0, 27:1.0} sum to 4 and become 0.25, 0.5 and 0.25 under
        // the same indices and length.
        double pNorm = computeNorm(norm);
        if (pNorm == 0) {
            return this;
        }

        Map<Integer, Double> newValueMap = new HashMap<>();

        for (Map.Entry<Integer, Double> entry : sparseValueMap.entrySet()) {
            newValueMap.put(entry.getKey(), entry.getValue() / pNorm);
        }
        return new SparseVector(this.length, newValueMap);
    }

    @Override
    public Collection<Double> getActiveValues() {
        // Returns only the stored entries, in map order, for computeNorm to use.
        return sparseValueMap.values();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("SparseVector:{" + "length=" + length);
        for (Map.Entry<Integer, Double> entry : sparseValueMap.entrySet()) {
            // Entries print in map iteration order with three decimals.
            sb.append(String.format(", [%d -> %.3f]", entry.getKey(), entry.getValue()));
        }
        sb.append("}");
        return sb.toString();
    }
}
