package com.vmware.loginsight.analytics;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.github.benmanes.caffeine.cache.RemovalListener;
import com.github.benmanes.caffeine.cache.Weigher;
import com.vmware.loginsight.indexing.Fields;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Meter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.StackObjectPool;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.DocsEnum;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.SegmentReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.FieldCache;
import org.apache.lucene.store.AlreadyClosedException;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;

/**
 * All instances share one pool and one static cache of per-reader timestamp tables. Constructing
 * an instance rebuilds that static cache.
 */
public class TimestampFieldCache {

	private static final Logger logger = CustomLogger.getLogger(TimestampFieldCache.class);

	private static final boolean TRACE_ENABLED = false;

	// name of field containing the interned text for the timestamp
	private static final String TIMESTAMP_FIELD_NAME = Fields.timestampTextFieldName();

	// special handling of timestamps in a LRU flavored lucene cache
	// metrics describing pooling and the cache operation

	@SuppressWarnings("deprecation")
	private static final Meter makeRateMeter(String label) {
		return LogInsightMetrics.getInstance()
				.createMeter(TimestampFieldCache.class, label, "rate", TimeUnit.SECONDS);
	};

	private static final Meter timestampPoolBorrow = makeRateMeter("timestamp-pool-borrow");
	private static final Meter timestampPoolReturn = makeRateMeter("timestamp-pool-return");
	private static final Meter timestampPoolSize = makeRateMeter("timestamp-pool-size");
	private static final Meter timestampPoolCreate = makeRateMeter("timestamp-pool-create");
	private static final Meter timestampCacheAdd = makeRateMeter("timestamp-cache-add");
	private static final Meter timestampCacheHits = makeRateMeter("timestamp-cache-hits");
	private static final Meter timestampCacheMisses = makeRateMeter("timestamp-cache-misses");
	private static final Meter timestampLoaded = makeRateMeter("timestamp-cache-load");
	private static final Meter timestampReferenced = makeRateMeter("timestamp-referenced");
	private static final Meter timestampReleased = makeRateMeter("timestamp-released");
	private static final Meter timestampCacheEvict = makeRateMeter("timestamp-cache-evict");
	private static final Meter timestampExpand = makeRateMeter("timestamp-expand");
	private static final Meter timestampAllocDelta = makeRateMeter("timestamp-alloc-delta");
	private static final Meter timestampAllocTimestamp = makeRateMeter("timestamp-alloc-timestamp");
	private static final Meter timestampReserved = makeRateMeter("timestamp-reserve");
	private static final Meter timestampCacheSize = makeRateMeter("timestamp-cache-entries");

	// key used to access acache of packed timestamp entries

	public static final class CacheKey {
		private final IndexReader reader;
		public CacheKey(IndexReader reader) {
			this.reader = reader;
		}

		public int hashCode() {
			return reader.getCoreCacheKey().hashCode();
		}

		public boolean equals(Object o) {
			if (o instanceof CacheKey) {
				return reader.getCoreCacheKey().equals(((CacheKey)o).reader.getCoreCacheKey());
			} else {
				return false;
			}
		}
	}

	// packed timestamp entry
	// this implements a reference counting scheme used to trigger return to pool when not in use
	// and prevent return to pool while in use

	public static final class CacheEntry extends PackedTimestamps {
		// starts at 0, incremented when borrowed and when put in cache, returned to pool when it reaches 0
		protected AtomicInteger refCount = new AtomicInteger(0);
		protected boolean inPool = true;
		protected boolean inCache = false;

		public void assertNotInPool() {
			if (inPool) {
				throw new IllegalArgumentException("Access of pooled instance while still in pool " + this.toString());			
			}
		}

		public void assertNotInCache() {
			if (inCache) {
				throw new IllegalArgumentException("Modify of cached instance while still in cache " + this.toString());			
			}
		}

		/**
		 * Writes are refused once the entry is cached, so holders of a shared entry never see it
		 * change.
		 */
		@Override
		public void set(int documentId, long value) {
			assertNotInPool();
			assertNotInCache();
			super.set(documentId, value);
		}

		@Override
		public long get(int documentId) {
			assertNotInPool();
			return super.get(documentId);
		}
	
