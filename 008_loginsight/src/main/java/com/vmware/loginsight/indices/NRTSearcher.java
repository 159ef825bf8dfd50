/*
 * Holds an index reader, its searcher and a taxonomy reader for one near-real-time view; close()
 * releases both readers, skipping null ones and logging I/O failures instead of throwing.
 */
package com.vmware.loginsight.indices;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

public class NRTSearcher {
    private static final Logger logger = CustomLogger.getLogger(NRTSearcher.class);
    IndexReader ir;
    IndexSearcher is;
    TaxonomyReader taxo;

    void close() {
        if (ir != null) {
            try {
                ir.close();
            } catch (IOException e) {
                logger.error("Failed to close index reader", e);
            }
        }
        // Still reached when closing the index reader fails, since each failure is caught
        // separately.
        if (taxo != null) {
            try {
                taxo.close();
            } catch (IOException e) {
                logger.error("Failed to close taxonomy reader", e);
            }
        }
    }
}
