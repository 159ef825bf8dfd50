/*
 * Sends one request to every worker in parallel and folds their answers into a single result.
 * start submits one task per worker to a completion service over the given executor and records
 * which future belongs to which worker name. collectResults then takes futures in the order they
 * finish and hands each response or failure to the aggregator. It ends by asking the aggregator
 * for an all-success or a partial-failure result. start must run first, because the completion
 * service and the future-to-worker map are created there.
 */
package com.vmware.loginsight.analytics.distributed;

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

public class WorkersResponseCollector<TClient, TReq, TResult>
{

    private static final Logger logger = CustomLogger.getLogger(WorkersResponseCollector.class);

    private final ThreadPoolExecutor executor;
    private final Map<String, TClient> workers;

    /**
     * Built with a five-minute window and used only for the warning in the collectResults overload
     * that has no timeout.
     */
    private final LogWarningSuppressor suppressedWarning = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(5));

    private final AbstractSearchResponseAggregator<TClient, TReq, TResult> aggregator;
    private CompletionService<TResult> completionService;
    /**
     * The completion service hands back bare futures, so this map is how a finished future is
     * credited to its worker name.
     */
    private Map<Future<TResult>, String> workerTasks;

    public WorkersResponseCollector(ThreadPoolExecutor executor,
                                    Map<String, TClient> workers,
                                    AbstractSearchResponseAggregator<TClient, TReq, TResult> aggregator)
    {
        this.executor = executor;
        this.workers = workers;
        this.aggregator = aggregator;
    }

    public void start()
    {
        this.completionService = new ExecutorCompletionService<>(executor);
        workerTasks = new TinyMap<>();
        for (final Map.Entry<String, TClient> w : workers.entrySet())
        {
            Future<TResult> f = completionService.submit(new Callable<TResult>()
            {
                @Override
                public TResult call()
                {
                    try
                    {
                        return aggregator.getNodeResponse(w.getKey(), w.getValue());
                    }
                    catch (Exception e)
                    {
                        // Every failure of the node call is wrapped here, which lets
                        // collectResults recognise a worker-call failure and look inside it for a
                        // transport error.
                        throw new WorkerExecutionException(e);
                    }
                }
            });
            workerTasks.put(f, w.getKey());
        }
    }

    public TResult collectResults()
    {
        suppressedWarning.warn("In MAX_VALUE result collection");
        // TimeUnit.toNanos saturates on overflow, so Long.MAX_VALUE milliseconds becomes
        // Long.MAX_VALUE nanoseconds. The overload below therefore takes the blocking take() path
        // with no deadline.
        return collectResults(Long.MAX_VALUE);
    }

    /**
     * Loops once per worker, so each finished future is consumed once. Only aggregated responses
     * raise succeeded, so failed workers and those cut off by a timeout or an interruption all
     * count as failures. Example: with 5 workers and 3 aggregated, the result is
     * getPartialFailureResponse(2, 5).
     */
    public TResult collectResults(long timeoutMillis)
    {
        int succeeded = 0;
        long startTime = System.nanoTime();
        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        for (int i = 0; i < workers.size(); ++ i)
        {
            Future<TResult> f = null;

            try
            {
                if (timeoutNanos == Long.MAX_VALUE)
                {
                    f = completionService.take();
                }
                else
                {
                    // Time is measured from one start point for the whole loop, so the deadline
                    // covers all workers together. Once it has passed, wait is clamped to zero and
                    // poll only returns a future that has already finished, or null.
                    long wait = timeoutNanos - (System.nanoTime() - startTime);
                    wait = Math.max(wait, 0);
                    f = completionService.poll(wait, TimeUnit.NANOSECONDS);
                }

            }
            catch (InterruptedException e)
            {
                logger.warn("Interrupted while waiting for a worker to finish.");
                break;
            }
            if (f == null)
            {
                logger.warn("Ran out of time.");
                break;
            }
            String worker = workerTasks.get(f);
            try
            {
                TResult s = f.get();

                aggregator.aggregateNodeResponse(worker, s);
                ++ succeeded;
            }
            catch (ExecutionException e)
            {
                Throwable cause = e.getCause();
                // An Error other than StackOverflowError is rethrown, leaving the loop and
                // skipping the final response.
                if (cause instanceof Error)
                {
                    // Normally we don't catch Errors, but StackOverflowError could be caused by a match regular expression,
                    // in which case we just assume this node can't finish.
                    if (cause instanceof StackOverflowError)
                    {
                        logger.error("Potential problem with regular expression in query.", cause);
                        aggregator.handleUnexpectedError(worker, new Exception(cause));
                    }
                    else
                    {
                        throw (Error) cause;
                    }
                }
                else
                {
                    // The transport error sits two levels down: ExecutionException wraps
                    // WorkerExecutionException, which wraps the exception from the node call.
                    if (cause instanceof WorkerExecutionException && cause.getCause() instanceof TTransportException)
                    {
                        // Couldn't communicate with the worker node
                        aggregator.handleUnavailableNode(worker, (TTransportException) cause.getCause());
                    }
                    else
                    {
                        aggregator.handleUnexpectedError(worker, (Exception) cause);
                    }
                }
            }
            catch (InterruptedException e)
            {
                aggregator.handleUnexpectedError(worker, e);
                break;
            }
        }

        if (succeeded < workers.size())
        {
            return aggregator.getPartialFailureResponse(workers.size() - succeeded, workers.size());
        }
        return aggregator.getAllSuccessResponse();
    }
}
