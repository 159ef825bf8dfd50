/*
 * Decides how the Cassandra driver retries a request after a read timeout, write timeout or
 * unavailable error, usually by replacing the consistency level with one sized to the replicas
 * that answered or were alive. The constructor reads a delay and a retry limit from the driver
 * profile. Every verdict method first compares the driver's retry counter with that limit, and
 * maxLikelyToWorkCL turns a replica count into the new level. Some paths first block the calling
 * thread in sleep for a delay that doubles with each retry. Only the verdict methods carry logic;
 * the older RetryDecision callbacks throw.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.oss.driver.api.core.ConsistencyLevel;
import com.datastax.oss.driver.api.core.DefaultConsistencyLevel;
import com.datastax.oss.driver.api.core.config.DriverConfig;
import com.datastax.oss.driver.api.core.context.DriverContext;
import com.datastax.oss.driver.api.core.retry.RetryDecision;
import com.datastax.oss.driver.api.core.retry.RetryPolicy;
import com.datastax.oss.driver.api.core.retry.RetryVerdict;
import com.datastax.oss.driver.api.core.servererrors.CoordinatorException;
import com.datastax.oss.driver.api.core.servererrors.WriteType;
import com.datastax.oss.driver.api.core.session.Request;
import com.datastax.oss.driver.internal.core.retry.ConsistencyDowngradingRetryVerdict;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

/*
 * RetryPolicy which downgrades the consistency
 * according to the number of available Cassandra hosts,
 * with an exponentially growing delay before some of the retries.
 */
public class TimedDowngradingConsistencyRetryPolicy implements RetryPolicy {
    /**
     * Logger.
     */
    private static final Logger logger = CustomLogger.getLogger(TimedDowngradingConsistencyRetryPolicy.class);

    /**
     * Default initial delay before retrying.
     *
     * Retries are done with exponential backoff.
     * Effectively, first delay is 500ms, second delay is 1 sec, third delay is 2 sec.
     */
    public static final long DEFAULT_DELAY = 500L;//exponential backoff

    /**
     * Default number of retries.
     */
    public static final int DEFAULT_RETRY_COUNT = 5;

    /**
     * Initial delay before retrying.
     */
    private long initialDelay;

    /**
     * Number of retries.
     */
    private int retryCount;

    /**
     * Constructor.
     * @param context Context.
     * @param profileName Profile name.
     */
    public TimedDowngradingConsistencyRetryPolicy(final DriverContext context, final String profileName) {
        // Both settings are read as strings from the named profile and parsed as int, so a missing
        // or non-numeric value makes construction fail; the delay is then widened to long.
        DriverConfig config = context.getConfig();
        String initial = config.getProfile(profileName).getString(TimedDowngradingConsistencyCustomOption.INIT_DELAY);
        String count = config.getProfile(profileName).getString(TimedDowngradingConsistencyCustomOption.RETRY_COUNT);
        this.initialDelay = Integer.parseInt(initial);
        this.retryCount = Integer.parseInt(count);
    }

    /**
     * Executes wait for retry.
     * @param reason The reason
     * @param nbRetry The retry number.
     */
    private void sleep(final String reason, final int nbRetry) {
        try {
            // Multiplication binds tighter than the shift, so this is initialDelay shifted left by
            // nbRetry: with 500 ms, retries 0, 1 and 2 wait 500, 1000 and 2000 ms.
            long delay = this.initialDelay * 1L << nbRetry;// insert exponential backoff
            logger.info(String.format("%s. Retry %d, %d attempts remaining. Retrying query in %d milliseconds.",
                    reason, nbRetry, this.retryCount - nbRetry, delay));
            // Blocks the thread that asked for the verdict; an interrupt ends the wait early, is
            // logged and kept set on the thread, and the caller still returns its verdict.
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            logger.error("Retry sleep interrupted.", e);
            Thread.currentThread().interrupt();
        }
    }

    public RetryVerdict onReadTimeoutVerdict(Request request, ConsistencyLevel cl, int blockFor, int received, boolean dataPresent, int retryCount) {
        // The limit is checked before anything else, so with a limit of 5 the counters 0 to 4 can
        // still retry and counter 5 rethrows without sleeping.
        if (retryCount == this.retryCount) {
            return RetryVerdict.RETHROW;
        }
        // Only a request already at ONE waits here; other levels go straight to the checks below.
        if (cl == DefaultConsistencyLevel.ONE)
            sleep("Cassandra read timeout", retryCount);
        if ((cl == ConsistencyLevel.SERIAL) || (cl == ConsistencyLevel.LOCAL_SERIAL))
            return RetryVerdict.RETHROW;
        // Too few replicas answered, so the level is resized to the number that did, e.g. blockFor
        // 3 and received 2 retries at TWO.
        if (received < blockFor) {
            return maxLikelyToWorkCL(received, cl);
        }
        // Enough replicas answered but no data came back, so the same level is retried unchanged.
        if (!dataPresent) {
            return RetryVerdict.RETRY_SAME;
        }
        return RetryVerdict.RETHROW;
    }

