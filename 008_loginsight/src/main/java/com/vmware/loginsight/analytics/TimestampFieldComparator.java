/*
 * Orders search hits by document timestamp, newest first, reading each document's value from a
 * TimestampFieldCache shared by all instances. The static cache must be set by initFieldCache or
 * resetFieldCache before any lookup. For each segment, setNextReader releases the entry held for
 * the previous segment and builds a new key. The first value lookup then borrows that segment's
 * entry, which is held until the next segment or finish returns it.
 */
package com.vmware.loginsight.analytics;

import java.io.IOException;

import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.FieldComparator;

public class TimestampFieldComparator extends FieldComparator<Long> {

	// shared context containing an instance of timestamp field cache
	protected static TimestampFieldCache fieldCache = null;

	private final long[] values;
	private IndexReader currentReader; // current reader
	private TimestampFieldCache.CacheKey currentTimestampCacheKey;
	private TimestampFieldCache.CacheEntry currentTimestampCacheEntry = null;
	private long bottom; // Value of bottom of queue
	protected final static long DEFAULT_FIELD_CACHE_SIZE = 64 * 1024 * 1024;

	public TimestampFieldComparator(int numHits) {
		values = new long[numHits];
	}

	public static void initFieldCache(long totalBytes) {
		fieldCache = new TimestampFieldCache(totalBytes);
	}

	@Override
	public int compare(int slot1, int slot2) {
		final long v1 = values[slot1];
		final long v2 = values[slot2];
		// Larger timestamps sort first: values 200 and 100 give -1, so slot1 comes before slot2.
		return (v1 > v2 ? -1 : ( (v1 < v2 ? 1 : 0)));
	}

	@Override
	public void setBottom(final int bottom) {
		this.bottom = values[bottom];
	}

	@Override
	public int compareBottom(int doc) throws IOException {
		final long v2 = getCurrentSegmentValue(doc);
		return (bottom > v2 ? -1 : ( (bottom < v2 ? 1 : 0)));
	}

	@Override
	public void copy(int slot, int doc) throws IOException {
		values[slot] = getCurrentSegmentValue(doc);
	}

	@Override
	public FieldComparator<Long> setNextReader(AtomicReaderContext context) throws IOException {
		// Drops this comparator's reference on the previous segment's entry so the cache or pool
		// can reclaim it.
		releaseCurrentCacheEntry();
		currentReader = context.reader();
		currentTimestampCacheKey = new TimestampFieldCache.CacheKey(currentReader);
		return this;
	}

	@Override
	public Long value(int slot) {
		return Long.valueOf(values[slot]);
	}

	@Override
	public int compareDocToValue(int doc, Long valueObj) throws IOException {

		final long v1 = valueObj.longValue();
		final long v2 = valueForDoc(doc);

		// Same descending sense as compare: a document newer than the given value returns -1.
		if (v2 > v1) {
			return -1;
		} else if (v2 < v1) {
			return 1;
		} else {
			return 0;
		}
	}

	public long valueForDoc(int doc) throws IOException {
		return getCurrentSegmentValue(doc);
	}

	public void finish() {
		releaseCurrentCacheEntry();
	}

	private void releaseCurrentCacheEntry() {
		if (currentTimestampCacheEntry != null) {
			TimestampFieldCache.returnToPool(currentTimestampCacheEntry);
			currentTimestampCacheEntry = null;
		}
	}

	protected long getCurrentSegmentValue(int doc) throws IOException {
		try {
			// cache the current segment field values
			if (currentTimestampCacheEntry == null) {
				// Each fetch adds one reference to the entry, and only releaseCurrentCacheEntry
				// gives it back.
				currentTimestampCacheEntry = fieldCache.get(currentTimestampCacheKey);
			}
			return currentTimestampCacheEntry.get(doc);
		} catch (Exception ex) {
			// limit the checked exceptions thrown to IOException
			if (ex.getCause() instanceof IOException) {
				// Checked failures are reduced to IOException: an IOException cause is rethrown
				// unwrapped, and anything else is wrapped, using its cause when it has one.
				throw (IOException) ex.getCause();
			} else if (ex instanceof IOException) {
				throw (IOException) ex;
			} else {
				// wrap anything else, timeout/cancel/etc
				throw new IOException(ex.getCause() != null ? ex.getCause() : ex);
			}
		}
	}

	public static void resetFieldCache() {
		fieldCache = new TimestampFieldCache(DEFAULT_FIELD_CACHE_SIZE);
	}
}
