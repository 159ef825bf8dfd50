/*
 * Helps thread pools surface task failures: afterExecute, called from an executor's afterExecute
 * hook, recovers an exception from a finished Future, unwraps it, rethrows Errors and passes
 * ordinary exceptions to a handler. ExecutionExceptionHandler is the usual handler; it drops
 * cancellation and interruption and forwards the rest to a subclass hook.
 */
package com.vmware.loginsight.commons;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/*
 * Helpful utilities for working with Java executors.
 *
 */
public class ExecutorUtils {

    /**
     Task execution exception handler interface.

     It is similar to the ThreadPoolExecutor.afterExecute(Runnable, Throawble) method.
    */
    public interface IExecutionExceptionHandler {
        void handle(Runnable r, Exception e);
    }

    /**
     * Skeleton implementation of the task execution exception handler interface.
     *
     * Filters out the CancellationException and InterruptedException task exceptions.
     * All other exceptions are propagated to the handleTaskException(Runnable, Exception) abstract method,
     * which the implementer should implement himself.
     */
    public static abstract class ExecutionExceptionHandler implements IExecutionExceptionHandler {

        @Override
        public void handle(Runnable r, Exception e) {
            if (e instanceof CancellationException || e instanceof InterruptedException) {
                // Likely the task is finished because of cancellation or because shutdown now has been invoked. Do nothing.
            } else {
                handleTaskException(r, e);
            }
        }

        /**
         * Receives every exception except CancellationException and InterruptedException, together
         * with the task that raised it.
         */
        protected abstract void handleTaskException(Runnable r, Exception e);


    }

    /**
     * Pluggable implementation of the thread pool executor method.
     *
     * The method unwraps an ExecutionException wrapper of the task exception.
     *
     * The method should be called from the afterExecute method of the Thread pool executor or its subclasses.
     * If the thrown exception is an instance of the Error then it is thrown to the executing thread.
     * For an Exception instance the exception is given to the given ExecutionExceptionHandler
     * @param r
     * @param throwable
     */
    public static void afterExecute(Runnable r, Throwable throwable, ExecutionExceptionHandler executionExceptionHandler) {
        // Tasks submitted as Futures keep their exception inside the Future, so the hook's
        // throwable is null; calling get on a done Future is how the exception is recovered. The
        // isDone check keeps get from blocking on an unfinished task.
        if ((throwable == null) && (r instanceof Future<?>)) {
            try {
                Future<?> future = (Future<?>) r;
                if (future.isDone()) {
                    future.get();
                }
            } catch (Exception e) {
                // Whatever get throws, whether ExecutionException, CancellationException or
                // InterruptedException, is captured here and handled by the steps below.
                throwable = e;
            }
        }

        // Unwraps one level so the handler sees the task's own exception; a null cause leaves
        // nothing to report.
        if (throwable instanceof ExecutionException) {
            throwable = throwable.getCause();
        }

        // Errors are rethrown on the executing thread rather than handed to the handler; a
        // Throwable that is neither Error nor Exception is dropped silently.
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }

        if (throwable instanceof Exception) {
            executionExceptionHandler.handle(r, (Exception) throwable);
        }
    }

}
