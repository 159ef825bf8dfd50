/*
 * Holds three public, mutable values. Equality and the hash code follow all three values, and
 * nulls are allowed because the checks go through Objects.equals and Objects.hash.
 */
package com.vmware.loginsight.commons.collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * Three values held together; equal when all three values are equal.
 */
public class Triplet<F, S, T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Changing any field while the triplet is in a hash set or is a map key changes its hash code,
     * so the triplet can no longer be found there.
     */
    public F first;
    public S second;
    public T third;

    public Triplet(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    public T getThird() {
        return third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Triplet)) {
            return false;
        }
        Triplet<?, ?, ?> other = (Triplet<?, ?, ?>) o;
        // Only the values are compared, not the type arguments, so triplets declared with
        // different generic types but holding equal values are equal.
        return Objects.equals(first, other.first) && Objects.equals(second, other.second)
                && Objects.equals(third, other.third);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second, third);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ", " + third + ")";
    }
}
