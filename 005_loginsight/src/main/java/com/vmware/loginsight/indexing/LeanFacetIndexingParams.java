package com.vmware.loginsight.indexing;

import org.apache.lucene.facet.index.params.FacetIndexingParams;
import org.apache.lucene.facet.taxonomy.CategoryPath;

/**
 * Facet indexing params that write no drill-down term text.
 * 
 */
public class LeanFacetIndexingParams extends FacetIndexingParams {
    
    private static final long serialVersionUID = 1L;

    /**
     * Writes nothing to buffer and reports a term length of 0.
     */
    public int drillDownTermText(CategoryPath path, char[] buffer) {
        return 0;
    }

}
