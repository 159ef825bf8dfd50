/*
 * Counts hits for each combination of values of several group-by paths, with one result tree level
 * per path.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.List;

import org.apache.lucene.facet.taxonomy.CategoryPath;

public class MultiDimCountFacetRequest extends AggregationFacetRequest {

    public MultiDimCountFacetRequest(List<CategoryPath> groupByPaths, CategoryPath selectPath, int numResults) {
        super(groupByPaths, selectPath, numResults, Aggregation.COUNT);
    }
}
