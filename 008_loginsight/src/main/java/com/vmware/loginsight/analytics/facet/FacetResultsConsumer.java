package com.vmware.loginsight.analytics.facet;

import org.apache.lucene.facet.search.results.FacetResultNode;

/**
 * Receives the root result node of each facet request, with the request's index.
 */
public interface FacetResultsConsumer {

    void consume(int selectIndex, FacetResultNode facetResultNode);
}
