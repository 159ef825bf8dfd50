package com.vmware.loginsight.analytics;

import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.parser.PIQLParser;

/**
 * Query types
 */
public enum QueryType {
    /**
     * MQ and MQR have no group-by clause, AQ and AQR have one. MQR and AQR contain a regex item.
     */
    MQ, MQR, AQ, AQR, INVALID;

    /**
     * Valid if not invalid.
     */
    public boolean isValid() {
        return this != INVALID;
    }
    /**
     * Whether this is a regular expression query or not.
     */
    public boolean isRegexQuery() {
        return this == MQR || this == AQR;
    }
    /**
     * Whether this is an aggregation query or not.
     */
    public boolean isAggregationQuery() {
        return this == AQ || this == AQR;
    }
    /**
     * Determine the query type for the string. If the query is invalid, returns {@link QueryType#INVALID}.
     */
    public static QueryType forQuery(String query) {
        try {
            // Only an IllegalArgumentException from parsing maps to INVALID; any other exception
            // propagates.
            return forQuery(PIQLParser.mustParse(query));
        } catch(IllegalArgumentException e) {
            return QueryType.INVALID;
        }
    }
    /**
     * Determine the query type for a parsed query.
     */
    public static QueryType forQuery(PIQLQuery piql) {
        boolean regex = piql.containsRegexItem();
        if (piql.groupByClause == null) {
            return regex ? QueryType.MQR : QueryType.MQ;
        } else {
            return regex ? QueryType.AQR : QueryType.AQ;
        }
    }
}