		@Override		
		public void allocate(int documents) {
			timestampReserved.mark(documents);
			assertNotInPool();
			assertNotInCache();
			super.allocate(documents);
		}

		@Override
		protected int[] allocIntArray(int size) {
			timestampAllocDelta.mark(size);
			return super.allocIntArray(size);
		}

		@Override
		protected long[] allocLongArray(int size) {
			timestampAllocTimestamp.mark(size);
			return super.allocLongArray(size);
		}

		@Override
		protected long[] convertToTimestampMode() {
			timestampExpand.mark();
			return super.convertToTimestampMode();
		}

		@Override
		public String toString() {
			return super.toString() + ", in pool = " + (inPool ? "yes" : "no") + ", in cache = " + (inCache ? "yes" : "no");
		}
	}

	// object factory for packed timestamp pool
	public final static class packedTimestampsFactory implements PoolableObjectFactory {
		// create a pool object
		@Override
		public Object makeObject() throws Exception {
			timestampPoolSize.mark();
			timestampPoolCreate.mark();
			return new CacheEntry();
		}

		@Override
		public void destroyObject(Object obj) throws Exception {
			// Marking -1 lets the size meter's count net creations against destructions.
			timestampPoolSize.mark(-1L);
		}

		@Override
		public boolean validateObject(Object obj) {
			return obj instanceof CacheEntry;
		}

		@Override
		public void activateObject(Object obj) throws Exception {
			return;
		}

		@Override
		public void passivateObject(Object obj) throws Exception {
			return;
		}
	}

	// packed timestamps pool
	protected final static StackObjectPool packedTimestampsPool = new StackObjectPool(new packedTimestampsFactory());

	// cache of packed timestamps
	// we use a caffeine cache specifying a maximum weight as the total number of bytes. this
	// will limit the size of the cache to approximately the number of bytes allowed here. 

	private static Cache<CacheKey, CacheEntry> packedTimestampsCache = null;

	// guards taking a reference from the cache against the cache dropping its own reference
	private static final Object cacheLock = new Object();


	// listeners called on segment close. used to clear packed timestamp cache entries for
	// readers

	private static final SegmentReader.CoreClosedListener purgeSegment = new SegmentReader.CoreClosedListener() {
		@Override
		public void onClose(SegmentReader reader) {
			if (packedTimestampsCache != null) {
				packedTimestampsCache.invalidate(new CacheKey(reader));
			}
		}
	};

	// flush cache on close entries associated with the given reader. we only want to register
	// the callback for on-disk indexes. in memory indexes do not have segments so we must 
	// use the index reader final close method. 

	private static final IndexReader.ReaderClosedListener purgeIndex = new IndexReader.ReaderClosedListener () {
		@Override
		public void onClose(IndexReader reader) {
			if (packedTimestampsCache != null) {
				packedTimestampsCache.invalidate(new CacheKey(reader));
			}
		}
	};
	
	/**
	 * Constructor
	 * @param totalBytes     The maximum number of bytes of memory to allocate for the cache.
	 */
	public TimestampFieldCache(long totalBytes) {
		buildCache(totalBytes);
	}
	
	/**
	 * Each entry weighs its getEstimatedSize, so eviction keeps the summed estimates near
	 * totalBytes, and each estimate must fit in an int. Every removal, whether evicted,
	 * invalidated or replaced, goes through onCacheRemove to drop the cache's reference.
	 */
	protected static void buildCache(long totalBytes) {
		packedTimestampsCache =	Caffeine.newBuilder()
				.maximumWeight(totalBytes)
				.weigher(new Weigher<Object, CacheEntry>() {
					@Override
					public int weigh(Object key, CacheEntry value) {
						return value.getEstimatedSize();
					}
				})
				.removalListener(new RemovalListener<CacheKey, CacheEntry>(){
					@Override
					public void onRemoval(CacheKey key, CacheEntry value, RemovalCause cause) {
						onCacheRemove(key, value);
					}
				})
				.build();	
	}

	// return total number of hits	
	public long hits() {
		return timestampCacheHits.count();
	}

	// return total number of misses
	public long misses() {
		return timestampCacheMisses.count();
	}

	// debug trace of a cache entry
	private static void trace(String operation, CacheEntry entry) {
		if (TRACE_ENABLED) {
			logger.info(String.format("%s %s", operation, entry.toString()));
		}
	}

