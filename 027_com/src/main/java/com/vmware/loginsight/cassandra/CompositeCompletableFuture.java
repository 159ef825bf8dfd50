/*
 * A future over a CompositeAsyncResultSet that producers fill with add and finish with done or
 * setException. A one-shot latch, not the inherited CompletableFuture completion, decides when get
 * returns. Once the latch is released, get returns the composite result set or throws the recorded
 * exception.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.oss.driver.api.core.cql.AsyncResultSet;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class CompositeCompletableFuture extends CompletableFuture<AsyncResultSet> {

	public static class CompositeCompletableFutureException extends RuntimeException {

		private final AsyncResultSet partialResultSet;

		public CompositeCompletableFutureException(CompositeCompletableFuture compositeResultSetFuture, Exception cause) {
			super(cause);
			this.partialResultSet = compositeResultSetFuture.getResultSet();
		}
	}

	private final CountDownLatch done = new CountDownLatch(1);

	private final CompositeAsyncResultSet compositeResultSet = new CompositeAsyncResultSet();

	private RuntimeException exception = null;

	/**
	 * Records the failure and releases waiters, so get throws it instead of returning rows.
	 */
	public void setException(RuntimeException exception) {
		this.exception = exception;
		done();
	}

	public void add(AsyncResultSet asyncResultSet) {
		compositeResultSet.add(asyncResultSet);
	}

	public void done() {
		done.countDown();
	}

	protected AsyncResultSet getResultSet() {
		return compositeResultSet;
	}

	protected AsyncResultSet checkAndGetResultSet() {
		if (exception == null) {
			return getResultSet();
		} else {
			throw exception;
		}
	}

	@Override
	public AsyncResultSet get() throws InterruptedException, ExecutionException {
		try {
			done.await();
		} catch (InterruptedException e) {
			// An interrupt while waiting is stored as a CompositeCompletableFutureException, so
			// this get and later get calls throw it.
			setException(new CompositeCompletableFutureException(this, e));
		}
		return checkAndGetResultSet();
	}

	@Override
	public AsyncResultSet get(long timeout, TimeUnit unit) {
		try {
			if (!done.await(timeout, unit)) {
				throw new CompositeCompletableFutureException(this, new TimeoutException());
			}
		} catch (InterruptedException e) {
			setException(new CompositeCompletableFutureException(this, e));
		}
		return checkAndGetResultSet();
	}

	@Override
	public boolean isDone() {
		// Reflects only the latch, not whether the inherited CompletableFuture was completed.
		return done.getCount() == 0;
	}
}
