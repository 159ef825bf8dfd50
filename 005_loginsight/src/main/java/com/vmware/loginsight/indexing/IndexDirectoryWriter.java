/*
 * Opens an IndexWriter on a bucket's main directory and a taxonomy writer on its field directory,
 * and keeps the bucket's time range and message count in memory. updateCommitDataInMemory widens
 * that state once per message. commit() commits the taxonomy and then stores the state as user
 * data in the main index commit. close() passes the last committed metadata to the bucket metadata
 * writer before closing both writers. rollback() discards uncommitted work and marks the writer
 * closed, so a later close() skips that step.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.TimeRange;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.facet.index.FacetFields;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.facet.taxonomy.directory.DirectoryTaxonomyWriter;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;

public class IndexDirectoryWriter {
    public final IndexWriter indexWriter;
    public final TaxonomyWriterWrapper taxoWriter;
    public final IndexDirectory dir;
    public final BucketId bucketId;
    
    private volatile boolean closed;
    
    private final IBucketCommitMetadataWriter bucketIndex;
    
    /*
     * The bucket's time range and message count, kept up to date in memory.
     */
    private final TimeRange currentTimeRange;
    private int messageCount;

    /**
     * Keeps the IndexWriter that DirectoryTaxonomyWriter opens internally, so openReader can build
     * a near-real-time reader that also sees uncommitted categories; w stays null until the
     * superclass calls openIndexWriter.
     */
    public static class TaxonomyWriterWrapper extends DirectoryTaxonomyWriter {
        private IndexWriter w;

        TaxonomyWriterWrapper(Directory directory, IndexWriterConfig.OpenMode openMode) throws IOException {
            super(directory, openMode);
        }
        
        @Override
        protected IndexWriter openIndexWriter(Directory directory, IndexWriterConfig config)
                throws IOException {
            w = super.openIndexWriter(directory, config);
            return w;
        }
        
        protected IndexReader openReader() throws IOException {
            ensureOpen();
            // The true argument applies pending deletes to the returned reader.
            return DirectoryReader.open(w, true);
        }
    }
    
    private final Object inMemoryUpdateMutex = new Object();

    /**
     * Throws IOException when the store has no directory for the bucket. indexWriter is opened
     * before the taxonomy writer, so the catch below rolls back both, which closes them, before it
     * rethrows.
     */
    IndexDirectoryWriter(IndexStore indexStore, BucketId bucketId, IBucketCommitMetadataWriter bucketIndex) throws IOException {
        this.bucketId = bucketId;
        dir = indexStore.getIndex(bucketId);
        if (dir == null) {
            throw new IOException("Bucket's index directory not found at index store" + bucketId.toString());
        }
        indexWriter = Indexer.newIndexWriter(dir.getMainIndexDirectory());
        TaxonomyWriterWrapper tw = null;
        try {
            tw = new TaxonomyWriterWrapper(dir.getFieldIndexDirectory(), IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            taxoWriter = tw;
            // The range and count start from the last commit's user data, so a reopened bucket
            // continues from its committed values.
            CommitMetaData cmd = CommitMetaData.loadFrom(indexWriter);
            currentTimeRange = cmd.timeRange;
            messageCount = cmd.messageCount;
            closed = false;

            // A taxonomy with 60 or fewer categories is treated as not yet prepopulated;
            // prepopulation adds more than 1000 categories (the millisecond values alone), so
            // later opens skip it.
            if (taxoWriter.getSize() <= 60) {
                prepopulateTimestampFacetFields();
            }
        } catch (IOException e) {
            // Rollback errors are swallowed so that the original exception is the one rethrown.
            try {
                if (tw != null) {
                    tw.rollback();
                }
            } catch (IOException ignored) {
            }
            try {
                indexWriter.rollback();
            } catch (IOException ignored) {
            }
            throw e;
        }
        
        // May be null; close() then skips the metadata update.
        this.bucketIndex = bucketIndex;
    }

    /**
     * Commit changes to both taxoWriter (aka the field Index) and indexWriter
     * (aka the main index).
     * 
     * @throws IOException
     */
    void commit() throws IOException {
        // The taxonomy commits before the main index, so every category ordinal that committed
        // documents refer to is already durable.
        taxoWriter.commit();

        Map<String, String> commitMetaData;
        // Copying under the mutex takes a snapshot that is consistent with concurrent
        // updateCommitDataInMemory calls, so range and count match each other in the commit data.
        synchronized (inMemoryUpdateMutex) {
            commitMetaData = CommitMetaData.toCommitUserData(currentTimeRange, messageCount);
        }
        indexWriter.setCommitData(commitMetaData);
        indexWriter.commit();
    }

    /**
     * Rollback uncommitted changes to both indexes. To ensure that no further
     * changes can be committed, we also mark this wrapper as being closed.
     * 
     * @throws IOException
     */
    void rollback() throws IOException {
        // Marked closed before rolling back, so close() afterwards does not report metadata for
        // discarded changes.
        closed = true;
        taxoWriter.rollback();
        indexWriter.rollback();
    }

    public void close() throws IOException {
        if(!closed) {
            // The metadata comes from the main writer's last commit, so changes that were not
            // committed before close() are not reported to the bucket index.
            CommitMetaData cmd = CommitMetaData.loadFrom(indexWriter); 
            if (this.bucketIndex != null && cmd.isNonEmpty()) {
                this.bucketIndex.setBucketCommitMetadata(this.bucketId, cmd);
                this.bucketIndex.commit();
            }
        }
        // set closed to true BEFORE closing the writers.
        closed = true;
        taxoWriter.close();
        indexWriter.close();
    }
    
    public boolean closed() {
        return closed;
    }
    
    public TimeRange getCurrentTimeRange() {
        return currentTimeRange;
    }
    
    public synchronized IndexReader openTaxonomyIndexReader() throws IOException {
        return taxoWriter.openReader();
    }

    public BucketId getBucketId() {
        return bucketId;
    }
    
    /**
     * Example: with range 1000..2000, timestamp 2500 moves To to 2500 and leaves From, while 500
     * would move From instead. The count rises by one in every case, including timestamps already
     * inside the range.
     */
    void updateCommitDataInMemory(long timestamp)  {
        synchronized (inMemoryUpdateMutex) {
            // Widen the time range in either direction to include the timestamp.
            if (timestamp > currentTimeRange.getTo()) {
                currentTimeRange.setTo(timestamp);
            }
            if (timestamp < currentTimeRange.getFrom()) {
                currentTimeRange.setFrom(timestamp);
            }
            messageCount++;
        }
    }

    /**
     * Sums the file lengths of the main and field directories, subject to the same skipping as
     * indexSizeFromDisk.
     */
    long totalIndexSize() throws IOException {
        long total = 0;
        total += indexSizeFromDisk(dir.getMainIndexDirectory());
        total += indexSizeFromDisk(dir.getFieldIndexDirectory());
        return total;
    }

    /**
     * Adds one document carrying all millisecond, second, minute and hour facet values,
     * and the day values from ten years back to two years ahead.
     */
    private void prepopulateTimestampFacetFields() throws IOException {
        Document doc = new Document();
        List<CategoryPath> categories = new ArrayList<CategoryPath>();
        for (int v = 0; v < 1000; v++) {
            categories.add(new CategoryPath(Fields.timestampMilliFieldName(), String.valueOf(v)));
        }
        for (int v = 0; v < 60; v++) {
            categories.add(new CategoryPath(Fields.timestampSecondFieldName(), String.valueOf(v)));
            categories.add(new CategoryPath(Fields.timestampMinuteFieldName(), String.valueOf(v)));
        }
        for (int v = 0; v < 24; v++) {
            categories.add(new CategoryPath(Fields.timestampHourFieldName(), String.valueOf(v)));
        }
        long currentTime = System.currentTimeMillis();
        // 86400000 ms is one day, so currentDay counts whole days since the epoch. The loop runs
        // from 3650 days back to 729 days ahead, which gives 4380 day values.
        long currentDay = currentTime / 86400000L;

        for (long day = (currentDay - 365 * 10); day < (currentDay + 365 * 2); day++) {
            categories.add(new CategoryPath(Fields.timestampDayFieldName(), String.valueOf(day)));
        }

        // addFields registers each category with the taxonomy writer and attaches them to doc.
        FacetFields catBuilder = new FacetFields(taxoWriter, new LeanFacetIndexingParams());
        catBuilder.addFields(doc, categories);

        // Both writers commit here, taxonomy first, so the prepopulated document persists even if
        // no other commit follows.
        indexWriter.addDocument(doc);
        taxoWriter.commit();
        indexWriter.commit();
    }

    /**
     * Get the total, an underestimate of the total size, of the index files in the 
     * given directory.
     * 
     * @param dir
     * @return the total size of the files, in bytes
     * @throws IOException
     */
    private static long indexSizeFromDisk(Directory dir) throws IOException {
        String[] files = dir.listAll();
        // A null listing counts as size 0.
        if (files == null) {
            return 0;
        } else {
            long total = 0;
            for (String sub : files) {
                try {
                    // Files deleted between listAll and fileLength are skipped, which is why the
                    // total can fall short.
                    total += dir.fileLength(sub);
                } catch (FileNotFoundException e) {
                    // Racing with deletions...
                }
            }
            return total;
        }
    }
}
