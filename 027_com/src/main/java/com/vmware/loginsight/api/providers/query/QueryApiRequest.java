/*
 * Defines the JSON request bodies for a query API: a plain search, a follow-up that fetches more
 * results of a running search, a comparison of two log sets, and a follow-up that fetches more
 * comparison results. Each request class turns itself into JSON through Jackson getters, and each
 * has a validateAndFill that throws QueryRequestException when a required field is missing or
 * invalid. It fills defaults in place for optional fields, so callers should run it before relying
 * on any getter. A comparison request turns into two SearchRequests, each with its own
 * cancellation token. The two tokens are packed into one Base64 JSON-array token, which
 * MoreCompareResultsRequest later splits back into left and right tokens.
 */
package com.vmware.loginsight.api.providers.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.CompareQueryOrderBy;
import com.vmware.loginsight.commons.enums.SortOrder;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.compare.Compare;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.services.logging.ClientOrigin;

import java.beans.Transient;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;

/**
 * Holder for the request types; it has no state of its own apart from the shared search timeout
 * default.
 */
public class QueryApiRequest {
    
    /**
     * Default timeout, in milliseconds, applied by SearchRequest, MoreResultsRequest and
     * MoreCompareResultsRequest when no positive timeout is given; CompareRequest uses its own
     * five-minute default instead.
     */
    protected static long DEFAULT_TIMEOUT_MILLIS = 5000;

    /**
     * A single query request. Numeric fields are boxed so that null means "not supplied" and
     * validateAndFill can tell that apart from a real value.
     */
    public static class SearchRequest implements Serializable {
        private static final long serialVersionUID = 1L;
        
        /**
         * Offset and limit defaults; any value of zero or below is replaced by these, not only
         * null.
         */
        protected static int DEFAULT_OFFSET = 1;
        protected static int DEFAULT_LIMIT = 50;
        /**
         * Numeric code of ClientOrigin.API_QUERY, used when the caller gives no origin or one that
         * matches no ClientOrigin.
         */
        protected static int DEFAULT_CLIENT_ORIGIN = ClientOrigin.API_QUERY.getValue();

        private String query;
        private String token;
        private Integer offset;
        private Integer limit;
        private Long timeout;
        /**
         * Jackson derives the JSON property "client_origin" from getClient_origin, so the
         * underscore name is what clients send and receive.
         */
        private Integer client_origin;

        public SearchRequest() {
            // default ctr
        }

        /**
         * Used by CompareRequest.validateAndFill. The primitive parameters are autoboxed, so an
         * instance built this way has no null numeric fields.
         */
        public SearchRequest(final String routingToken, final String query, int offset, int limit,
                long timeoutMills, int clientOrigin) {
            this.token = routingToken;
            this.query = query;
            this.offset = offset;
            this.limit = limit;
            this.timeout = timeoutMills;
            this.client_origin = clientOrigin;
        }

        public String getToken() {
            return token;
        }

        public void setToken(final String token) {
            this.token = token;
        }

        public String getQuery() {
            return query;
        }

        public void setQuery(final String query) {
            this.query = query;
        }

        public Integer getOffset() {
            return offset;
        }

        public void setOffset(final Integer offset) {
            this.offset = offset;
        }

        public Integer getLimit() {
            return limit;
        }

        public void setLimit(final Integer limit) {
            this.limit = limit;
        }

        public Long getTimeout() {
            return timeout;
        }

        public void setTimeout(final Long timeout) {
            this.timeout = timeout;
        }

        public Integer getClient_origin() {
            return client_origin;
        }

        public void setClient_origin(final Integer client_origin) {
            this.client_origin = client_origin;
        }

        /**
         * Builds a fresh ObjectMapper on each call and converts the bean through its getters, so
         * every getter becomes a JSON property.
         */
        public JsonNode toJson() {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.valueToTree(this);
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        /**
         * Only query is required, and an empty query per StringUtils.empty is rejected. For
         * example, offset -3, limit 0 and a null timeout become 1, 50 and 5000.
         */
        public void validateAndFill() throws QueryRequestException {

            if (StringUtils.empty(this.query)) {
                throw new QueryRequestException(
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.missingField",
                                "query"));
            }

            // Set Token
            if (StringUtils.empty(this.token)) {
                // A missing token is replaced by a newly generated one, so every validated search
                // carries a token that later requests can refer to.
                this.token = LogSearchMasterTokenGenerator.next();
            }

            // Set Timeout
            if (this.timeout == null || this.timeout <= 0) {
                this.timeout = DEFAULT_TIMEOUT_MILLIS;
            }

            // Set Offset
            if (this.offset == null || this.offset <= 0) {
                this.offset = DEFAULT_OFFSET;
            }

            // Set Limit
            if (this.limit == null || this.limit <= 0) {
                this.limit = DEFAULT_LIMIT;
            }

            // Set Client Origin
            if (this.client_origin == null || ClientOrigin.findByValue(this.client_origin) == null) {
                this.client_origin = DEFAULT_CLIENT_ORIGIN;
            }
        }
    }

