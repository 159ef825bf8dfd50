/*
 * Gathers the select path's value ordinals for each combination of group-by values, with one tree
 * level per path.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.List;

import org.apache.lucene.facet.taxonomy.CategoryPath;

public class MultiDimFieldSetFacetRequest extends AggregationFacetRequest {

    public MultiDimFieldSetFacetRequest(List<CategoryPath> groupByPaths, CategoryPath selectPath, int numResults) {
        super(groupByPaths, selectPath, numResults, Aggregation.FIELD_SET);
    }
}
