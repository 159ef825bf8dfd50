package com.vmware.loginsight.metrics;

import com.vmware.loginsight.commons.StringUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Timer for methods
 */
public class InvocationTimer {

    /**
     * Applies a given logic to a given operation and keeps a metric how fast it
     * takes.
     *
     * @param operation action to perform
     * @param context explanation of the operation for use in metric names and
     *        exception messages
     *
     * @return return value of that operation
     *
     * @throws RuntimeException wrapping the exception thrown by the operation
     */
    public <T> T invokeAndTime(String context, Callable<T> operation) throws RuntimeException {
        return invokeAndTime(context, DEFAULT_EXCEPTION_TRANSFORMER, operation);
    }

    /**
     * Applies a given logic to a given operation and keeps a metric how fast it
     * takes. This method will transform exceptions with a given callable.
     *
     * @param operation action to perform
     * @param context explanation of the operation for use in metric names and
     *        exception messages
     * @param exceptionTransformer callable for transforming exceptions
     *
     * @return return value of that operation
     *
     * @throws E exception produced by the transformer when the operation fails
     */
    public <T, E extends Exception> T invokeAndTime(String context, ExceptionTransformer<E> exceptionTransformer,
            Callable<T> operation) throws E {
        long start = System.currentTimeMillis();
        try {
            return operation.call();
        } catch (Exception e) {
            context = context + " failure";
            throw exceptionTransformer.transform(context, e);
        } finally {
            context = context.replace(' ', '-');
            if (StringUtils.notEmpty(getPrefix())) {
                context = getPrefix() + "-" + context;
            }

            LogInsightMetrics.getInstance().createHistogram(getClass(), context + "-duration")
                    .update(System.currentTimeMillis() - start);
            LogInsightMetrics.getInstance().createMeter(getClass(), context + "-rate", "rate", TimeUnit.MINUTES).mark();
        }
    }

    /**
     * @return optional prefix for metrics
     */
    protected String getPrefix() {
        return "";
    }

    public interface ExceptionTransformer<E extends Exception> {
        /**
         * Transforms exception
         *
         * @param suppliedMessage message provided for this exception as a hint
         *        for transformer
         * @param exceptionRaised exception thrown, can be a runtime exception,
         *        or an invocation target exception
         *
         * @return the transformed exception
         */
        E transform(String suppliedMessage, Exception exceptionRaised);
    }

    private static final ExceptionTransformer<RuntimeException> DEFAULT_EXCEPTION_TRANSFORMER = new ExceptionTransformer<RuntimeException>() {
        @Override
        public RuntimeException transform(String suppliedMessage, Exception exceptionRaised) {
            return new RuntimeException("Exception while " + suppliedMessage, exceptionRaised);
        }
    };
}
