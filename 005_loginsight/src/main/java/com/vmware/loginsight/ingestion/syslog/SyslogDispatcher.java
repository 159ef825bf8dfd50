/*
 * Hands syslog messages from server threads to the importer through a queue bounded by estimated
 * memory size. enqueue either waits for room or rejects at once, as shouldBlock decides. One
 * processing thread, started by start(), builds batches of at most 1000 messages that all share
 * one format flag, waiting up to batchMaxWaitTime for more, and passes each batch with a parser
 * name and fallback timestamp to the importer. A failed batch stays in the instance fields and is
 * retried unchanged, with an optional backoff. stop() sets the shutdown flag, interrupts the
 * thread and joins it.
 */
package com.vmware.loginsight.ingestion.syslog;

import com.vmware.loginsight.commons.collections.CapacityBoundedBlockingQueue;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.ingestion.importer.ILogMessagesImporter;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.ingestion.stats.SyslogStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

/**
 * Stores pending syslog messages coming from different clients and dispatches
 * them to be imported.
 *
 */
public class SyslogDispatcher implements ISyslogConsumer {
   private static final Logger logger = CustomLogger.getLogger(SyslogDispatcher.class);
   private static final long WARNING_SUPPRESSION_INTERVAL = TimeUnit.MINUTES.toMillis(1);
   /**
    * Parser names sent with each batch: this one when the batch's messages are not RFC 5424.
    */
   private static final String RFC3641_PARSER_NAME = "syslog-live";
   private static final String RFC5424_PARSER_NAME = "syslog-rfc5424-live";
   
   private final Meter dispatchSuccessRate = LogInsightMetrics.getInstance().createMeter(SyslogStats.class, "syslog-dispatch-success-rate", "rate", TimeUnit.SECONDS);
   private final Meter dispatchMsgSuccessRate = LogInsightMetrics.getInstance().createMeter(SyslogStats.class, "syslog-dispatch-success-message-rate", "rate", TimeUnit.SECONDS);
   private final Meter dispatchFailRate = LogInsightMetrics.getInstance().createMeter(SyslogStats.class, "syslog-dispatch-failure-rate", "rate", TimeUnit.SECONDS);
   private final Meter dispatchMsgFailRate = LogInsightMetrics.getInstance().createMeter(SyslogStats.class, "syslog-dispatch-failure-message-rate", "rate", TimeUnit.SECONDS);
   private final long batchMaxWaitTime;
   private final long failedDispatchBackoffTime;
   
   /**
    * Import failures are logged through a suppressor built with a one-minute interval.
    */
   private final LogWarningSuppressor dispatchFailureLogger = new LogWarningSuppressor(logger, WARNING_SUPPRESSION_INTERVAL);

   /**
    * Upper bound on messages per batch.
    */
   private static final int MAX_MESSAGE_LIST_SIZE = 1000;

   /**
    * Capacity is counted in the sizes returned by the sizeOf override in the constructor, not in
    * messages.
    */
   private final CapacityBoundedBlockingQueue<SyslogMessage> pendingMessagesQueue;
   private final boolean shouldBlock;
   private final ILogMessagesImporter importer;
   private final AtomicBoolean shuttingDown;

   private Thread processThread;
   /**
    * Touched only by the processing thread; non-null means a batch is built and not yet imported,
    * and getNextBatchForDispatch returns it again for a retry.
    */
   private List<UnparsedMessage> messagesToDispatch;
   private String parserNameForDispatch;
   private long fallbackTimestampForDispatch;

   public SyslogDispatcher(final int queueCapacity, boolean shouldBlock, ILogMessagesImporter importer, long batchMaxWaitTime, long failedDispatchBackoffTime) {
      CapacityBoundedBlockingQueue<SyslogMessage> pendingQueue = new CapacityBoundedBlockingQueue<SyslogMessage>(queueCapacity) {
         @Override
         protected int sizeOf(SyslogMessage e) {
            // Estimate for a 100-char text with 3 fields: 8 + (100 * 2 + 48) + 3 * 32 = 352.
            int size = 8; // reference to SyslogMessage from the queue
            size += (e.message.getText().length() * 2 + 48); // estimated text size plus per-message overhead
            size += (e.message.getFieldsSize() * 32);
            return size;
         }
      };
      this.pendingMessagesQueue = pendingQueue;
      this.shouldBlock = shouldBlock;
      this.importer = importer;
      this.shuttingDown = new AtomicBoolean(false);
      this.batchMaxWaitTime = batchMaxWaitTime;
      this.failedDispatchBackoffTime = failedDispatchBackoffTime;
      
      LogInsightMetrics.getInstance().createGauge(SyslogStats.class, "pending-queue-size", new Gauge<Integer>() {
         @Override
         public Integer value() {
            return pendingQueue.size();
         }
      });
      // Reports used over total capacity, for example "352/20971520" after one such message in a
      // 20 MiB queue.
      LogInsightMetrics.getInstance().createGauge(SyslogStats.class, "pending-queue-capacity", new Gauge<String>() {
         @Override
         public String value() {
            int total = pendingQueue.totalCapacity();
            int avail = pendingQueue.availableCapacity();
            return String.format("%d/%d", total - avail, total);
         }
      });
   }