	// debug trace of a pool entry
	private static void trace(String operation, String message) {
		logger.trace(String.format("%s pool active = %d pool idle = %d cached entry = %d %s",
				operation,
				packedTimestampsPool.getNumActive(),
				packedTimestampsPool.getNumIdle(),
				packedTimestampsCache.estimatedSize(),
				message
				));
	}

	// get a timestamp 
	public long get(CacheKey key, int documentId) throws Exception {
		CacheEntry entry = get(key);
		try {
			return entry.get(documentId);
		} finally {
			returnToPool(entry);
		}
	}

	// get a packed timestamps entry
	public CacheEntry get(CacheKey key) throws Exception {
		// get the current segment entry if present in the cache. on a segment
		// cache miss load it for the segment. 
		CacheEntry entry = getFromCache(key);
		if (entry == null) {
			entry = loadTimestampsFromReader(key.reader);
			putToCache(entry, key);		
		}

		return entry;
	}

	// return cache entry back to pool
	public static void returnToPool(CacheEntry entry) {
		if (entry == null) {
			throw new IllegalArgumentException("entry to return to pool is null");
		}
		// Above 0, another holder remains. At 0, this was the last reference and the entry is
		// pooled. Below 0, there were more releases than acquisitions.
		int refs = entry.refCount.decrementAndGet();
		trace("cache release " + refs, entry);
		timestampReleased.mark();
		// the assumption is that return to pool was called only once.  there is no 
		// check to prevent multiple calls. 
		if (refs > 0) {
			return;
		} else if (refs < 0) {
			throw new IllegalArgumentException("entry reference counter below 0 " + entry);
		}
		if (entry == null) {
			throw new IllegalArgumentException("entry to return to pool is null");
		}
		entry.assertNotInPool();
		try {
			timestampPoolReturn.mark();
			trace("pool return", entry);
			// The flag is set before handing the entry back, so a later get or set through a stale
			// reference fails the pool assertion.
			entry.inPool = true;
			packedTimestampsPool.returnObject((Object)entry);
		} catch (Exception ex) {
			// A failed return is logged, not thrown, and the entry stays flagged as pooled.
			logger.error("exeption returning entry to pool", ex);
		}
	}

	// get an entry from the pool
	public static CacheEntry borrowFromPool() throws Exception {
		CacheEntry entry = (CacheEntry)packedTimestampsPool.borrowObject();
		if (!entry.inPool) {
			throw new IllegalArgumentException("entry borrowed was not in pool");
		}
		// A pooled entry must hold no references, so the first borrower gets exactly 1.
		if (entry.refCount.incrementAndGet() != 1) {
			throw new IllegalArgumentException("unexpected ref count in entry from pool " + entry);
		}
		entry.inPool = false;
		timestampPoolBorrow.mark();
		timestampReferenced.mark();
		trace("entry pool borrow", entry);
		return entry;
	}

	// get cache entry for reader. return null on miss
	private static CacheEntry getFromCache(CacheKey key) throws IOException {
		if (packedTimestampsCache == null) {
			throw new IOException("cache not initialized");
		}
		CacheEntry entry;
		synchronized (cacheLock) {
			entry = packedTimestampsCache.getIfPresent(key);
			if (entry != null) {
				entry.assertNotInPool();
				if (!entry.inCache) {
					throw new IOException("entry from cache is not in cache " + entry);
				}
				// increment by 1 because we always have 1 reference, from cache
				if (entry.refCount.incrementAndGet() < 2) {
					throw new IOException("entry from cache missing reference count " + entry);
				}
				trace("cache hit  ", entry);
				timestampCacheHits.mark();
				timestampReferenced.mark();
			} else {
				timestampCacheMisses.mark();
			}
		}
		return entry;
	}

