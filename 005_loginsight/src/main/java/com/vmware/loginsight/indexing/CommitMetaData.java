package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.TimeRangeHelper;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexCommit;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexableField;

/**
 * Commit meta data (time range, message count and generation) of an index.
 * <p>
 * This class provides utilities for loading and saving the commit meta data
 * using lucene's 'commit user data' as well as stored fields on documents.
 */
public class CommitMetaData {
    
    /* Logger. */
    private static final Logger logger = CustomLogger.getLogger(CommitMetaData.class);
    
    /**
     * Constant for the generation.  This value is not written to the
     * commit user data.
     */
    private static final String GENERATION_KEY = "gen";

    /* Keys for the user data. */
    protected static final String TIMERANGE_FROM_KEY = "trf";
    /**
     * These keys name entries in both the commit user data and the stored document fields.
     * Renaming them stops loadFrom from finding data written under the old keys.
     */
    protected static final String TIMERANGE_TO_KEY = "trt";
    protected static final String MESSAGE_COUNT_KEY = "mc";
    
    /**
     * Time range associated with the data in the indexes.
     */
    public final TimeRange timeRange;
    
    /**
     * Message count in the indexes.
     */
    public final int messageCount;
    
    /**
     * Generation of the commit point.  Not saved to the commit user data
     * itself, but is a useful statistic when loading from a commit point.
     */
    public final long generation;
    
    /**
     * Create a new commit meta data object.
     * 
     * @param timeRange bucket time range.
     * @param messageCount number of messages.
     * @param generation generation number.
     */
    private CommitMetaData(TimeRange timeRange, int messageCount, long generation) {
        this.timeRange = timeRange;
        this.messageCount = messageCount;
        this.generation = generation;
    }
    
    /**
     * Convert a time range and message count to commit user data key/value pairs.
     */
    protected static Map<String, String> toCommitUserData(TimeRange tr, int msgCount) {
        // The generation is left out here because it comes from the commit point when loading.
        final Map<String, String> r = new TinyMap<String, String>();
        
        // Add the entries.
        r.put(TIMERANGE_FROM_KEY, Long.toString(tr.getFrom()));
        r.put(TIMERANGE_TO_KEY, Long.toString(tr.getTo()));
        r.put(MESSAGE_COUNT_KEY, Integer.toString(msgCount));
        return r;
    }
    
    /**
     * Populate a new commit meta data from the key value pairs in the map.
     * 
     * @param data key/value pairs read from the userdata on the commit point.
     * @param generation the generation of the commit point.
     * @return commit meta data populated from th key/value pairs.
     */
    private static CommitMetaData loadFrom(Map<String, String> data, long generation) {
        /* Fields populated from the map. */
        TimeRange tr = null;
        // A missing or unparseable message count stays 0. Only a bad time range also resets the
        // generation.
        int msgCount = 0;

        // Read the time range.
        if (data.containsKey(TIMERANGE_FROM_KEY) &&
            data.containsKey(TIMERANGE_TO_KEY)) {
            // Parse errors are logged at debug and swallowed, which leaves tr null so the fallback
            // below applies.
            try {
                tr = new TimeRange(
                    Long.parseLong(data.get(TIMERANGE_FROM_KEY)),
                    Long.parseLong(data.get(TIMERANGE_TO_KEY)));
            }
            catch (NumberFormatException e) {
                logger.debug("Invalid time range", e);
            }
        }
        
        // Read the message count.
        if (data.containsKey(MESSAGE_COUNT_KEY)) {
            try {
                msgCount = Integer.parseInt(data.get(MESSAGE_COUNT_KEY));
            }
            catch (NumberFormatException e) {
                logger.debug("Invalid message count", e);
            }
        }
        
        /* If the time range is missing or invalid, use the invalid time
         * range and an undefined generation. */
        if (null == tr) {
            tr = invalidTimeRange();
            // The message count read above is kept, so the result can pair a non-zero count with
            // the invalid range and generation -1. isNonEmpty still reports it as empty.
            generation = -1;
        }
        
        // Finally, return the commit meta data.
        return new CommitMetaData(tr, msgCount, generation);
    }
    
    /**
     * Load the commit meta data from an existing IndexReader. <br>
     * <br>
     * NOTE: the reader object has to be a DirectoryReader, otherwise the cast
     * throws a ClassCastException.
     * 
     * @param reader index reader open on the index directory.
     * @return commit meta data from the reader's commit.
     */
    public static CommitMetaData loadFrom(IndexReader reader) {
      
        Map<String, String> data = null;
        try {
            final IndexCommit commit = ((DirectoryReader) reader).getIndexCommit();

            // Read the data back in from the map.
            data = commit.getUserData();
            // A commit without user data gives the initial metadata rather than null.
            if (data != null) {
                return loadFrom(data, commit.getGeneration());
            }
        } catch (IOException e) {
            // Fall through to the default case.
        }
        return initialCommitMetaData();
    }
    
    /**
     * Load the commit meta data from an existing IndexWriter.
     * 
     * @param writer index writer open in the index directory.
     * @return commit meta data from the last commit.
     */
    public static CommitMetaData loadFrom(IndexWriter writer) {
        IndexReader ir = null;
        
        try {
            // Open a reader.
            ir = DirectoryReader.open(writer, false);
            return loadFrom(ir);
        } catch (IOException e) {
            // Failed to load the commit data, return a default.
            return initialCommitMetaData();
        }
        finally {
            // Clean up the reader.
            if (ir != null) {
                // Close errors are ignored so they cannot replace the value already being
                // returned.
                try {
                    ir.close();
                }
                catch (IOException e) {
                    // Silent.
                }
            }            
        }        
    }
  
