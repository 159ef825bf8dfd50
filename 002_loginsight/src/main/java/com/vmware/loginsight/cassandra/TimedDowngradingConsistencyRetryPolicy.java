package com.vmware.loginsight.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Statement;
import com.datastax.driver.core.WriteType;
import com.datastax.driver.core.exceptions.DriverException;
import com.datastax.driver.core.policies.RetryPolicy;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Retry policy that lowers consistency to what responding replicas can satisfy and backs off
 * exponentially before retries at ONE.
 */
public class TimedDowngradingConsistencyRetryPolicy implements RetryPolicy {
    private static final Logger logger = CustomLogger.getLogger(TimedDowngradingConsistencyRetryPolicy.class);

    /**
     * Defaults: 500 ms initial delay, at most 5 retries.
     */
    public static final long DEFAULT_DELAY = 500L;
    public static final TimeUnit DEFAULT_TIMEUNIT = TimeUnit.MILLISECONDS;
    public static final int DEFAULT_RETRY_COUNT = 5;

    private long initialDelay;
    private int retryCount;

    public TimedDowngradingConsistencyRetryPolicy() {
        this(DEFAULT_DELAY, DEFAULT_TIMEUNIT, DEFAULT_RETRY_COUNT);
    }

    public TimedDowngradingConsistencyRetryPolicy(long initialDelay, TimeUnit unit, int retryCount) {
        this.initialDelay = unit.toMillis(initialDelay);
        this.retryCount = retryCount;
    }

    /*
    * Picks the consistency level to retry with, based on the number of
    * hosts known to be alive.
    */
    private RetryDecision maxLikelyToWorkCL(int knownOk) {
        // Fewer than 2 known-good hosts, including 0, still retries at ONE rather than giving up.
        if (knownOk >= 3) {
            logger.debug(String.format("%d nodes available, retrying with CL THREE.", knownOk));
            return RetryDecision.retry(ConsistencyLevel.THREE);
        } else if (knownOk >= 2) {
            logger.debug(String.format("%d nodes available, retrying with CL TWO.", knownOk));
            return RetryDecision.retry(ConsistencyLevel.TWO);
        } else {
            logger.debug(String.format("%d nodes available, retrying with CL ONE.", knownOk));
            return RetryDecision.retry(ConsistencyLevel.ONE);
        }
    }

    public void init(Cluster cluster) {
    }

    /**
     * Unexpected request errors are ignored.
     */
    public RetryDecision onRequestError(Statement statement, ConsistencyLevel cl, DriverException e, int nbRetry) {
        return RetryDecision.ignore();
    }

    public void close() {
    }

    /**
     * Waits before a retry; the delay doubles with every retry.
     */
    private void sleep(String reason, int nbRetry) {
        try {
            // initialDelay times 2^nbRetry: with defaults, 500, 1000, 2000, 4000 and 8000 ms for
            // retries 0 to 4.
            long delay = initialDelay * (1L << nbRetry);
            logger.info(String.format("%s. Retry %d, %d attempts remaining. Retrying query in %d milliseconds.", reason, nbRetry, retryCount - nbRetry, delay));
            Thread.sleep(delay);
        } catch (InterruptedException ie) {
            logger.error("Retry sleep interrupted.", ie);
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Gives up after the configured number of retries. Serial reads are rethrown;
     * other reads are retried at a lower consistency level if too few replicas
     * responded, or at the same level if no data was retrieved.
     */
    @Override
    public RetryDecision onReadTimeout(Statement stmt, ConsistencyLevel cl, int requiredResponses, int receivedResponses, boolean dataRetrieved, int nbRetry) {
        // nbRetry counts from 0, so at most retryCount retries happen before the error is
        // rethrown.
        if (nbRetry == retryCount) {
            return RetryDecision.rethrow();
        }

        // Only reads at ONE wait; other levels retry without delay.
        if (cl == ConsistencyLevel.ONE)
            sleep("Cassandra read timeout", nbRetry);

        switch (cl) {
            case SERIAL:
            case LOCAL_SERIAL:
                return RetryDecision.rethrow();
            default:
                break;
        }
        if (receivedResponses < requiredResponses) {
            // Tries the biggest CL that is expected to work
            return maxLikelyToWorkCL(receivedResponses);
        }

        // Enough replicas answered: retry at the same level only when no data came back.
        return !dataRetrieved
               ? RetryDecision.retry(cl)
               : RetryDecision.rethrow();
    }

    /**
     * Gives up after the configured number of retries. Simple and logged batch
     * writes are ignored, unlogged batches are retried at a lower consistency
     * level, batch log writes are retried at the same level.
     */
    @Override
    public RetryDecision onWriteTimeout(Statement stmt, ConsistencyLevel cl, WriteType writeType, int requiredAcks, int receivedAcks, int nbRetry) {
        if (nbRetry == retryCount) {
            return RetryDecision.rethrow();
        }

        // ignore() makes the driver return an empty result for the write instead of an error.
        switch (writeType) {
            case SIMPLE:
            case BATCH:
                return RetryDecision.ignore();

            case UNLOGGED_BATCH:
                if (cl == ConsistencyLevel.ONE)
                    sleep("Cassandra write timeout", nbRetry);
                // Retry with the highest consistency level the acknowledged replicas allow
                return maxLikelyToWorkCL(receivedAcks);

            // Batch log writes always wait, whatever the consistency level.
            case BATCH_LOG:
                sleep("Cassandra write timeout", nbRetry);
                return RetryDecision.retry(cl);
        }

        // Any other write type is rethrown.
        return RetryDecision.rethrow();
    }

    @Override
    public RetryDecision onUnavailable(Statement stmt, ConsistencyLevel cl, int requiredReplica, int aliveReplica, int nbRetry) {
        if (nbRetry == retryCount) {
            return RetryDecision.rethrow();
        }

        // Waits only at ONE, as for reads.
        if (cl == ConsistencyLevel.ONE)
            sleep("Cassandra hosts unavailable", nbRetry);

        // Retry query with smaller consistency level (instead of failing) if possible
        return maxLikelyToWorkCL(aliveReplica);
    }
}
