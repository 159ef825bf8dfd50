package com.vmware.loginsight.spock.rex;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.util.PendingEventType;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockData.PatternLearningStatus;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Knowledge of the history of pattern learning by the RexManager.
 */
public class History {
    /**
     * Access to the stored pattern learning information.
     */
    private final SpockData spockData;

    public History(SpockData spockData) {
        this.spockData = spockData;
    }

    /**
     * Given data about a PendingEventType and its last attempt (if it was ever attempted),
     * do we think another attempt should be started now?
     *
     * Factors include how long ago the workflow was last attempted, how many failures have happened,
     * what the reason for the failure was, and how much new data has arrived.
     *
     * @param pe
     * @param lastAttempt
     * @throws SpockException
     */
    public boolean shouldAttempt(PendingEventType pe, PatternLearningStatus lastAttempt) throws SpockException {
        // A null lastAttempt means the type was never tried. Predicates.or tests its parts in
        // order and stops at the first true one, so BRAND_NEW screens out null before the retry
        // predicates read the status. A success matches neither retry predicate, so a type whose
        // last attempt succeeded is never attempted again. SHOULD_ATTEMPT must stay declared after
        // the three predicates it combines, because instance fields initialize in textual order.
        return SHOULD_ATTEMPT.apply(new PendingEventTypeStatus(pe, lastAttempt));
    }

    /**
     * Update the database to reflect that a learning activity succeeded.
     *
     * @param guid
     * @param lastTimestamp
     * @throws SpockException
     */
    public void succeeded(LeoGuid guid, long lastTimestamp) throws SpockException {
        spockData.savePatternLearningSuccess(guid, lastTimestamp, getCurrentTime());
    }

    /**
     * Update the database to reflect that a learning activity failed.
     *
     * @param guid
     * @param count
     * @param lastTimestamp
     * @param ex
     * @throws SpockException
     */
    public void failed(LeoGuid guid, long lastTimestamp, SpockException ex, long count) throws SpockException {
        // Only the exception's class name is stored. Pessimistic matching compares exact names, so
        // a subclass of RexCancelledException is recorded as an optimistic failure.
        spockData.savePatternLearningFailure(guid, getCurrentTime(), lastTimestamp, ex.getClass().getName(), count);
    }

    /**
     * Get the status of pattern learning for every pattern that's been considered.
     */
    public Iterable<PatternLearningStatus> getAll() throws SpockException {
        return spockData.getAllPatternLearningStatus();
    }

    /**
     * Summarize the history of pattern learning for a type, suitable for UI display.
     */
    public String getSummary(PatternLearningStatus status) {
        if (status == null) {
            return "unknown";
        }

        // Minutes are truncated, so 119999 ms shows as "1 min ago".
        String age = TimeUnit.MILLISECONDS.toMinutes(getCurrentTime() - status.getTime()) + " min ago";
        if (status.isFailure()) {
            return status.getFailureCount() + " failures; most recent: " + status.getLastFailure() + " " + age;
        } else {
            return "successfully learned " + age;
        }
    }

    /**
     * How long do we wait between ordinary retries of a failed learning activity?
     *
     * We use backoff, this is our first retry interval, and after that it gets longer.
     */
    private long minRetryMilliseconds;

    public void setMinRetrySeconds(long minRetrySeconds) {
        // Until this is called the base interval is 0. Every backoff interval is then 0, and
        // retries are gated only by the count and by data freshness.
        this.minRetryMilliseconds = TimeUnit.SECONDS.toMillis(minRetrySeconds);
    }

    private long getOptimisticRetryMilliseconds() {
        return minRetryMilliseconds;
    }

    private long getPessimisticRetryMilliseconds() {
        // A 60 s base becomes 600 s for pessimistic failures.
        return minRetryMilliseconds * PESSIMISM_FACTOR;
    }

    /**
     * Package this with a pending event type for passing around to predicates.
     */
    private static class PendingEventTypeStatus {
        public PendingEventType pending;
        public PatternLearningStatus status;
        public PendingEventTypeStatus(PendingEventType pending, PatternLearningStatus status) {
            this.pending = pending;
            this.status = status;
        }
    }

    /**
     * Make it easy for unit tests to vary the value of the current time.
     */
    protected long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /**
     * How many attempts will we make before giving up for now? (Blindly/optimistically)
     */
    final static int MAX_OPTIMISTIC_RETRIES = 200;
    final static int PESSIMISM_FACTOR = 10;
    /**
     * 200 / 10 = 20 pessimistic retries.
     */
    final static int MAX_PESSIMISTIC_RETRIES = MAX_OPTIMISTIC_RETRIES / PESSIMISM_FACTOR;

    /**
     * By how much does backoff increase each retry?
     *
     * With optimistic retries, the interval grows to about 20 times the first one by the last retry.
     * So the ratio has to be 20^(1 / 200).
     */
    final static private double TARGET_BACKOFF_FACTOR = 20.0;
    /**
     * 20^(1/200) is about 1.0151 per failure. The pessimistic factor is 20^(1/20), about 1.1616.
     */
    final static double OPTIMISTIC_RETRY_BACKOFF_FACTOR = Math.pow(TARGET_BACKOFF_FACTOR, 1 / (double) MAX_OPTIMISTIC_RETRIES);

