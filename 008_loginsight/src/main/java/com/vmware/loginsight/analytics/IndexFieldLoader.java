/*
 * Collects the distinct terms of one field across all segments of an index reader, decodes them as
 * UTF-8, and logs the count and the time taken. An IOException passes through unchanged; any other
 * exception is logged and wrapped in an IOException. The bucket id is used only in log messages.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.AtomicReader;
import org.apache.lucene.index.AtomicReaderContext;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.util.BytesRef;

public class IndexFieldLoader {
    private static final Logger logger = CustomLogger.getLogger(IndexFieldLoader.class);
    public static Set<String> loadTokens(String bucketId,IndexReader reader, String streamFieldName) throws IOException {
        long start = System.currentTimeMillis();
        try {
        	HashSet<String> values = new HashSet<String>();
            for (AtomicReaderContext c : reader.leaves()) {
                AtomicReader r = c.reader();
                Terms terms = r.fields().terms(streamFieldName);
                // A segment with no terms for the field is skipped instead of failing the load.
                if (terms == null) {
                    continue;
                }
                // Passing null asks Lucene for a new enumerator instead of reusing one.
                TermsEnum te = terms.iterator(null);
                BytesRef bytes;
                while ((bytes = te.next()) != null) {
                    // Decoded as UTF-8.
                    String term = bytes.utf8ToString();
                    // The HashSet drops terms repeated across segments: a term found in two
                    // segments counts once in the logged total.
                    values.add(term);
                }
            }
            long end = System.currentTimeMillis();
            logger.info(String.format("Recorded %d terms for field %s for bucket %s in %d ms",values.size(),streamFieldName, bucketId,end - start));
            return values;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Failed to read field values of field: " + streamFieldName + " on bucketId: " + bucketId);
            throw new IOException(e);
        }
    }
}
