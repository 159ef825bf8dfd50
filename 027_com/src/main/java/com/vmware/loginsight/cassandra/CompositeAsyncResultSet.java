/*
 * Presents several driver async result sets as one, yielding each set's rows in the order the sets
 * were added and following every set through its later pages. The first call to remaining,
 * currentPage, hasMorePages, getColumnDefinitions or getExecutionInfo freezes the list and builds a
 * single row iterator; any add after that throws. All rows are exposed as one page, so
 * hasMorePages only reports whether rows are left and fetchNextPage is unsupported.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.oss.driver.api.core.cql.AsyncResultSet;
import com.datastax.oss.driver.api.core.cql.ColumnDefinitions;
import com.datastax.oss.driver.api.core.cql.ExecutionInfo;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.internal.core.util.CountingIterator;
import com.datastax.oss.driver.internal.core.util.concurrent.BlockingOperation;
import com.datastax.oss.driver.internal.core.util.concurrent.CompletableFutures;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletionStage;

public class CompositeAsyncResultSet implements AsyncResultSet {

	private List<AsyncResultSet> resultSets;
	private CountingIteratorExtended iterator = null;
	private final Iterable<Row> currentPage;
	private boolean done;

	/**
	 * Row iterator that also reports the execution info and column definitions of the set it is
	 * reading, so the composite can delegate to it.
	 */
	public abstract class CountingIteratorExtended extends CountingIterator<Row> {

		public CountingIteratorExtended(int remaining) {
			super(remaining);
		}

		public abstract ExecutionInfo getExecutionInfo();

		public abstract ColumnDefinitions getColumnDefinitions();

	};

	private class RowIterator extends CountingIteratorExtended {

		public AsyncResultSet currentResultSet;

		private Iterator<Row> currentRows;

		private int pageIndex;

		public RowIterator(List<AsyncResultSet> resultSets) {
			// The starting count sums each set's rows in its current page only; rows of pages
			// fetched later are not included.
			super(0);
			int remaining = 0;
			for (AsyncResultSet resultSet : resultSets) {
				remaining += resultSet.remaining();
			}
			this.remaining = remaining;

			pageIndex = 0;
			currentResultSet = resultSets.get(pageIndex);
			currentRows = currentResultSet.currentPage().iterator();
		}

		@Override
		protected Row computeNext() {
			maybeMoveToNextPage();
			return currentRows.hasNext() ? currentRows.next() : endOfData();
		}

		private void maybeMoveToNextPage() {
			// When the current page is used up, moves first to the next page of the same set,
			// fetched synchronously, and otherwise to the next set, stopping at the last one.
			while (!currentRows.hasNext()) {
				if (currentResultSet.hasMorePages()) {
					BlockingOperation.checkNotDriverThread();
					currentResultSet =
							CompletableFutures.getUninterruptibly(currentResultSet.fetchNextPage());
					currentRows = currentResultSet.currentPage().iterator();
				} else if (pageIndex == resultSets.size() - 1) {
					return;
				} else {
					pageIndex += 1;
					currentResultSet = resultSets.get(pageIndex);
					currentRows = currentResultSet.currentPage().iterator();
				}
			}
		}

		@Override
		public ExecutionInfo getExecutionInfo() {
			return currentResultSet.getExecutionInfo();
		}

		@Override
		public ColumnDefinitions getColumnDefinitions() {
			return currentResultSet.getColumnDefinitions();
		}
	}

	public class Empty extends CountingIteratorExtended {

		public Empty(int remaining) {
			super(remaining);
			endOfData();
		}

		@Override
		public ExecutionInfo getExecutionInfo() {
			return null;
		}

		@Override
		public ColumnDefinitions getColumnDefinitions() {
			return null;
		}

		@Override
		protected Row computeNext() {
			return null;
		}
	}

	public CompositeAsyncResultSet() {
		this.resultSets = new LinkedList<>();
		done = false;
		// Every currentPage call returns this one iterable over the shared row iterator, so rows
		// read through it are gone for all readers.
		this.currentPage = () -> iterator;
	}

	public void add(AsyncResultSet item) {
		if (done) {
			throw new UnsupportedOperationException("ResultSet is done.");
		}
		resultSets.add(item);
	}

	@Override
	public ColumnDefinitions getColumnDefinitions() {
		done();
		return iterator.getColumnDefinitions();
	}

	@Override
	public ExecutionInfo getExecutionInfo() {
		done();
		return iterator.getExecutionInfo();
	}

	@Override
	public int remaining() {
		done();
		return iterator.remaining();
	}

	@Override
	public Iterable<Row> currentPage() {
		done();
		return currentPage;
	}

	@Override
	public boolean hasMorePages() {
		done();
		return iterator.hasNext();
	}

	@Override
	public CompletionStage<AsyncResultSet> fetchNextPage() throws IllegalStateException {
		throw new UnsupportedOperationException();
	}

	/**
	 * True only if every added set was applied; with no sets it is true.
	 */
	@Override
	public boolean wasApplied() {
		for (AsyncResultSet resultSet : resultSets) {
			if (!resultSet.wasApplied()) {
				return false;
			}
		}
		return true;
	}

	private void done() {
		if (!done) {
			done = true;
			// With no added sets, the iterator is already exhausted.
			iterator = resultSets == null || resultSets.size() == 0 ? new Empty(0) : new RowIterator(resultSets);
		}
	}

	/**
	 * Takes the first row of each added set and sums its first column as a long, skipping sets
	 * with no row; first rows holding 3 and 5 give 8.
	 */
	public long count() {
		long count = 0;
		for (AsyncResultSet rs: resultSets) {
			Row r = rs.one();
			if (r != null) {
				count += r.getLong(0);
			}
		}
		return count;

	}

	protected int getResultSetCount() {
		return resultSets.size();
	}
}
