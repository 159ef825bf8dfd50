/*
 * Declares a factory that builds an aggregation map space pruner for a query.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.piql.PIQLQuery;

public interface SearchResultSpacePrunerFactory {
    public AggregationMapSpacePruner newSpacePruner(PIQLQuery query);
}
