/*
 * Adds up the squares of the numeric select values for each combination of group-by values,
 * skipping values that are not numbers.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.List;

import org.apache.lucene.facet.taxonomy.CategoryPath;

public class MultiDimSqSumFacetRequest extends AggregationFacetRequest {

    public MultiDimSqSumFacetRequest(List<CategoryPath> groupByPaths, CategoryPath selectPath, int numResults) {
        super(groupByPaths, selectPath, numResults, Aggregation.SQ_SUM);
    }
}