	// put a segment entry to the cache for lifetime of segment 
	private static void putToCache(CacheEntry entry, CacheKey key) throws IOException {
		if (packedTimestampsCache == null) {
			throw new IOException("cache not initialized");
		}
		if (entry == null) {
			throw new IllegalArgumentException("entry to cache is null");
		}
		entry.assertNotInPool();
		if (entry.inCache) {
			throw new IOException("entry is already in cache  " + entry);
		}
		// increment by 1 to handle cache as a reference
		if (entry.refCount.incrementAndGet() != 2) {
			throw new IOException("entry put to cache has unexpected reference count " + entry.refCount.get() + " " + entry);
		}
		entry.inCache = true;
		packedTimestampsCache.put(key, entry);
		timestampCacheAdd.mark();
		timestampReferenced.mark();
		timestampCacheSize.mark(1L);
		// Segment readers are purged when their core closes, other readers when the reader itself
		// closes. Either way, invalidate leads to onCacheRemove.
		if (key.reader instanceof SegmentReader) {
			((SegmentReader) key.reader).addCoreClosedListener(purgeSegment);
		} else {
			key.reader.addReaderClosedListener(purgeIndex);
		}
		trace("entry cache put  ", entry);
	}

	// callback when cache removes or evicts an entry
	private static void onCacheRemove(CacheKey key, CacheEntry entry) {
		try {
			synchronized (cacheLock) {
				returnToPoolFromCache(entry);
			}
			if (key.reader instanceof SegmentReader) {
				((SegmentReader) key.reader).removeCoreClosedListener(purgeSegment);
			} else {
				key.reader.removeReaderClosedListener(purgeIndex);
			}
		}
		catch (AlreadyClosedException ex) {
			// filter (and drop) the AlreadyClosedException rethrown after a purgeSegment drops the cache entry
		}
		catch (Exception ex) {
			logger.error("error on cache handler returning entry to pool", ex);
		}		
	}

	// return an entry from cache to pool. caller handles active usage references
	private static void returnToPoolFromCache(CacheEntry entry) {
		if (entry == null) {
			throw new IllegalArgumentException("entry to return is null");
		}
		if (!entry.inCache) {
			throw new IllegalArgumentException("entry is not in cache  " + entry);
		}
		trace("cache evict", entry);
		// inCache is cleared before releasing so the entry can be reallocated once it reaches the
		// pool. Active users keep it out of the pool until they release.
		entry.inCache = false;
		timestampCacheEvict.mark();
		timestampCacheSize.mark(-1L);
		// only decrement count, there may be active users
		returnToPool(entry);
	}

	//
	//  Return a PackedTimestamps field populated with the timestamps of 
	//  documents of a reader
	//
	private CacheEntry loadTimestampsFromReader(IndexReader reader) throws Exception {
		// pre allocate the number of entries in the packed timestamps table based on the size of the 
		// reader. a new packed timestamps instance starts as a 0 length delta. the handling here is amortized
		// by the fact that it use style seen in lucene code for FieldCacheImpl
		// which presizes a buffer.  
		CacheEntry entry = borrowFromPool();
		try {
			entry.allocate(reader.maxDoc());
			// the timestamps are in the interned timestamps field for all readers
			for (AtomicReaderContext c : reader.leaves()) {
				AtomicReader r = c.reader();
				// over the index fields get the timestamps field. if not present then
				// just move to the next index.  
				Terms terms = r.fields().terms(TIMESTAMP_FIELD_NAME);
				if (terms == null) {
					continue;
				}
				// a document can contribute to one or more terms in a field
				// implementation is modeled after similar logic in lucene FieldCacheImpl
				DocsEnum docs  = null; 
				Bits liveDocs = r.getLiveDocs();
				// liveDocs excludes deleted documents, and one DocsEnum is reused across terms
				// instead of allocating one per term.
				TermsEnum te = terms.iterator(null);
				BytesRef term;
				while ((term = te.next()) != null) {
					// get unsigned timestamp value for this term. multiple documents
					// can have this value.
					long unsignedTimestamp = FieldCache.DEFAULT_LONG_PARSER.parseLong(term);
					// set the timestamp for each document containing this term
					docs = te.docs(liveDocs, docs, DocsEnum.FLAG_NONE);
					int docID;
					while ((docID = docs.nextDoc()) != DocIdSetIterator.NO_MORE_DOCS) {
						entry.set(c.docBase + docID, unsignedTimestamp);
						timestampLoaded.mark();
					}
				}
			}
		} catch (Throwable ioe) {
			returnToPool(entry);
			throw ioe;
		}
		return entry;
	}
}
