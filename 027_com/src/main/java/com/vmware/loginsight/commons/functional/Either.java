package com.vmware.loginsight.commons.functional;

import java.util.Optional;

/**
 * Holds either a left value (by convention a failure) or a right value (a result).
 */
public final class Either<L, R> {
    private final L left;
    private final R right;
    private final boolean isLeft;

    private Either(L left, R right, boolean isLeft) {
        this.left = left;
        this.right = right;
        this.isLeft = isLeft;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, true);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, false);
    }

    public boolean isLeft() {
        return isLeft;
    }

    public boolean isRight() {
        return !isLeft;
    }

    /**
     * The left value; empty for a right Either.
     */
    public Optional<L> left() {
        return isLeft ? Optional.ofNullable(left) : Optional.empty();
    }

    /**
     * The right value; empty for a left Either.
     */
    public Optional<R> right() {
        return isLeft ? Optional.empty() : Optional.ofNullable(right);
    }
}
