package com.vmware.loginsight.prodcheck.lib;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.prodcheck.service.TCheckResult;

import java.util.Optional;
import java.util.OptionalLong;

/**
 * This class contains the result report and the status of a check which has
 * been run. Its builds on the client side, to then be used to build the
 * corresponding Thrift objects (for properly typed fields).
 *
 */
public class CheckResult {
    public static String JFIELD_NAME = "name";
    public static String JFIELD_RESULT = "result";
    public static String JFIELD_STATUS = "status";
    public static String JFIELD_SUGGESTION = "suggestion";
    public static String JFIELD_START = "start";
    public static String JFIELD_FINISH = "finish";
    public static String JFIELD_NODE_TOKEN = "node-token";

    /**
     * Result status of a check.
     */
    public enum Status {
        GREEN, YELLOW, RED;

        /**
         * Returns the upper-case name, e.g. "RED", whereas toString gives "red".
         */
        public String value() {
            return name();
        }

        /**
         * Matching ignores case, so both "red" and "RED" give RED; unknown or null input gives
         * empty.
         */
        public static Optional<Status> getEnum(String value) {
            for (Status s : values()) {
                if (s.name().equalsIgnoreCase(value)) {
                    return Optional.of(s);
                }
            }
            return Optional.empty();
        }

        /**
         * Most AMA API fields expect people to see their green, yellow, red
         * values in lowercase rather than upper case.
         */
        @Override
        public String toString() {
            // "RED" becomes "red"; this lower-case form is what toObjectNode and toTCheckResult
            // emit, and getEnum reads it back.
            return super.toString().toLowerCase();
        }
    };

    private final Status status;
    private final String checkName;
    private final String suggestion;
    private final String jsonResult;

    private OptionalLong start = OptionalLong.empty();
    private OptionalLong finish = OptionalLong.empty();
    private Optional<String> nodeToken = Optional.empty();

    public CheckResult(String checkName, String jsonResult, Status status, String suggestion) {
        // Empty strings pass; only null is rejected.
        if (checkName == null || jsonResult == null || status == null || suggestion == null) {
            throw new IllegalArgumentException("CheckResult cannot accept null arguments");
        }

        // No validation at this point
        this.jsonResult = jsonResult;
        this.status = status;
        this.checkName = checkName;
        this.suggestion = suggestion;
    }

    public CheckResult(String checkName, String nodeToken, String jsonResult, Status status, String suggestion, long start,
            long finish) {
        this(checkName, jsonResult, status, suggestion);
        // Unlike the four-argument form, this one requires a non-empty node token, or setNodeToken
        // throws.
        this.setNodeToken(nodeToken);
        this.setStart(start);
        this.setFinish(finish);
    }

    /**
     * Does nothing at this level but the client may edit this string if he
     * needs to for example.
     * 
     * @return The json result as is.
     */
    public String getJsonResult() {
        return jsonResult;
    }

    public Status getStatus() {
        return status;
    }

    public String getCheckName() {
        return checkName;
    }

    public String getSuggestion() {
        return suggestion;
    }

    /**
     * The set of setters START, FINISH and NODE-TOKEN are used to build the RPC
     * objects that we are going to send at some point.
     */

    public void setNodeToken(String token) {
        if (StringUtils.empty(token)) {
            throw new IllegalArgumentException("CheckResult needs an actual string for node token");
        }

        this.nodeToken = Optional.ofNullable(token);
    }

    public Optional<String> getNodeToken() {
        return this.nodeToken;
    }

    public void setStart(long timestamp) {
        this.start = OptionalLong.of(timestamp);
    }

    public OptionalLong getStart() {
        return start;
    }

    public void setFinish(long timestamp) {
        this.finish = OptionalLong.of(timestamp);
    }

    public OptionalLong getFinish() {
        return finish;
    }

    /**
     * Translate this result into an object node using a number of helper
     * methods, in particular {@link JsonUtils} class.
     * 
     * @return An JSON Object node, properly typed for known fields, ready to
     *         use.
     */
    public ObjectNode toObjectNode() {
        ObjectNode onode = JsonUtils.newObject();
        onode.put(JFIELD_NAME, checkName);
        onode.set(JFIELD_RESULT, JsonUtils.parseToObject(jsonResult));
        onode.put(JFIELD_STATUS, status.toString());
        onode.put(JFIELD_SUGGESTION, suggestion);

        // Start, finish and token are written only together; if any is missing, none of them
        // appears.
        if (isFullyDefined()) {
            onode.put(JFIELD_START, start.getAsLong());
            onode.put(JFIELD_FINISH, finish.getAsLong());
            onode.put(JFIELD_NODE_TOKEN, nodeToken.get());
        }

        return onode;
    }

    /**
     * Translate this result into a number of thrift structure, then to be also
     * used by the apache thrift client library and passed to the server.
     * 
     * @return This result as a thrift structure.
     * @throws Exception
     *             if internal conditions are not met for this result to be
     *             converted.
     */
    public TCheckResult toTCheckResult() throws Exception {

        // Unlike toObjectNode, conversion refuses a partial result instead of omitting fields.
        if (!isFullyDefined()) {
            throw new Exception("Cannot convert partially defined CheckResult to TCheckResult");
        }

        return new TCheckResult()
                .setName(checkName)
                .setResult(jsonResult)
                .setStatus(this.status.toString())
                .setSuggestion(suggestion)
                .setStart(start.getAsLong()).setFinish(finish.getAsLong()).setNodeToken(nodeToken.get());
    }

    /**
     * This {@code CheckResult} is fully defined (can be converted to a
     * {@link TCheckResult}) if the start and finish fields are set, as well as
     * the node token.
     * 
     * @return {@code true} if start, finish and node token are all set.
     */
    public boolean isFullyDefined() {
        return start.isPresent() && finish.isPresent() && nodeToken.isPresent();
    }

    @Override
    public String toString() {
        return String.format("Check result for [%s]:\nStatus: %s\njsonResult: %s\nsuggestion %s", checkName, status,
                        jsonResult, suggestion);
    }
}
