/*
 * Holds two public, mutable values. Equality and the hash code follow both values, and either
 * value may be null because the checks go through Objects.equals and Objects.hash.
 */
package com.vmware.loginsight.commons.collections;

import java.io.Serializable;
import java.util.Objects;

/**
 * Two values held together; equal when both values are equal.
 */
public class Pair<F, S> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Changing a field while the pair is in a hash set or is a map key changes its hash code, so
     * the pair can no longer be found there.
     */
    public F first;
    public S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public F getFirst() {
        return first;
    }

    public S getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) o;
        // Type arguments are not checked at run time, so a Pair<String, Integer> of ("a", 1)
        // equals a Pair<Object, Object> of ("a", 1).
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