   /**
    * Starts the operation of the dispatcher. The dispatcher will not do
    * anything until it is started.
    */
   public void start() {
      // A second call is a no-op, so at most one processing thread exists.
      if (processThread != null) {
         return;
      }
      processThread = new Thread("syslog-message-processing-thread") {
         @Override
         public void run() {
            while (!shuttingDown.get()) {
               // A failed batch is kept and retried on the next pass, after the optional backoff.
               // An interrupt is expected from stop() and is logged only otherwise; the loop
               // then goes on until the shutdown flag is set.
               if (!dispatch()) {
                  try {
                     if (failedDispatchBackoffTime > 0) {
                        sleep(failedDispatchBackoffTime);
                     }
                  } catch (InterruptedException e) {
                     if (!shuttingDown.get()) {
                        logger.error("Importer thread got interrupted");
                     }
                  }
               }
            }
         }
      };
      processThread.start();
   }
   
   /**
    * Returns false without calling the importer when interrupted while waiting for messages. On
    * import failure the batch state is kept, so the next call sends the same messages with the
    * same parser name and fallback timestamp.
    */
   protected boolean dispatch() {
      boolean success = false;
      try {
         getNextBatchForDispatch();
      } catch (InterruptedException e) {
         // An interrupt is expected during shutdown and is logged only otherwise.
         if (!shuttingDown.get()) {
            logger.error("Importer thread got interrupted");
         }
         return false;
      }

      try {
         success = importer.importMessages(messagesToDispatch, parserNameForDispatch, fallbackTimestampForDispatch);
         if (!success) {
            dispatchFailureLogger.warn("SyslogDispatcher failed to import " + messagesToDispatch.size() + " messages");
         }
      } catch (IOException e) {
         // An IOException is treated like a false return: the batch is kept for retry.
         dispatchFailureLogger.warn("SyslogDispatcher failed to import " + messagesToDispatch.size() + " messages, reason: " + e, e);
      }

      if (success) {
         dispatchSuccessRate.mark();
         dispatchMsgSuccessRate.mark(messagesToDispatch.size());
         // Clearing only on success makes the next getNextBatchForDispatch build a new batch.
         clearDispatchState();
      } else {
         dispatchFailRate.mark();
         dispatchMsgFailRate.mark(messagesToDispatch.size());
      }
      return success;
   }
   
   /**
    * Stops the operation of the dispatcher.
    *
    */
   public void stop() {
      // Sets the shutdown flag; the loop checks it only between dispatch attempts, so the
      // interrupt ends a wait for messages that would never come.
      if (shuttingDown.getAndSet(true)) {
         return;
      }
      // join waits for any import in progress to finish; an interrupt during the wait is ignored.
      if (processThread != null) {
         processThread.interrupt();
         try {
            processThread.join();
         } catch (InterruptedException e) {
         }
      }
   }

   /**
    * Called by clients to enqueue a new message for dispatching, possibly blocking the caller if the underlying
    * queue is full and dispatching was configured to block.
    */
   @Override
   public boolean enqueue(SyslogMessage message) {
      // put waits for room when the queue is full; offer returns false at once, which
      // SyslogEventHandler counts as a dropped message.
      if (shouldBlock) {
         try {
            pendingMessagesQueue.put(message);
            return true;
         } catch (InterruptedException e) {
            logger.error("Syslog thread got interrupted, unable to enqueue message");
            return false;
         }
      } else {
         return pendingMessagesQueue.offer(message);
      }
   }

   /**
    * Blocks in take() until at least one message exists, then drains queued messages whose rfc5424
    * flag matches the first one. The first mismatch ends the batch and stays queued, so batches
    * never mix formats: with A and B (RFC 5424) ahead of C (not), the batch is [A, B] and C starts
    * the next one.
    */
   private void getNextBatchForDispatch() throws InterruptedException {
      if (messagesToDispatch != null) {
         return;
      }

      messagesToDispatch = new ArrayList<UnparsedMessage>(MAX_MESSAGE_LIST_SIZE);
      SyslogMessage msg = pendingMessagesQueue.take();
      boolean is5424 = msg.rfc5424;
      messagesToDispatch.add(msg.message);

      boolean mismatchEvent = false;
      long start = System.currentTimeMillis();
      long remain = batchMaxWaitTime;
      while (true) {
         while (messagesToDispatch.size() < MAX_MESSAGE_LIST_SIZE && (msg = pendingMessagesQueue.peek()) != null) {
            if (is5424 == msg.rfc5424) {
               // peek then poll is only safe for the single consumer thread, since nothing else
               // removes messages.
               msg = pendingMessagesQueue.poll();
               messagesToDispatch.add(msg.message);
            } else {
               mismatchEvent = true;
               break;
            }
         }
         if (mismatchEvent || messagesToDispatch.size() == MAX_MESSAGE_LIST_SIZE) {
            break;
         } else if (batchMaxWaitTime > 0) {
            remain -= (System.currentTimeMillis() - start);
            if (remain <= 0) {
               break;
            }
            // Messages that arrive while sleeping are drained by the next pass of the loop.
            Thread.sleep(remain);
         }
         // With no wait time configured, only one drain pass is made.
         if (batchMaxWaitTime <= 0 || messagesToDispatch.size() >= MAX_MESSAGE_LIST_SIZE) {
            break;
         }
      }
      
      parserNameForDispatch = is5424 ? RFC5424_PARSER_NAME : RFC3641_PARSER_NAME;
      // Taken when the batch is closed and kept across retries until clearDispatchState.
      fallbackTimestampForDispatch = System.currentTimeMillis();
   }

   private void clearDispatchState() {
      messagesToDispatch = null;
      parserNameForDispatch = null;
      // -1 marks that no batch is pending.
      fallbackTimestampForDispatch = -1;
   }
}
