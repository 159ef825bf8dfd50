/*
 * Keeps the largest numeric value under the select path for each value of a single group-by path.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.Collections;

import org.apache.lucene.facet.taxonomy.CategoryPath;

public class MaxFacetRequest extends AggregationFacetRequest {

    public MaxFacetRequest(CategoryPath groupByPath, CategoryPath selectPath, int numResults) {
        super(Collections.singletonList(groupByPath), selectPath, numResults, Aggregation.MAX);
    }
}