    @Override
    public RetryVerdict onErrorResponseVerdict(Request request, CoordinatorException error, int retryCount) {
        return RetryPolicy.super.onErrorResponseVerdict(request, error, retryCount);
    }

    @Override
    public RetryVerdict onWriteTimeoutVerdict(Request request, ConsistencyLevel cl, WriteType writeType, int required, int alive, int retryCount) {
        // Same limit rule as for reads: reaching the configured count rethrows before any sleep.
        if (retryCount == this.retryCount) {
            return RetryVerdict.RETHROW;
        }
        // Timed-out simple and logged-batch writes get IGNORE, so the driver completes the request
        // without an error instead of retrying it.
        if ((WriteType.SIMPLE.equals(writeType)) ||
                (WriteType.BATCH.equals(writeType))) {
            return RetryVerdict.IGNORE;
        }
        // Unlogged batches are resized by the alive count, and only requests at ONE wait first.
        if (WriteType.UNLOGGED_BATCH.equals(writeType)) {
            if (cl == ConsistencyLevel.ONE)
                sleep("Cassandra write timeout", retryCount);
            return maxLikelyToWorkCL(alive, cl);
        }
        // A batch-log timeout always waits, whatever the level, then retries at the unchanged
        // level cl.
        if (WriteType.BATCH_LOG.equals(writeType)) {
            sleep("Cassandra write timeout", retryCount);
            return new ConsistencyDowngradingRetryVerdict(cl);
        }
        // Every other write type, such as counter or CAS writes, is rethrown.
        return RetryVerdict.RETHROW;
    }

    @Override
    public RetryVerdict onUnavailableVerdict(Request request, ConsistencyLevel cl, int required, int alive, int retryCount) {
        if (retryCount == this.retryCount) {
            return RetryVerdict.RETHROW;
        }
        // Only requests at ONE wait; the level is then resized by alive, so even zero alive
        // replicas still produce a retry at ONE.
        if (cl == ConsistencyLevel.ONE)
            sleep("Cassandra hosts unavailable", retryCount);
        return maxLikelyToWorkCL(alive, cl);
    }

    @Override
    public RetryVerdict onRequestAbortedVerdict(Request request, Throwable error, int retryCount) {
        return RetryPolicy.super.onRequestAbortedVerdict(request, error, retryCount);
    }

    @Override
    public RetryDecision onReadTimeout(Request request, ConsistencyLevel consistencyLevel, int blockFor, int received, boolean dataPresent, int retryCount) {
        // The RetryDecision-returning callbacks all throw UnsupportedOperationException; the retry
        // logic lives only in the verdict methods.
        throw new UnsupportedOperationException("onReadTimeout");
    }

    @Override
    public RetryDecision onWriteTimeout(Request request, ConsistencyLevel consistencyLevel, WriteType writeType, int blockFor, int received, int retryCount) {
        throw new UnsupportedOperationException("onWriteTimeout");
    }

    @Override
    public RetryDecision onUnavailable(Request request, ConsistencyLevel consistencyLevel, int requiredReplica, int aliveReplica, int nbRetry) {
        throw new UnsupportedOperationException("onUnavailable");
    }

    @Override
    public RetryDecision onRequestAborted(Request request, Throwable throwable, int retryCount) {
        throw new UnsupportedOperationException("onRequestAborted");
    }

    @Override
    public RetryDecision onErrorResponse(Request request, CoordinatorException e, int retryCount) {
        throw new UnsupportedOperationException("onErrorResponse");
    }

    @Override
    public void close() {

    }

    /**
     * Downgrades the consistency to a level that is likely to work according to a number of available nodes.
     * Depending on available Cassandra nodes count, value can be THREE, TWO or ONE.
     * @param alive Available nodes count.
     * @param current Current configured ConsistencyLevel.
     * @return Returns the new RetryVerdict.
     */
    private RetryVerdict maxLikelyToWorkCL(final int alive, final ConsistencyLevel current) {
        // The current level is not consulted: 4 alive gives THREE, 2 gives TWO, and 1, 0 or a
        // negative count gives ONE.
        if (alive >= 3) {
            logger.debug(String.format("%d nodes available, retrying with CL THREE.", alive));
            return new ConsistencyDowngradingRetryVerdict(DefaultConsistencyLevel.THREE);
        }
        if (alive >= 2) {
            logger.debug(String.format("%d nodes available, retrying with CL TWO.", alive));
            return new ConsistencyDowngradingRetryVerdict(DefaultConsistencyLevel.TWO);
        }
        logger.debug(String.format("%d nodes available, retrying with CL ONE.", alive));
        return new ConsistencyDowngradingRetryVerdict(DefaultConsistencyLevel.ONE);
    }
}
