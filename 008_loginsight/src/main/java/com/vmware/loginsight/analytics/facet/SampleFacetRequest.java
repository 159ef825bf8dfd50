/*
 * Aggregation request that applies SAMPLE to one group-by path, wrapped in a one-element list for
 * the superclass.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.Collections;

import org.apache.lucene.facet.taxonomy.CategoryPath;

public class SampleFacetRequest extends AggregationFacetRequest {

    public SampleFacetRequest(CategoryPath groupByPath, CategoryPath selectPath, int numResults) {
        super(Collections.singletonList(groupByPath), selectPath, numResults, Aggregation.SAMPLE);
    }
}
