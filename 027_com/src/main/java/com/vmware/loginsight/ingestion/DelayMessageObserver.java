/*
 * Observer that sleeps for delay milliseconds on every nthBatch-th batch it sees, slowing
 * processing without touching any message.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class DelayMessageObserver extends AbstractLogMessagesObserver {
    private final int nthBatch;
    private final long delay;
    private final AtomicLong observedBatchCount = new AtomicLong(0);

    public DelayMessageObserver(int nthBatch, long delay) {
        this.nthBatch = nthBatch;
        this.delay = delay;
    }

    @Override
    public void observe(List<LogMessage> logEvents) {
        long batchCount = observedBatchCount.incrementAndGet();
        // With nthBatch 3, batches 3, 6 and 9 sleep. An nthBatch of 0 throws ArithmeticException,
        // and a delay of zero or less turns sleeping off.
        if ((batchCount % nthBatch == 0) && delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again so code further up can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
