/*
 * Dense vector that stores every entry in its own copy of the given array and returns copies from
 * toArray, so callers cannot change it after construction. Normalization returns a new vector, and
 * toSparse keeps only the non-zero entries.
 */
package com.vmware.loginsight.spock.leo.smartfilter;

import com.google.common.collect.Lists;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Immutable Dense Vector
 */
public class DenseVector extends SimpleVector {

    private final double[] values;

    public DenseVector(double[] values) {
        this.values = Arrays.copyOf(values, values.length);
    }

    @Override
    public DenseVector toDense() {
        return this;
    }

    @Override
    public SparseVector toSparse() {
        List<Integer> indices = new ArrayList<>(size());
        List<Double> sValues = new ArrayList<>(size());
        for (int i = 0; i < values.length; i++) {
            if (values[i] != 0) {
                indices.add(i);
                sValues.add(values[i]);
            }
        }
        return new SparseVector(size(), indices, sValues);
    }

    @Override
    public double[] toArray() {
        return Arrays.copyOf(values, values.length);
    }

    @Override
    public double get(int i) throws IndexOutOfBoundsException {
        if (i < 0 || i >= values.length) {
            throw new IndexOutOfBoundsException("Index " + i + " is out of bound.");
        }
        return values[i];
    }

    @Override
    public int size() {
        return values.length;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public double dotProduct(SimpleVector that) throws SpockException {
        if (that == null || size() != that.size()) {
            throw new SpockException("Length mismatch between two vectors");
        }
        // A sparse vector's dot product walks only its stored indices, so delegating avoids
        // visiting every dense slot. The length check above has already run.
        if (that instanceof SparseVector) {
            return that.dotProduct(this);
        }
        double sum = 0;
        for (int i = 0; i < size(); i++) {
            sum += get(i) * that.get(i);
        }
        return sum;

    }

    @Override
    public SimpleVector normalize(int norm) {
        // Norms other than 0, 1 and 2 leave the vector unchanged. So does a computed norm of zero
        // below, which would otherwise divide by zero.
        if (!(norm >= 0 && norm <= 2)) {
            return this;
        }

        double pNorm = computeNorm(norm);
        if (pNorm == 0) {
            return this;
        }
        // For norm 2, {3, 0, 4} has norm 5 and becomes {0.6, 0, 0.8}. For norm 0 the divisor is
        // the count of non-zero entries, here 2.
        double[] normalizedVector = new double[size()];
        for (int i = 0; i < values.length; i++) {
            normalizedVector[i] = values[i] / pNorm;
        }

        return new DenseVector(normalizedVector);
    }

    @Override
    public Collection<Double> getActiveValues() {
        // Unlike the sparse form, zeros are included here, but they change none of the three norms
        // computed from this collection.
        return Lists.newArrayList(ArrayUtils.toObject(values));
    }

    @Override
    public String toString() {
        return "DenseVector:{" + getActiveValues() + "}";
    }
}
