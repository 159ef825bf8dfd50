/*
 * Keeps the smallest numeric select value for each combination of group-by values, with one tree
 * level per path.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.List;

import org.apache.lucene.facet.taxonomy.CategoryPath;

public class MultiDimMinFacetRequest extends AggregationFacetRequest {

    public MultiDimMinFacetRequest(List<CategoryPath> groupByPaths, CategoryPath selectPath, int numResults) {
        super(groupByPaths, selectPath, numResults, Aggregation.MIN);
    }
}
