package com.vmware.loginsight.commons;

import com.vmware.loginsight.lib.CustomLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * A generic class that acts as a convenience wrapper for doing operations which may
 * fail, but can be retried
 *
 * @param <T> Is the return type of the operation
 */
public abstract class RetryableOperation<T> {
    protected static final Logger logger = CustomLogger
            .getLogger(RetryableOperation.class);

    public static class RetryableOperationException extends Exception {
        /**
         * Private, so only this class creates it; the last failure becomes the cause.
         */
        private RetryableOperationException(Throwable cause) {
            super(cause);
        }
    }

    public static final int DEFAULT_MAX_ATTEMPTS = 3;
    /**
     * Use this as the maximum number of attempts to indicate that the operation
     * should be retried forever
     */
    public static final int RETRY_FOREVER = -1;
    public static final long DEFAULT_BASE_RETRY_DELAY = 500;
    public static final long DEFAULT_MAX_RETRY_DELAY = TimeUnit.SECONDS.toMillis(30);

    /**
     * Not reset by run(), so reusing an instance carries earlier failures over unless a subclass
     * calls resetFailureCount.
     */
    private int failureCount = 0;
    private long maxRetryDelay = DEFAULT_MAX_RETRY_DELAY;
    private long baseRetryDelay = DEFAULT_BASE_RETRY_DELAY;
    private int maxAttempts = DEFAULT_MAX_ATTEMPTS;
    private final String name;

    /**
     * Uses
     * {@link #DEFAULT_MAX_ATTEMPTS} as the default backoff limit and
     * {@link #DEFAULT_BASE_RETRY_DELAY} as the base retry delay
     *
     * @param name String that identifies the operation
     */
    public RetryableOperation(String name) {
        this(name, DEFAULT_MAX_ATTEMPTS, DEFAULT_BASE_RETRY_DELAY);
    }

    /**
     * Uses {@link #DEFAULT_BASE_RETRY_DELAY} as the base retry delay
     *
     * @param name String that identifies the operation
     * @param maxAttempts Number of failures to allow
     */
    public RetryableOperation(String name, int maxAttempts) {
        this(name, maxAttempts, DEFAULT_BASE_RETRY_DELAY);
    }

    /**
     * @param name String that identifies the operation
     * @param maxAttempts Number of failures to allow
     * @param baseRetryDelay Base delay required to allow for the next operation retry
     */
    public RetryableOperation(
            String name, int maxAttempts, long baseRetryDelay) {
        this(name, maxAttempts, baseRetryDelay, DEFAULT_MAX_RETRY_DELAY);
    }

    /**
     * @param name String that identifies the operation
     * @param maxAttempts Number of failures to allow
     * @param baseRetryDelay Base delay required to allow for the next operation retry
     * @param maxRetryDelay Maximum delay allowed to elapse between retries
     */
    public RetryableOperation(
            String name, int maxAttempts, long baseRetryDelay, long maxRetryDelay) {
        this.name = name;
        this.maxAttempts = maxAttempts;
        this.baseRetryDelay = baseRetryDelay;
        this.maxRetryDelay = maxRetryDelay;
    }

    public String getName() {
        return name;
    }

    public int getFailureCount() {
        return failureCount;
    }

    protected void resetFailureCount() {
        this.failureCount = 0;
    }

    public long getBaseRetryDelay() { return this.baseRetryDelay; }

    public long getMaxRetryDelay() {
        return this.maxRetryDelay;
    }

    public int getMaxAttempts() {
        return this.maxAttempts;
    }

    /**
     * Exception handler called when an operation fails. Waits before the next
     * retry, or gives up once no attempts remain.
     *
     * @param e Is the Exception thrown from a call to {@link #call()}
     * @throws Exception when no attempts remain
     */
    protected void handleException(Exception e) throws Exception {
        // A reused instance may already be past the limit, so any count at or above it throws.
        // With maxAttempts 3, call runs three times and the third failure throws. Any maxAttempts
        // of 0 or less is never reached, so retries go on forever.
        if (getMaxAttempts() > 0 && getFailureCount() >= getMaxAttempts()) {
            logger.error(String.format("Operation failed: %s. No attempts remaining.", getName()), e);
            // The original failure is kept as the cause.
            throw new RetryableOperationException(e);
        } else {
            // Quadratic backoff, failureCount squared times the base: with 500 ms that is 500,
            // 2000, 4500 ms, capped at 30000 ms from the eighth failure (64 x 500 = 32000).
            long delay = Math.min(
                    getFailureCount() * getFailureCount() * getBaseRetryDelay(),
                    getMaxRetryDelay());
            if (getMaxAttempts() <= 0) {
                logger.warn(String.format("Operation failed: %s. Unlimited attempts remaining. Retrying in %d ms.",
                                          getName(),
                                          delay),
                            e);
            } else {
                logger.warn(String.format("Operation failed: %s. %d attempts remaining. Retrying in %d ms.",
                                          getName(),
                                          getMaxAttempts() - getFailureCount(),
                                          delay),
                            e);
            }
            try {
                // An interrupt cuts the wait short; the interrupt status is restored and the
                // operation stops.
                Thread.sleep(delay);
            } catch (InterruptedException interruptedException) {
                logger.warn("Delay interrupted", interruptedException);
                Thread.currentThread().interrupt();
                throw interruptedException;
            }
        }
    }

    public final T run() throws Exception {
        // Repeats until call succeeds or handleException throws; final, so subclasses change the
        // stopping rule only through handleException.
        for (;;) {
            try {
                return call();
            } catch (Exception e) {
                // Counted before the handler runs, so it sees the count including this failure.
                failureCount++;
                handleException(e);
            }
        }
    }

    /**
     * Implement this method to specify the retryable operation to perform. If the
     * operation throws an exception, then the operation is retried up to the
     * maximum number of attempts
     *
     * @return the result of the operation
     * @throws Exception if the operation fails
     */
    protected abstract T call() throws Exception;

    /**
     * Simple {@link RetryableOperation} that operates on a Callable
     */
    public static class WithCallable<T> extends RetryableOperation<T> {

        /**
         * Invoked once per attempt, so the callable must tolerate being called again after it
         * fails.
         */
        protected Callable<T> operation;

        public WithCallable(String name, Callable<T> callable) {
            this(name, DEFAULT_MAX_ATTEMPTS, DEFAULT_BASE_RETRY_DELAY, callable);
        }

        public WithCallable(
                String name, int maxAttempts, Callable<T> callable) {
            this(name, maxAttempts, DEFAULT_BASE_RETRY_DELAY, callable);
        }

        public WithCallable(
                String name, int maxAttempts, long baseRetryDelay, Callable<T> callable) {
            this(name, maxAttempts, baseRetryDelay, DEFAULT_MAX_RETRY_DELAY, callable);
        }

        public WithCallable(
                String name,
                int maxAttempts,
                long baseRetryDelay,
                long maxRetryDelay,
                Callable<T> callable) {
            super(name, maxAttempts, baseRetryDelay, maxRetryDelay);
            this.operation = callable;
        }

        @Override
        public T call() throws Exception {
           return this.operation.call();
        }
    }

}