    /**
     * Load the commit meta data from an existing index directory (not a file-store but a
     * lucene index directory).
     * 
     * @param dir index directory instance.
     * @return commit meta data from the first listed commit that carries user data.
     */
    public static CommitMetaData loadFrom(IndexDirectory dir) {
        // Find the first commit with user data.
        try {
            // Commits are visited in the order listCommits returns them, which Lucene sorts by
            // generation, oldest first. The first one with non-null user data wins even if its map
            // lacks the keys. A directory with no commit throws, and the default below is used.
            for (IndexCommit commit : DirectoryReader.listCommits(dir.mainIndex)) {
                // Read the data back in from the map.
                final Map<String, String> data = commit.getUserData();
                if (data != null) {
                    return loadFrom(data, commit.getGeneration());
                }
            }
        }
        catch (IOException e) {
            // Fall through to the default case.
        }

        // Failed to load the commit data, return a default.
        return initialCommitMetaData();
    }
    
    /**
     * Initial commit meta data.  The initial default is
     * no message range, zero message count, 'undefined' generation.
     * 
     * @return initial commit meta data.
     */
    public static CommitMetaData initialCommitMetaData() {
        // A generation of -1 marks it as undefined, and isNonEmpty tests for exactly that value.
        return new CommitMetaData(invalidTimeRange(), 0, -1);
    }
    
    /**
     * Invalid (uninitialized) time range, used in place of null for default
     * bucket time range.
     * 
     * @return the invalid time range.
     */
    public static TimeRange invalidTimeRange() {
        return TimeRangeHelper.invalidTimeRange();
    }
    
    /**
     * Write out the contents of this commit meta data to
     * the document.  The caller is expected to allocate
     * the document.
     * 
     * @param doc document to serialize the bucket metadata to.
     */
    public void writeTo(Document doc) {
        // All values are stored so they can be read back by loadFrom(Document).
        doc.add(new StringField(GENERATION_KEY, Long.toString(generation), Field.Store.YES));
        // Stored as decimal strings so loadFrom(Document) can parse them back with Long.parseLong
        // and Integer.parseInt.
        doc.add(new StringField(TIMERANGE_FROM_KEY, Long.toString(timeRange.getFrom()), Field.Store.YES));
        doc.add(new StringField(TIMERANGE_TO_KEY,  Long.toString(timeRange.getTo()),  Field.Store.YES));
        doc.add(new StringField(MESSAGE_COUNT_KEY,  Integer.toString(messageCount),  Field.Store.YES));
    }
    
    /**
     * Load the metadata from a document.  Returns null if the time range,
     * message count or generation is missing.
     * 
     * @param doc document to load the metadata record from.
     * @return loaded metadata from the document, or null.
     * @throws NumberFormatException if the document contains invalid embedded data.
     */
    public static CommitMetaData loadFrom(Document doc) throws NumberFormatException {
        // The fields to load.
        int msgCount = 0;
        TimeRange tr = null;
        long generation = -1;
      
        // Fields are checked in the order range, count, generation. Any absent or empty one yields
        // null, but a present value that does not parse throws NumberFormatException.
        if (existsField(doc, TIMERANGE_FROM_KEY) && existsField(doc, TIMERANGE_TO_KEY)) {
            tr = new TimeRange(
                Long.parseLong(doc.getField(TIMERANGE_FROM_KEY).stringValue()),
                Long.parseLong(doc.getField(TIMERANGE_TO_KEY).stringValue()));
        }
        else {
            return null;
        }
        
        // Load the message count.  The message count is required.
        if (existsField(doc, MESSAGE_COUNT_KEY)) {
            msgCount = Integer.parseInt(doc.getField(MESSAGE_COUNT_KEY).stringValue());
        }
        else {
            // A document without a message count is
            // at the least, incorrect.
            return null;
        }
 
        // Load the generation.
        if (existsField(doc, GENERATION_KEY)) {
            generation = Long.parseLong(doc.getField(GENERATION_KEY).stringValue());
        }
        else {
            // A document without a generation is
            // at the least, incorrect.
            return null;
        }
        
        return new CommitMetaData(tr, msgCount, generation);
    }

    /**
     * Returns true if the commit meta data contains valid information.
     * @return non-zero length commit meta data.
     */
    public boolean isNonEmpty() {
        // All three must hold. For example, 500 messages with generation -1 still counts as empty.
        return messageCount != 0 &&
               generation != -1 &&
               !timeRange.equals(TimeRangeHelper.invalidTimeRange());
    }
    
    /**
     * Generate a string representation of the commit meta data.
     * 
     * @return informative string about the metadata.
     */
    @Override
    public String toString() {
        return String.format(
            "startTime=%d endTime=%d messages=%d generation=%d",
            timeRange.from, timeRange.to, messageCount, generation);
    }
    
    /**
     * Return true if the field exists in the document.  A field exists when the
     * document contains an instance of the field which contains a non empty value.
     * 
     * @param doc document object
     * @param key key to check in the document
     * @return true if the field exists with a non empty value.
     */
    private static boolean existsField(Document doc, String key) {
        IndexableField f = doc.getField(key);
        if (f == null) {
            return false;
        }
        // A field whose value is empty is treated as missing.
        return StringUtils.notEmpty(f.stringValue());
    }
}