    /**
     * Asks for further results of a search identified by routingToken, or ends it when terminate
     * is true.
     */
    public static class MoreResultsRequest implements Serializable {
        private static final long serialVersionUID = 1L;

        private static boolean DEFAULT_MORE_RESULT_TERMINATE = false;
        private String routingToken;
        private Boolean terminate;
        private Long timeout;

        public MoreResultsRequest() {
            // default ctr
        }

        /**
         * Sets terminate to false explicitly, so an instance built here never reaches the null
         * default in validateAndFill.
         */
        public MoreResultsRequest(final String routingToken, final Long timeoutMills) {
            this.routingToken = routingToken;
            this.timeout = timeoutMills;
            this.terminate = false;
        }

        public String getRoutingToken() {
            return routingToken;
        }

        public void setRoutingToken(final String routingToken) {
            this.routingToken = routingToken;
        }

        public Boolean getTerminate() {
            return terminate;
        }

        public void setTerminate(final Boolean terminate) {
            this.terminate = terminate;
        }

        public Long getTimeout() {
            return timeout;
        }

        public void setTimeout(final Long timeout) {
            this.timeout = timeout;
        }

        public JsonNode toJson() {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.valueToTree(this);
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        /**
         * routingToken is the only required field. A timeout of zero or below becomes 5000 ms, and
         * a null terminate becomes false.
         */
        public void validateAndFill() throws QueryRequestException {

            // Validate Routing Token
            if (StringUtils.empty(this.routingToken)) {
                throw new QueryRequestException(
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.missingField",
                                "routingToken"));
            }

            // Set Timeout
            if (this.timeout == null || this.timeout <= 0) {
                this.timeout = DEFAULT_TIMEOUT_MILLIS;
            }

            // Set Terminate
            if (this.terminate == null) {
                this.terminate = DEFAULT_MORE_RESULT_TERMINATE;
            }
        }
    }

    /**
     * Snapshot of the six comparison parameters, copied once through the ComparisonParams getters.
     * Later setter calls on the source CompareRequest do not change it, because the copied
     * Integer, Long and String values are immutable.
     */
    private static class CompareRequestPersistentData implements ComparisonParams {

        public Integer offset;
        public Integer limit;
        public String order;
        public String order_by;
        public Long left_range;
        public Long right_range;

        public CompareRequestPersistentData(ComparisonParams comparisonParams) {
            this.offset = comparisonParams.getOffset();
            this.limit = comparisonParams.getLimit();
            this.order = comparisonParams.getOrder();
            this.order_by = comparisonParams.getOrder_by();
            this.left_range = comparisonParams.getLeft_range();
            this.right_range = comparisonParams.getRight_range();
        }


        @Override
        public Integer getOffset() {
            return offset;
        }

        @Override
        public Integer getLimit() {
            return limit;
        }

        @Override
        public String getOrder() {
            return order;
        }

        @Override
        public String getOrder_by() {
            return order_by;
        }

        @Override
        public Long getLeft_range() {
            return left_range;
        }

        @Override
        public Long getRight_range() {
            return right_range;
        }
    }
    
    /**
     * Compares two log sets defined by a left and a right from clause that share one group-by
     * clause. It validates into a pair of SearchRequests, one per side.
     */
    public static class CompareRequest implements Serializable, ComparisonParams {
        private static final long serialVersionUID = 1L;
        
