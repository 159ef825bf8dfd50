/*
 * Lazily opens and caches, for one index directory, a Lucene reader, a searcher over it, a
 * taxonomy reader on the field directory, and the commit metadata that supplies the generation and
 * time range. Each getter reads a volatile field without locking first, then rechecks and loads it
 * under the instance lock. Lifetime is reference counted from 1. The decRef that reaches zero
 * closes the readers and clears the cached objects; a getter called afterwards opens them again.
 * invalidate reloads only the commit metadata.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.indexing.CommitMetaData;
import com.vmware.loginsight.indexing.IndexDirectory;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyReader;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class IndexDirectorySearcher {
    private volatile IndexSearcher searcher;
    private volatile TaxonomyReader taxo;
    private volatile IndexReader ir;
    private volatile CommitMetaData cmd;
    /**
     * Long.MIN_VALUE means "not loaded yet"; getGenver loads the commit metadata while the field
     * holds it.
     */
    private volatile long genver = Long.MIN_VALUE;
    private volatile TimeRange timeRange;
    private IndexDirectory indexDir;

    /**
     * Starts at 1 for the creator's reference; each incRef needs a matching decRef.
     */
    private final AtomicInteger refCount = new AtomicInteger(1);

    public IndexDirectorySearcher(IndexDirectory dir) {
        this.indexDir = dir;
    }

    /**
     * Builds from an already open searcher and taxonomy, so the reader, generation and time range
     * are set without any loading. cmd stays null until getCmd runs, which then reloads from the
     * reader and overwrites genver and timeRange.
     */
    public IndexDirectorySearcher(IndexDirectory indexDir, IndexSearcher indexSearcher,
            TaxonomyReader taxo, long genver, TimeRange timeRange) {
        this.indexDir = indexDir;
        this.searcher = indexSearcher;
        this.ir = indexSearcher.getIndexReader();
        this.genver = genver;
        this.taxo = taxo;
        this.timeRange = timeRange;
    }

    public int incRef() {
        return refCount.incrementAndGet();
    }

    public int decRef() throws IOException {
        int c;
        // synchronized to prevent simultaneous decRef which may cause premature close()
        synchronized(this) {
            c = refCount.decrementAndGet();
            // Only the step to exactly zero closes. Later decRef calls take the count below zero
            // and return it without closing again.
            if (c == 0) {
                close();
            }
        }
        return c;
    }

    public int getRefCount() {
        return refCount.get();
    }

    /**
     * Closes the reader, then the taxonomy even if the reader failed. It clears every cached field
     * before rethrowing the last IOException caught.
     */
    public void close() throws IOException {
        synchronized (this) {
            IOException ex = null;
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    ex = e;
                }
                ir = null;
            }
            if (taxo != null) {
                try {
                    taxo.close();
                } catch (IOException e) {
                    ex = e;
                }
                taxo = null;
            }
            searcher = null;
            cmd = null;
            if (ex != null)
                throw ex;
        }
    }

    public IndexReader getReader() throws IOException {
        IndexReader localIr = ir;
        if (localIr != null)
            return localIr;
        synchronized (this) {
            localIr = ir;
            if (localIr == null) {
                // Opens from the main index directory; the searcher and the commit metadata are
                // both built from this one reader.
                ir = localIr = DirectoryReader.open(indexDir.getMainIndexDirectory());
            }
        }
        return localIr;
    }

    public IndexSearcher getSearcher() throws IOException {
        IndexSearcher localSearcher = searcher;
        if (localSearcher != null)
            return localSearcher;
        synchronized (this) {
            localSearcher = searcher;
            if (localSearcher == null) {
                // The searcher wraps the shared reader, which is why close drops it along with the
                // reader.
                searcher = localSearcher = new ReversedIndexSearcher(getReader());
            }
        }
        return localSearcher;
    }

    public CommitMetaData getCmd() {
        CommitMetaData localCmd = cmd;
        if (localCmd != null)
            return localCmd;
        synchronized (this) {
            localCmd = cmd;
            if (localCmd == null) {
                try {
                    // Reads the metadata from the reader. If that fails, the initial metadata is
                    // used instead, so getCmd never throws, and genver and timeRange take the
                    // values of whichever metadata was chosen.
                    cmd = localCmd = CommitMetaData.loadFrom(getReader());
                } catch (IOException e) {
                    cmd = localCmd = CommitMetaData.initialCommitMetaData();
                }
                genver = cmd.generation;
                timeRange = cmd.timeRange;
            }
        }
        return localCmd;
    }

    public TaxonomyReader getTaxo() throws IOException {
        TaxonomyReader localTaxo = taxo;
        if (localTaxo != null)
            return localTaxo;
        synchronized (this) {
            localTaxo = taxo;
            if (localTaxo == null) {
                try {
                    taxo = localTaxo = new DirectoryTaxonomyReader(indexDir.getFieldIndexDirectory());
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        return localTaxo;
    }

    /**
     * Returns without locking once any value other than Long.MIN_VALUE is set, including a genver
     * passed to the second constructor.
     */
    public long getGenver() {
        long localGenver = genver;
        if (localGenver != Long.MIN_VALUE)
            return localGenver;
        synchronized (this) {
            if (genver == Long.MIN_VALUE) {
                getCmd(); // it will compute genver
            }
        }
        return genver;
    }

    /**
     * Returns without locking once a time range is cached; otherwise loads the commit metadata,
     * which sets it.
     */
    public TimeRange getTimeRange() throws IOException {
        TimeRange localTimeRange = timeRange;
        if (localTimeRange != null)
            return localTimeRange;
        synchronized (this) {
            if (timeRange == null)
                getCmd(); // will set timeRange
        }
        return timeRange;
    }

    public BucketId getBucketId() {
        return this.indexDir.getBucketId();
    }

    public IndexDirectory getDirectory() {
        return indexDir;
    }

    /**
     * Clears only the cached metadata and reloads it through getReader, so the generation and time
     * range are recomputed while the reader, searcher and taxonomy stay cached.
     */
    public void invalidate() {
        synchronized (this) {
            cmd = null;
            getCmd(); // reload, will set genver and timeRange
        }
    }
}
