/*
 * Holds one aggregation request: the group-by paths that form the groups, the path whose values
 * are aggregated, and the kind of aggregation. Subclasses only fix the aggregation and whether one
 * or several group-by paths are used. The Lucene scoring hooks throw, so these requests can only
 * run through the collector that reads the paths and aggregation directly.
 */
package com.vmware.loginsight.analytics.facet;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.facet.search.FacetArrays;
import org.apache.lucene.facet.search.aggregator.Aggregator;
import org.apache.lucene.facet.search.params.FacetRequest;
import org.apache.lucene.facet.taxonomy.CategoryPath;
import org.apache.lucene.facet.taxonomy.TaxonomyReader;

/**
 * Asks for one aggregation of the select field's facet values, per group of the group-by
 * fields' facet values. These requests are collected by {@link MultiSelectFacetsCollector}, not
 * by the Lucene facet accumulators.
 */
public abstract class AggregationFacetRequest extends FacetRequest {

    /**
     * SAMPLE keeps one value per group, and FIELD_SET keeps the set of value ordinals seen; the
     * others fold numbers or count hits.
     */
    public enum Aggregation {
        COUNT, SUM, SQ_SUM, MIN, MAX, SAMPLE, FIELD_SET
    }

    private final List<CategoryPath> groupByPaths;
    private final CategoryPath selectPath;
    private final Aggregation aggregation;

    protected AggregationFacetRequest(List<CategoryPath> groupByPaths, CategoryPath selectPath, int numResults,
            Aggregation aggregation) {
        // The first group-by path becomes the request's category path, so the list must not be
        // empty or get(0) throws; the collector uses this path for the root result node.
        super(groupByPaths.get(0), numResults);
        // Copied, so later changes to the caller's list do not change the dimensions.
        this.groupByPaths = new ArrayList<CategoryPath>(groupByPaths);
        this.selectPath = selectPath;
        this.aggregation = aggregation;
    }

    public List<CategoryPath> getGroupByPaths() {
        return groupByPaths;
    }

    public CategoryPath getSelectPath() {
        return selectPath;
    }

    public Aggregation getAggregation() {
        return aggregation;
    }

    @Override
    public Aggregator createAggregator(boolean useComplements, FacetArrays arrays, TaxonomyReader taxonomy) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is collected by MultiSelectFacetsCollector");
    }

    @Override
    public double getValueOf(FacetArrays arrays, int idx) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " is collected by MultiSelectFacetsCollector");
    }

    @Override
    public boolean requireDocumentScore() {
        // Aggregations never use hit scores.
        return false;
    }

    @Override
    public String toString() {
        return aggregation + "(" + selectPath + ") by " + groupByPaths;
    }
}
