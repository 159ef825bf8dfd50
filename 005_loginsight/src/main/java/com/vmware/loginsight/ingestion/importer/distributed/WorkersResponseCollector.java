/*
 * Fans one request out to every worker on a shared executor and gathers the answers through an
 * aggregator. start() must run first: it submits one task per worker and records which future
 * belongs to which worker. collectResults then takes futures in completion order, hands each
 * success to the aggregator and routes each failure to the matching handler. When any worker fails
 * or time runs out, the aggregator's partial-failure response is returned instead of the
 * all-success one.
 */
package com.vmware.loginsight.ingestion.importer.distributed;

import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.transport.TTransportException;

public class WorkersResponseCollector<TClient, TReq, TResult> {
   private static final Logger logger = CustomLogger
         .getLogger(WorkersResponseCollector.class);
   private final ThreadPoolExecutor executor;
   private final Map<String, TClient> workers;
   private final LogWarningSuppressor suppressedWarning =
         new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(5));
   private final AbstractSearchResponseAggregator<TClient, TReq, TResult> aggregator;

   private CompletionService<TResult> completionService;
   private Map<Future<TResult>, String> workerTasks;

   public WorkersResponseCollector(ThreadPoolExecutor executor,
         Map<String, TClient> workers,
         AbstractSearchResponseAggregator<TClient, TReq, TResult> aggregator)
   {
      this.executor = executor;
      this.workers = workers;
      this.aggregator = aggregator;
   }

   /**
    * Calling collectResults before this throws NullPointerException because the completion service
    * and task map are only created here; calling it again replaces both, orphaning earlier
    * futures.
    */
   public void start() {
      completionService = new ExecutorCompletionService<TResult>(executor);
      workerTasks = new TinyMap<>();
      for (final Map.Entry<String, TClient> w : workers.entrySet()) {
         // Checked exceptions from the node call are wrapped so the collector can later tell a
         // TTransportException apart from other failures.
         Future<TResult> f = completionService.submit(new Callable<TResult>() {
            @Override
            public TResult call()
            {
               try {
                  return aggregator.getNodeResponse(w.getKey(), w.getValue());
               }
               catch (Exception e) { throw new WorkerExecutionException(e); }
            }
         });
         workerTasks.put(f, w.getKey());
      }
   }

   public TResult collectResults() {
      // Logs through the suppressor built with a five-minute interval, then waits with no
      // deadline.
      suppressedWarning.warn("In MAX_VALUE result collection");
      return collectResults(Long.MAX_VALUE);
   }

   public TResult collectResults(long timeoutMillis) {
      int succeeded = 0;
      long startTime = System.nanoTime();
      long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
      // One iteration per submitted task; completion order, not map order, decides which worker is
      // handled next.
      for (int i = 0; i < workers.size(); i++) {
         Future<TResult> f = null;
         try {
            // Long.MAX_VALUE milliseconds saturates to Long.MAX_VALUE nanoseconds in toNanos, so
            // the no-argument overload reaches the blocking take().
            if (timeoutNanos == Long.MAX_VALUE) {
               f = completionService.take();
            } else {
               long wait =
                     timeoutNanos - (System.nanoTime() - startTime);
               // The deadline covers all workers together: with a 5000 ms timeout and 3000 ms
               // already spent, the next poll waits at most 2000 ms, and once past the deadline it
               // only checks for an already finished task.
               wait = Math.max(wait, 0);
               f = completionService.poll(wait, TimeUnit.NANOSECONDS);
            }
         } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for a worker to finish.");
            break;
         }
         // A null future means the deadline passed; every worker not yet handled counts as failed
         // below.
         if (f == null) {
            logger.warn("Ran out of time.");
            break;
         }
         String worker = workerTasks.get(f);
         try {
            TResult s = f.get();
            aggregator.aggregateNodeResponse(worker, s);
            succeeded++;
         } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // Errors other than StackOverflowError are rethrown and abort collection; a stack
            // overflow is reported as an ordinary per-worker error so the remaining workers are
            // still gathered.
            if (cause instanceof Error) {
               if (cause instanceof StackOverflowError) {
                  logger.error("Potential problem with regular expression in query.", cause);
                  aggregator.handleUnexpectedError(worker, new Exception(cause));
               } else {
                  throw (Error) cause;
               }
            } else if (cause instanceof WorkerExecutionException &&
                  cause.getCause() instanceof TTransportException) {
               aggregator.handleUnavailableNode(worker,
                     (TTransportException) cause.getCause());
            } else {
               aggregator.handleUnexpectedError(worker, (Exception) cause);
            }
         } catch (InterruptedException e) {
            aggregator.handleUnexpectedError(worker, e); // unexpected as well
            break;
         }
      }
      // For example, 5 workers with 3 successes calls getPartialFailureResponse(2, 5); with no
      // workers the loop never runs and the all-success response is returned.
      if (succeeded < workers.size()) {
         return aggregator.getPartialFailureResponse(
               workers.size() - succeeded, workers.size());
      } else {
         return aggregator.getAllSuccessResponse();
      }
   }
}
