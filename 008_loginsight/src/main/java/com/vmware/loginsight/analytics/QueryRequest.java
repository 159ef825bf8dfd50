/*
 * Immutable set of search parameters, built directly or copied from a SearchRequest or
 * MasterSearchRequest. Derived requests are new objects: withAmendedQuery replaces the query and
 * keeps the rest, and withRbacConstraints uses it to add access constraints to the query.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.services.logging.ClientInfo;

import java.util.List;
import java.util.Map;

public class QueryRequest {

    public final String query;
    /**
     * The query before the last amendment; constructors that take no sourceQuery set it equal to
     * query.
     */
    public final String sourceQuery;
    public final String requestToken;
    public final int resultsFrom;
    public final int resultsTo;
    public final int priority;
    public final ClientInfo clientInfo;
    /**
     * Null when built through a constructor that takes no field list.
     */
    public final List<FieldConstraint> fieldsToExtract;

    public QueryRequest(String query, String sourceQuery,
                        String requestToken, int resultsFrom,
                        int resultsTo, int priority,
                        ClientInfo client,
                        List<FieldConstraint> fieldsToExtract) {

        this.query = query;
        this.sourceQuery = sourceQuery;
        this.requestToken = requestToken;
        this.resultsFrom = resultsFrom;
        this.resultsTo = resultsTo;
        this.priority = priority;
        this.clientInfo = client;
        this.fieldsToExtract = fieldsToExtract;
    }

    public QueryRequest(String query, String requestToken, int resultsFrom, int resultsTo,
                        int priority, ClientInfo client,
                        List<FieldConstraint> fieldsToExtract) {

        // Delegates with sourceQuery set to the same string as query.
        this(query, query, requestToken, resultsFrom, resultsTo, priority, client, fieldsToExtract);
    }

    public QueryRequest(String query, String sourceQuery,
                        String requestToken, int resultsFrom, int resultsTo,
                        int priority,
                        ClientInfo client) {

        this(query, sourceQuery, requestToken, resultsFrom, resultsTo, priority, client, null);
    }


    public QueryRequest(String query, String requestToken, int resultsFrom, int resultsTo,
                        int priority,
                        ClientInfo client) {

        this(query, requestToken, resultsFrom, resultsTo, priority, client, null);
    }

    public QueryRequest(SearchRequest r) {
        this(r.getQuery(), r.getRequestToken(), r.getResultsFrom(), r.getResultsTo(), r.getPriority(), r.getClientInfo(), r.getFieldsToExtract());
    }

    public QueryRequest(MasterSearchRequest r) {
        this(r.getQuery(), r.getRequestToken(), r.getResultsFrom(), r.getResultsTo(), r.getPriority(), r.getClientInfo(), r.getFieldsToExtract());
    }


    /**
     * The new sourceQuery is this.query, not this.sourceQuery. Example: amending "a" to "b" and
     * then to "c" leaves query "c" and sourceQuery "b".
     */
    public QueryRequest withAmendedQuery(String ammendedQuery) {
        return new QueryRequest(ammendedQuery, this.query, this.requestToken, this.resultsFrom, this.resultsTo, this.priority, this.clientInfo, this.fieldsToExtract);
    }

    /**
     * Creates a new QueryRequest object with the RBAC constraints appended to the query. If the
     * {@code serializedConstraints} is null or empty, no work is done and the same QueryRequest object upon which this method was called is returned.
     * @param serializedConstraints A map of serialized RBAC column constraints.
     * @return A new consolidated QueryRequest object or the existing object if no constraints are specified.
     * @throws Exception If constraints can not be deserialized
     */
    public QueryRequest withRbacConstraints(Map<String, String> serializedConstraints) throws Exception {
        // Parses the current query without checks, merges in the deserialized constraints, and
        // re-serializes the result via toString() as the amended query.
        if (serializedConstraints != null && !serializedConstraints.isEmpty()) {
            Map<RBACDataSet.Type, List<List<Constraint>>> constraints = RBACDataSet.deserializedConstraints(serializedConstraints);
            PIQLQuery piqlQuery = PIQLParser.parseWithoutCheck(query);
            PIQLQuery constrainedQuery = PIQLQueryHelper.constrainQuery(piqlQuery, constraints);
            return withAmendedQuery(constrainedQuery.toString());
        } else {
            // Returns this instance itself, not a copy, when there is nothing to apply.
            return this;
        }
    }
}
