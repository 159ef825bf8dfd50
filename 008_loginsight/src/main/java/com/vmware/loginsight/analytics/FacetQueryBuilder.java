/*
 * Turns a PIQL query's group-by clause and aggregate functions into Lucene facet requests.
 * buildParams first collects the aggregated fields. It then expands the group-by fields, where a
 * timestamp grouping may yield several facet fields. For each field and each enabled aggregation
 * bit, it builds a single-dimension request when the expansion gives exactly one field, and a
 * multi-dimension request otherwise. The result pairs each request with the field and bit it
 * computes. The FacetIndexingParams given at construction are only held and exposed.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.analytics.facet.CountFacetRequest;
import com.vmware.loginsight.analytics.facet.FacetUtils;
import com.vmware.loginsight.analytics.facet.FieldSetFacetRequest;
import com.vmware.loginsight.analytics.facet.MaxFacetRequest;
import com.vmware.loginsight.analytics.facet.MinFacetRequest;
import com.vmware.loginsight.analytics.facet.MultiDimCountFacetRequest;
import com.vmware.loginsight.analytics.facet.MultiDimFieldSetFacetRequest;
import com.vmware.loginsight.analytics.facet.MultiDimMaxFacetRequest;
import com.vmware.loginsight.analytics.facet.MultiDimMinFacetRequest;
import com.vmware.loginsight.analytics.facet.MultiDimSampleFacetRequest;
import com.vmware.loginsight.analytics.facet.MultiDimSqSumFacetRequest;
import com.vmware.loginsight.analytics.facet.MultiDimSumFacetRequest;
import com.vmware.loginsight.analytics.facet.SampleFacetRequest;
import com.vmware.loginsight.analytics.facet.SqSumFacetRequest;
import com.vmware.loginsight.analytics.facet.SumFacetRequest;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.lucene.facet.index.params.FacetIndexingParams;
import org.apache.lucene.facet.search.params.FacetRequest;
import org.apache.lucene.facet.taxonomy.CategoryPath;

public class FacetQueryBuilder {
    /**
     * Kept for callers through getFacetIndexingParams; buildParams does not read it.
     */
    private final FacetIndexingParams iParams;

    /**
     * Output of buildParams: the distinct aggregated field names, plus one PerAggregationParam for
     * each field and each of its enabled aggregation bits.
     */
    static class AggregationQueryParams {
        /**
         * Ties one facet request to the aggregated field and the aggregation bit it was built for.
         */
        static class PerAggregationParam {
            public final FacetRequest facetRequest;
            public final String fieldName;
            public final EnabledFieldBit enabledAggr;

            public PerAggregationParam(FacetRequest facetRequest, String fieldName, EnabledFieldBit enabledAggr) {
                this.facetRequest = facetRequest;
                this.fieldName = fieldName;
                this.enabledAggr = enabledAggr;
            }

            @Override
            public String toString() {
                return "(field=" + fieldName + " enabledAggr=" + enabledAggr + ")";
            }
        }

        /**
         * Filled by copying the caller's collection at construction, so later changes to that
         * collection are not seen here.
         */
        public final List<String> allFields = new ArrayList<>();
        public final List<PerAggregationParam> parameters;

        public AggregationQueryParams(Collection<String> allFields) {
            this.allFields.addAll(allFields);
            this.parameters = new ArrayList<>();
        }

        public void addToParameters(PerAggregationParam p) {
            this.parameters.add(p);
        }

        @Override
        public String toString() {
            return "fields=" + allFields + " parameters=" + parameters;
        }

    }

    public FacetQueryBuilder(FacetIndexingParams iParams) {
        this.iParams = iParams;
    }

    public FacetIndexingParams getFacetIndexingParams() {
        return iParams;
    }

    /**
     * Returns null when the query has no group-by fields, so callers must treat null as "no
     * aggregation". For example, grouping by host with COUNT and SUM bits enabled on field x gives
     * two parameters for x: a CountFacetRequest and a SumFacetRequest, each grouped by the host
     * path.
     */
    public AggregationQueryParams buildParams(PIQLQuery piql) {
        if ((piql.groupByClause == null) || (piql.groupByClause.fields.length == 0)) {
            return null; // no group by, no aggregation queries at all.
        }
        // Keyed by field name, so each aggregated field appears once here and once in allFields,
        // however many functions use it.
        TinyMap<String, AggregationFunctions> aggregationsOnFields = PIQLQueryHelper.collectAggregateFields(piql);
        List<String> groupByFields = getGroupByFields(piql);

        AggregationQueryParams result = new AggregationQueryParams(aggregationsOnFields.keySet());
        for (Map.Entry<String, AggregationFunctions> e : aggregationsOnFields.entrySet()) {
            for (EnabledFieldBit aggrBit : e.getValue().enabledBits()) {
                FacetRequest facetRequest;
                // The choice rests on the size of the expanded list, not on the clause: a single
                // timestamp grouping that expands into two facet fields takes the multi-dimension
                // path.
                if (groupByFields.size() == 1) {
                    facetRequest = getFacetRequestFor(groupByFields.get(0), e.getKey(), aggrBit);
                } else {
                    facetRequest = getMultiFacetsRequestFor(groupByFields, e.getKey(), aggrBit);
                }
                if (facetRequest != null) {
                    result.addToParameters(new AggregationQueryParams.PerAggregationParam(facetRequest, e.getKey(), aggrBit));
                }
            }
        }
        return result;
    }

    /**
     * Expands each group-by field in clause order. A timestamp grouping is replaced by the facet
     * fields FacetUtils returns for it, and any other grouping contributes its field name
     * unchanged. Returns null without a group-by, a case buildParams rules out before calling.
     */
    private static List<String> getGroupByFields(PIQLQuery piql) {
        if ((piql.groupByClause == null) || (piql.groupByClause.fields.length == 0)) {
            return null; // no group by.
        }
        List<String> groupByFields = new ArrayList<>(piql.groupByClause.fields.length);
        for (GroupByExpr.GroupField groupField : piql.groupByClause.fields) {
            String[] tsFields = FacetUtils.groupByTimestampToFacetFields(groupField);
            if (tsFields != null) {
                // Expanded timestamp fields keep their returned order, which becomes the dimension
                // order of a multi-dimension request.
                for (String tsField : tsFields)
                    groupByFields.add(tsField);
            } else {
                String f = groupField.field;
                groupByFields.add(f);
            }
        }
        return groupByFields;
    }

    /**
     * Builds a one-dimension request from the group-by path and the aggregated field path. Each of
     * the seven supported bits passes Integer.MAX_VALUE as the last argument.
     */
    private static FacetRequest getFacetRequestFor(String groupByField, String selectField,
            EnabledFieldBit aggrBit) {
        switch (aggrBit) {
            case SAMPLE: {
                return new SampleFacetRequest(new CategoryPath(groupByField),
                        new CategoryPath(selectField), Integer.MAX_VALUE);
            }
            case COUNT: {
                return new CountFacetRequest(new CategoryPath(groupByField), new CategoryPath(
                        selectField), Integer.MAX_VALUE);
            }
            case SUM: {
                return new SumFacetRequest(new CategoryPath(groupByField), new CategoryPath(
                        selectField), Integer.MAX_VALUE);
            }
            case SQ_SUM: {
                return new SqSumFacetRequest(new CategoryPath(groupByField), new CategoryPath(
                        selectField), Integer.MAX_VALUE);
            }
            case MAX_FIELD: {
                return new MaxFacetRequest(new CategoryPath(groupByField), new CategoryPath(
                        selectField), Integer.MAX_VALUE);
            }
            case MIN_FIELD: {
                return new MinFacetRequest(new CategoryPath(groupByField), new CategoryPath(
                        selectField), Integer.MAX_VALUE);
            }
            case FIELD_SET: {
                return new FieldSetFacetRequest(new CategoryPath(groupByField), new CategoryPath(
                        selectField), Integer.MAX_VALUE);
            }
            default: {
                // Any other bit escapes buildParams as an unchecked exception, so the whole build
                // fails rather than skipping that aggregation.
                throw new UnsupportedOperationException("Aggregate bit " + aggrBit + " is not supported.");
            }
        }
    }

    /**
     * Multi-dimension counterpart of getFacetRequestFor. It turns each group-by field into its own
     * CategoryPath, in list order, and then maps the same seven bits to the MultiDim request
     * classes.
     */
    private static FacetRequest getMultiFacetsRequestFor(List<String> groupByFields,
            String selectField, EnabledFieldBit aggrBit) {
        List<CategoryPath> groupByPaths = new ArrayList<>(groupByFields.size());
        for (String field : groupByFields) {
            groupByPaths.add(new CategoryPath(field));
        }

        switch (aggrBit) {
            case SAMPLE: {
                return new MultiDimSampleFacetRequest(groupByPaths, new CategoryPath(selectField),
                        Integer.MAX_VALUE);
            }
            case COUNT: {
                return new MultiDimCountFacetRequest(groupByPaths,
                        new CategoryPath(selectField), Integer.MAX_VALUE);
            }
            case SUM: {
                return new MultiDimSumFacetRequest(groupByPaths, new CategoryPath(selectField),
                        Integer.MAX_VALUE);
            }
            case SQ_SUM: {
                return new MultiDimSqSumFacetRequest(groupByPaths, new CategoryPath(selectField),
                        Integer.MAX_VALUE);
            }
            case MAX_FIELD: {
                return new MultiDimMaxFacetRequest(groupByPaths, new CategoryPath(selectField),
                        Integer.MAX_VALUE);
            }
            case MIN_FIELD: {
                return new MultiDimMinFacetRequest(groupByPaths, new CategoryPath(selectField),
                        Integer.MAX_VALUE);
            }
            case FIELD_SET: {
                return new MultiDimFieldSetFacetRequest(groupByPaths, new CategoryPath(selectField),
                        Integer.MAX_VALUE);
            }
            default: {
                // As in the one-dimension case, an unsupported bit aborts buildParams.
                throw new UnsupportedOperationException("Aggregate bit " + aggrBit + " is not supported.");
            }
        }
    }
}
