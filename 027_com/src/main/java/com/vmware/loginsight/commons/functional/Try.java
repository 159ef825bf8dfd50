package com.vmware.loginsight.commons.functional;

import java.util.Optional;

/**
 * The result of a computation that may throw: its value or the exception it threw.
 */
public final class Try<T> {

    /**
     * A computation that may throw any exception.
     */
    @FunctionalInterface
    public interface Failurable<T> {
        T get() throws Exception;
    }

    private final T value;
    private final Exception failure;

    private Try(T value, Exception failure) {
        this.value = value;
        this.failure = failure;
    }

    /**
     * Runs the computation at once and keeps its value or the exception it threw.
     */
    public static <T> Try<T> ofFailurable(Failurable<T> computation) {
        try {
            return new Try<>(computation.get(), null);
        } catch (Exception e) {
            return new Try<>(null, e);
        }
    }

    public boolean isSuccess() {
        return failure == null;
    }

    /**
     * The value; empty when the computation threw or gave null.
     */
    public Optional<T> toOptional() {
        return failure == null ? Optional.ofNullable(value) : Optional.empty();
    }
}
