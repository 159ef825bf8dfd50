/*
 * Builds the ORDER BY term of a query, sorting either on a plain event field or on an aggregation
 * function's result. The caller sets the field and the direction before calling toPIQL, and the
 * direction defaults to descending.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.vmware.loginsight.commons.collections.Pair;

import java.util.Optional;

class OrderByDef extends BaseClauseDef {
    private final AggregationDef.AggregationFunction func;
    private String field = null;
    private boolean ascending = false;

    public OrderByDef(AggregationDef.AggregationFunction aggFunc) {
        func = aggFunc;
    }

    /**
     * Ordering on a field alone passes a null function, which sends toPIQL down the plain-field
     * branch.
     */
    public OrderByDef(String field) {
        this((AggregationDef.AggregationFunction) null);
        setField(field);
    }

    public OrderByDef setField(String field) {
        this.field = field;
        return this;
    }

    public void setAscending(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    protected Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> toPIQL() {
        String direction = " " + (ascending ? "ASC" : "DESC");
        // For field host in descending order, this gives "event." plus toPIQLField's form of host,
        // then " DESC". Any content-pack field that toPIQLField finds is passed along with it.
        if (func == null) {
            final Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> piqlField = toPIQLField(field);
            final String orderByPiql = "event." + piqlField.getFirst() + direction;
            return new Pair<String, Optional<ContentPackFieldProvider.ContentPackField>>(orderByPiql, piqlField.getSecond());
        } else if (func.canSort() && func.isValid(field)) {
            final Pair<String, Optional<ContentPackFieldProvider.ContentPackField>> pair = func.toPIQL(field);
            final String orderByPiql = pair.getFirst() + direction;
            return new Pair<String, Optional<ContentPackFieldProvider.ContentPackField>>(orderByPiql, pair.getSecond());
        }
        throw new IllegalArgumentException("invalid_ordering: func=" + func + "; field=" + field); 
    }
}
