package com.vmware.loginsight.commons.executor;

import com.vmware.loginsight.lib.CustomLogger;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Runs a callable repeatedly by scheduling a one-shot task that reschedules itself after each run.
 * The next run therefore starts period after the previous run ends. Errors and exceptions listed
 * as critical end the chain; other exceptions are logged and the task continues.
 */
public class SafeScheduledExecutor {
	private static final Logger logger = CustomLogger.getLogger(SafeScheduledExecutor.class);
	private ScheduledThreadPoolExecutor taskExecutor;
	private Set<Class<? extends Exception>> critical;

	public SafeScheduledExecutor(ScheduledThreadPoolExecutor taskExecutor, Set<Class<? extends Exception>> critical) {
		this.taskExecutor = taskExecutor;
		this.critical = critical;
	}

	public <V> void schedulePeriodicTask(final Callable<V> callable, final long initDelay, final long period, final TimeUnit unit) {
		scheduleInvocation(callable, initDelay, period, unit, true);
	}

	private <V> void scheduleInvocation(final Callable<V> callable, final long initDelay, final long period, final TimeUnit unit, final boolean firstTask) {
		if (taskExecutor.isShutdown() || taskExecutor.isTerminated() || taskExecutor.isTerminating()) {
			// nothing to schedule once the executor is shutting down
			return;
		}
		Callable<V> wrapCallable = new Callable<V>() {
			@Override
			public V call() throws Exception {
				V ret = null;
				try {
					ret = callable.call();
				} catch (Error e) {
					throw e;
				} catch (Exception e) {
					// Rethrow exceptions configured as critical, log the others
					if (critical != null) {
						for (Class<? extends Throwable> exceptionClass : critical) {
							// isAssignableFrom also matches subclasses of a critical exception
							// type.
							if (exceptionClass.isAssignableFrom(e.getClass())) {
								throw e;
							}
						}
					}
					logger.error("Error while running " + taskExecutor + " periodic task " + callable, e);
				}

				/* Schedule next call regardless of ret value, unless a critical exception was thrown */
				scheduleInvocation(callable, initDelay, period, unit, false);
				return ret;
			}

			/* Override toString to appear as the wrapped task */
			@Override
			public String toString() {
				return callable.toString();
			}
		};
		try {
			if (firstTask) {
				taskExecutor.schedule(wrapCallable, initDelay, unit);
			} else {
				// Later runs wait period, not initDelay. The returned future is not kept, so an
				// exception thrown by the wrapper only ends the chain.
				taskExecutor.schedule(wrapCallable, period, unit);
			}
		} catch (RejectedExecutionException e) {
			// When a task executor is shutdown, it throws RejectedExecutionException and hence ignore
			// it.
			if (!taskExecutor.isShutdown() && !taskExecutor.isTerminated() && !taskExecutor.isTerminating()) {
				logger.error("Failed to schedule the next run of periodic task " + callable, e);
				throw e;
			}
		}
	}
}
