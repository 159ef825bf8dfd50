/*
 * A MultiSelectFacetsCollector with no behaviour of its own. The constructor hands the requests,
 * indexing params, index and taxonomy readers and request token unchanged to the superclass, which
 * may throw IOException.
 */
package com.vmware.loginsight.analytics.facet;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.facet.index.params.FacetIndexingParams;
import org.apache.lucene.facet.search.params.FacetRequest;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;
import org.apache.lucene.index.IndexReader;

/**
 * Collects facet requests grouped by one group-by dimension.
 */
public class SingleDimFacetsCollector extends MultiSelectFacetsCollector {

    public SingleDimFacetsCollector(List<FacetRequest> requests, FacetIndexingParams params, IndexReader reader,
            TaxonomyReader taxo, String requestToken) throws IOException {
        super(requests, params, reader, taxo, requestToken);
    }
}