        protected static int DEFAULT_CLIENT_ORIGIN = ClientOrigin.EVENT_TRENDS.getValue();
        protected static boolean DEFAULT_SAMPLE = true;
        /**
         * Order strings come from SortOrder.toString, and validateAndFill accepts only an exact
         * match with one of these two.
         */
        protected static String ORDER_DESC = SortOrder.DESC.toString();
        protected static String ORDER_ASC = SortOrder.ASC.toString();
        protected static String DEFAULT_ORDER = ORDER_DESC;
        protected static String DEFAULT_ORDER_BY = CompareQueryOrderBy.TREND.toString();
        protected static int DEFAULT_COMPARE_OFFSET = 1;
        /**
         * With no positive limit given, the limit becomes Integer.MAX_VALUE. The timeout default
         * is five minutes, that is 300000 ms.
         */
        protected static int DEFAULT_COMPARE_LIMIT = Integer.MAX_VALUE;
        protected static long DEFAULT_COMPARE_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);
        /**
         * Offset and limit of the two generated SearchRequests; they are fixed and do not depend
         * on this request's offset or limit.
         */
        protected static int DEFAULT_RESULT_OFFSET = 1;
        protected static int DEFAULT_RESULT_LIMIT = 50;

        private String left_from_clause;
        private String right_from_clause;
        private String group_by_clause;
        private String token;
        private Integer offset;
        private Integer limit;
        private Long timeout;
        private Boolean sample;
        private String order;
        private String order_by;
        private Integer client_origin;
        private Long left_range;
        private Long right_range;



        public CompareRequest() {
            // default ctr
        }

        public String getLeft_from_clause() {
            return left_from_clause;
        }

        public void setLeft_from_clause(final String left_from_clause) {
            this.left_from_clause = left_from_clause;
        }

        public String getRight_from_clause() {
            return right_from_clause;
        }

        public void setRight_from_clause(final String right_from_clause) {
            this.right_from_clause = right_from_clause;
        }

        public String getGroup_by_clause() {
            return group_by_clause;
        }

        public void setGroup_by_clause(final String group_by_clause) {
            this.group_by_clause = group_by_clause;
        }

        public String getToken() {
            return token;
        }

        public void setToken(final String token) {
            this.token = token;
        }

        public Integer getOffset() {
            return offset;
        }

        public void setOffset(final Integer offset) {
            this.offset = offset;
        }

        public Integer getLimit() {
            return limit;
        }

        public void setLimit(final Integer limit) {
            this.limit = limit;
        }

        public Long getTimeout() {
            return timeout;
        }

        public void setTimeout(final Long timeout) {
            this.timeout = timeout;
        }

        public Boolean getSample() {
            return sample;
        }

        public void setSample(final Boolean sample) {
            this.sample = sample;
        }

        public String getOrder() {
            return order;
        }

        public void setOrder(final String order) {
            this.order = order;
        }

        public String getOrder_by() {
            return order_by;
        }

        public void setOrder_by(final String order_by) {
            this.order_by = order_by;
        }

        public Integer getClient_origin() {
            return client_origin;
        }

        public void setClient_origin(final Integer client_origin) {
            this.client_origin = client_origin;
        }
        
        public Long getLeft_range() {
            return left_range;
        }

        public void setLeft_range(final Long left_range) {
            this.left_range = left_range;
        }
        
        public Long getRight_range() {
            return right_range;
        }

        public void setRight_range(final Long right_range) {
            this.right_range = right_range;
        }

        public JsonNode toJson() {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.valueToTree(this);
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        /**
         * Returns a detached copy of the comparison parameters, taken at the moment of the call.
         */
        public ComparisonParams asParams() {
            return new CompareRequestPersistentData(this);
        }

        /**
         * The steps run in order: check the three clauses and both ranges, set up the tokens, fill
         * defaults, check order and order_by, then build the two queries. Any failure throws
         * before the two SearchRequests are built, though fields filled by earlier steps stay
         * changed.
         */
        public Pair<SearchRequest, SearchRequest> validateAndFill() throws QueryRequestException {
            // required params Left and Right From clauses and Group By
            if (StringUtils.empty(this.left_from_clause)) {
                throw new QueryRequestException(
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.missingField",
                                "left_from_clause"));
            }

            if (StringUtils.empty(this.right_from_clause)) {
                throw new QueryRequestException(
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.missingField",
                                "right_from_clause"));
            }