    /**
     * Same for pessimistic retries, which are fewer, so the ratio per retry is larger.
     */
    final static double PESSIMISTIC_RETRY_BACKOFF_FACTOR = Math.pow(TARGET_BACKOFF_FACTOR, 1 / (double) MAX_PESSIMISTIC_RETRIES);

    /**
     * Fraction of the time span covered by the failed attempt that new data must cover before a retry.
     */
    final static double MIN_RETRY_TIME_GAP = 0.02;

    private long getOptimisticRetryAge(PatternLearningStatus status) {
        return getRetryAge(status, getOptimisticRetryMilliseconds(), OPTIMISTIC_RETRY_BACKOFF_FACTOR);
    }

    private long getPessimisticRetryAge(PatternLearningStatus status) {
        return getRetryAge(status, getPessimisticRetryMilliseconds(), PESSIMISTIC_RETRY_BACKOFF_FACTOR);
    }

    private long getRetryAge(PatternLearningStatus status, long baseRetryAge, double retryFactor) {
        long nfailures = Math.max(1, status.getFailureCount());
        // The failure count is clamped to at least 1, so the first retry waits exactly the base
        // interval. For example, with an optimistic base of 60 s at 200 failures, the wait is 60 *
        // 20^(199/200), about 1180 s. The pessimistic base is then 600 s, and at 20 failures the
        // wait is 600 * 20^(19/20), about 10300 s.
        return (long) (baseRetryAge * Math.pow(retryFactor, nfailures - 1));
    }

    /**
     * Is this failure "pessimistic"? That is, its last failure is one of PESSIMISTIC_FAILURES.
     * Every other failure is optimistic.
     */
    private boolean isOptimisticFailure(PatternLearningStatus status) {
        return status.isFailure() && !isPessimisticFailure(status);
    }

    private boolean isPessimisticFailure(PatternLearningStatus status) {
        return status.isFailure() && PESSIMISTIC_FAILURES.contains(status.getLastFailure());
    }

    private boolean retryFailure(PendingEventTypeStatus pets, int maxRetries, long retryAge) {
        // All three conditions must hold. The count test is inclusive, so a type with exactly
        // maxRetries failures is still retried. The age test is strict.
        return pets.status.getFailureCount() <= maxRetries
            && getCurrentTime() - pets.status.getTime() > retryAge
            && isTrainingDataFresh(pets.pending.getFirstTime(), pets.pending.getLastTime(), pets.status.getLastTime());
    }

    /**
     * Given the failure information, has enough new data arrived to make another attempt worthwhile?
     *
     * @param firstTime
     * @param lastTime
     * @param failureLastTime
     */
    private boolean isTrainingDataFresh(long firstTime, long lastTime, long failureLastTime) {
        // compute how much new time there is by looking at the time stamps
        long newDuration = lastTime - failureLastTime;
        // For example, if the failed attempt covered 0 to 100000 ms, the retry needs more than
        // 2000 ms of new data past failureLastTime. A lastTime at or before failureLastTime never
        // counts as fresh.
        long oldDuration = failureLastTime - firstTime;

        // The new time span must exceed a fraction (MIN_RETRY_TIME_GAP) of the span the failed attempt covered.
        return newDuration > MIN_RETRY_TIME_GAP * oldDuration;
    }

    /**
     * Exception class names whose failures count as pessimistic.
     */
    static final private Set<String> PESSIMISTIC_FAILURES =
            new TinySet<String>(RexCancelledException.class.getName());

    /**
     * What new types did you hear about this time that have no history?
     */
    private final Predicate<PendingEventTypeStatus> BRAND_NEW = new Predicate<PendingEventTypeStatus>() {
        @Override
        public boolean apply(PendingEventTypeStatus pets) {
            return pets.status == null;
        }
    };
    /**
     * What optimistic failures should we retry?
     */
    private final Predicate<PendingEventTypeStatus> RETRY_OPTIMISTIC = new Predicate<PendingEventTypeStatus>() {
        @Override
        public boolean apply(PendingEventTypeStatus pets) {
             // Optimistic failures allow up to 200 retries from the plain base interval.
             return isOptimisticFailure(pets.status)
                 && retryFailure(pets, MAX_OPTIMISTIC_RETRIES, getOptimisticRetryAge(pets.status));
        }
    };
    /**
     * What pessimistic failures should we retry?
     */
    private final Predicate<PendingEventTypeStatus> RETRY_PESSIMISTIC = new Predicate<PendingEventTypeStatus>() {
        @Override
        public boolean apply(PendingEventTypeStatus pets) {
            // Pessimistic failures allow only 20 retries, starting from a base ten times longer.
            return isPessimisticFailure(pets.status)
                    && retryFailure(pets, MAX_PESSIMISTIC_RETRIES, getPessimisticRetryAge(pets.status));
        }
    };
    /**
     * Attempt when any of these predicates holds.
     */
    private final Predicate<PendingEventTypeStatus> SHOULD_ATTEMPT =
            Predicates.or(BRAND_NEW, RETRY_OPTIMISTIC, RETRY_PESSIMISTIC);
}
