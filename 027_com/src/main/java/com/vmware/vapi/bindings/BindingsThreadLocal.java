package com.vmware.vapi.bindings;

import com.vmware.vapi.core.ExecutionContext;

/**
 * A thread local wrapper around {@link ExecutionContext}
 */
public final class BindingsThreadLocal {
    /**
     * Holds one context per thread. The setters are package-private, so only this package writes
     * it; getExecutionContext() returns null outside an invocation.
     */
    private static final ThreadLocal<ExecutionContext> executionContextThreadLocal = new ThreadLocal<ExecutionContext>();

    /**
     * Default constructor.
     */
    private BindingsThreadLocal() {}

    /**
     * Returns thread local execution Context.
     *
     * @return the executionContext, Returns <code>null</code> if no
     *         {@link ExecutionContext} is associated with the current thread.
     */
    public static ExecutionContext getExecutionContext() {
        return executionContextThreadLocal.get();
    }

    /**
     * sets the thread local execution Context with the given {@code ExecutionContext}
     *
     * @param ctx Execution context to set
     */
    static void setExecutionContext(ExecutionContext ctx) {
        BindingsThreadLocal.executionContextThreadLocal.set(ctx);
    }

    /**
     * clears the thread local execution Context.
     */
    static void clearExecutionContext() {
        // remove() drops the thread's entry rather than storing null.
        BindingsThreadLocal.executionContextThreadLocal.remove();
    }
}