            if (StringUtils.empty(this.group_by_clause)) {
                throw new QueryRequestException(
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.missingField",
                                "group_by_clause"));
            }
            
            // Validate left and right query times
            if (this.left_range == null) {
                throw new QueryRequestException(
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.missingField",
                                "left_range"));
            }
            // Zero is rejected along with negative values, so a range must be at least 1.
            if (this.left_range <= 0) {
                throw new QueryRequestException(I18nUtil.getMessage("com.vmware.loginsight.compare.error.queryRangeNegative", "left_range"));
            }
            if (this.right_range == null) {
                throw new QueryRequestException(
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.missingField",
                                "right_range"));
            }
            if (this.right_range <= 0) {
                throw new QueryRequestException(I18nUtil.getMessage("com.vmware.loginsight.compare.error.queryRangeNegative", "right_range"));
            }

            // Set Token so the compare queries can be cancelled
            String leftSearchToken;
            String rightSearchToken;
            // With no token, two new search tokens are generated and the combined token is stored,
            // so it comes back in this request's JSON and can be used later to reach both
            // searches.
            if (StringUtils.empty(this.token)) {
                leftSearchToken = LogSearchMasterTokenGenerator.next();
                rightSearchToken = LogSearchMasterTokenGenerator.next();
                this.token = encodeCancelToken(leftSearchToken, rightSearchToken);
            } else {
                // A supplied token must decode to exactly two non-empty strings, otherwise
                // decodeCancelToken throws QueryRequestException. The first string goes to the
                // left (base) search and the second to the right (compare) search.
                final String[] tokens = decodeCancelToken(this.token);
                leftSearchToken = tokens[0];
                rightSearchToken = tokens[1];
            }

            // Set Timeout
            if (this.timeout == null || this.timeout <= 0) {
                this.timeout = DEFAULT_COMPARE_TIMEOUT_MILLIS;
            }

            // Set Sample
            if (this.sample == null) {
                this.sample = DEFAULT_SAMPLE;
            }

            // Set ORDER direction "asc" or "desc"
            if (this.order == null) {
                // Only exact, case-sensitive matches of the SortOrder ASC or DESC strings are
                // accepted; any other non-null value throws.
                this.order = DEFAULT_ORDER;
            } else if (this.order.equals(ORDER_ASC) || this.order.equals(ORDER_DESC)) {
                // no op
            } else {
                throw new QueryRequestException(
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.invalidField",
                                "order", this.order));
            }

            // Set ORDER_BY var name
            if (this.order_by == null) {
                this.order_by = DEFAULT_ORDER_BY;
            } else {
                try {
                    // valueOf needs the exact constant name of CompareQueryOrderBy. Any exception
                    // it throws is turned into an invalidField error.
                    CompareQueryOrderBy.valueOf(this.order_by);
                } catch (Exception e) {
                    throw new QueryRequestException(I18nUtil.getMessage(
                            "com.vmware.loginsight.api.providers.ApiProvidersException.invalidField", "order_by",
                            this.order_by));
                }
            }

            // Set Offset
            if (this.offset == null || this.offset <= 0) {
                this.offset = DEFAULT_COMPARE_OFFSET;
            }

            // Set Limit
            if (this.limit == null || this.limit <= 0) {
                this.limit = DEFAULT_COMPARE_LIMIT;
            }
            
            // Set Client Origin
            if (this.client_origin == null || ClientOrigin.findByValue(this.client_origin) == null) {
                this.client_origin = DEFAULT_CLIENT_ORIGIN;
            }

            // Create base and compare PIQL query strings    
            final String baseEventTypeQuery = Compare.getComparePiqlQueryString(this.left_from_clause,
                    this.group_by_clause, this.sample);
            // Both queries use the same group-by clause and sample flag; only the from clause
            // differs, so the two result sets can be grouped the same way.
            final String compareEventTypeQuery = Compare.getComparePiqlQueryString(this.right_from_clause,
                    this.group_by_clause, this.sample);
                
            // Each side gets its own token, along with this request's filled timeout and client
            // origin, and offset 1 with limit 50.
            final SearchRequest baseQueryRequest = new SearchRequest(leftSearchToken, baseEventTypeQuery,
                    DEFAULT_RESULT_OFFSET, DEFAULT_RESULT_LIMIT, this.timeout, this.client_origin);
            final SearchRequest compareQueryRequest = new SearchRequest(rightSearchToken, compareEventTypeQuery,
                    DEFAULT_RESULT_OFFSET, DEFAULT_RESULT_LIMIT, this.timeout, this.client_origin);
            return new Pair<>(baseQueryRequest, compareQueryRequest);
        }

        /**
         * Decoding runs in three steps: Base64 to bytes, bytes to UTF-8 text, then text to a JSON
         * array. The array must hold exactly two elements and both strings must be non-empty. For
         * example, the output of encodeCancelToken("a", "b") decodes back to {"a", "b"}.
         */
        public static String[] decodeCancelToken(String token) throws QueryRequestException {
            String decoded = new String(Base64.decodeBase64(token), StandardCharsets.UTF_8);
            ArrayNode tokensNode = JsonUtils.parseToArray(decoded);
            String[] result = new String[2];
            if(tokensNode.size() != result.length) {
                throw new QueryRequestException(I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.invalidField",
                        "token", token));
            }
            for(int i=0; i < result.length; i++) {
                result[i] = JsonUtils.getString(tokensNode, i);
            }
            if(StringUtils.empty(result[0])) {
                throw new QueryRequestException(I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.invalidField",
                        "token", token));
            }
            if(StringUtils.empty(result[1])) {
                throw new QueryRequestException(I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.invalidField",
                        "token", token));
            }
            return result;
        }

        /**
         * Inverse of decodeCancelToken: the two tokens are written as the JSON text of a
         * two-element array, and that text is Base64-encoded into one string.
         */
        public static String encodeCancelToken(String leftSearchToken, String rightSearchToken) {
            ArrayNode tokensNode = JsonUtils.newArray();
            tokensNode.add(leftSearchToken);
            tokensNode.add(rightSearchToken);
            String toEncode = tokensNode.toString();
            return Base64.encodeBase64String(toEncode.getBytes());
        }
    }
    
    /**
     * Common read-only view shared by CompareRequest and its snapshot
     * CompareRequestPersistentData.
     */
    public interface ComparisonParams {
        public Integer getOffset();
        public Integer getLimit();
        public String getOrder();
        public String getOrder_by();
        public Long getLeft_range();
        public Long getRight_range();
    }
    
    /**
     * Continues or ends a comparison. routingToken is the combined token made by
     * CompareRequest.encodeCancelToken.
     */
    public static class MoreCompareResultsRequest implements Serializable {
        private static final long serialVersionUID = 1L;

        private static boolean DEFAULT_MORE_COMPARE_RESULTS_TERMINATE = false;
        private String routingToken;
        private Boolean terminate;
        private Long timeout;
        private String leftToken;
        private String rightToken;

        public MoreCompareResultsRequest() {
            // default ctr
        }

        public MoreCompareResultsRequest(final String routingToken, final Long timeoutMills) {
            this.routingToken = routingToken;
            this.timeout = timeoutMills;
            this.terminate = false;
        }

        public String getRoutingToken() {
            return routingToken;
        }

        public void setRoutingToken(final String routingToken) {
            this.routingToken = routingToken;
        }

        public Boolean getTerminate() {
            return terminate;
        }

        public void setTerminate(final Boolean terminate) {
            this.terminate = terminate;
        }

        public Long getTimeout() {
            return timeout;
        }

        public void setTimeout(final Long timeout) {
            this.timeout = timeout;
        }

        /**
         * Null until validateAndFill has run; after that, holds the left (base) search token.
         */
        @Transient
        public String getLeftToken() {
            return leftToken;
        }

        @Transient
        public String getRightToken() {
            return rightToken;
        }

        public JsonNode toJson() {
            ObjectMapper mapper = new ObjectMapper();
            return mapper.valueToTree(this);
        }

        @Override
        public String toString() {
            return toJson().toString();
        }

        /**
         * Decodes routingToken into left and right tokens, and a malformed token throws
         * QueryRequestException. The timeout default here is 5000 ms, not the five-minute compare
         * default.
         */
        public void validateAndFill() throws QueryRequestException {

            // Validate Routing Token
            if (StringUtils.empty(this.routingToken)) {
                throw new QueryRequestException(
                        I18nUtil.getMessage("com.vmware.loginsight.api.providers.ApiProvidersException.missingField",
                                "routingToken"));
            }

            // Decode Routing Token to base and compare tokens
            final String[] tokens = CompareRequest.decodeCancelToken(this.routingToken);
            this.leftToken = tokens[0];
            this.rightToken = tokens[1];
            
            // Set Timeout
            if (this.timeout == null || this.timeout <= 0) {
                this.timeout = DEFAULT_TIMEOUT_MILLIS;
            }

            // Set Terminate
            if (this.terminate == null) {
                this.terminate = DEFAULT_MORE_COMPARE_RESULTS_TERMINATE;
            }
        }
    }
}
