/*
 * Packs a node token and a query token into one opaque string, and unpacks it again. The two
 * tokens plus a version field are written as a JSON object, which is then Base64-encoded. Both
 * single-token extract methods go through extractNodeAndRequestTokens. That method reports
 * absence, rather than throwing, when the decoded text is not JSON or lacks a field.
 */
package com.vmware.loginsight.analytics.distributed;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import org.apache.commons.codec.binary.Base64;

/**
 * A utility class for routing token.
 *
 */
public class RoutingTokenUtil {

    private static final String ROUTING_TOKEN_VERSION_FIELD = "ROUTING-TOKEN-VERSION";
    private static final String NODE_TOKEN_FIELD = "ROUTING-TOKEN";
    private static final String QUERY_TOKEN_FIELD = "QUERY-TOKEN";

    public static String generateRoutingToken(String nodeToken, String requestToken) {
        ObjectNode jsonObj = JsonUtils.newObject();
        jsonObj.put(ROUTING_TOKEN_VERSION_FIELD, "1.0");
        jsonObj.put(NODE_TOKEN_FIELD, nodeToken);
        jsonObj.put(QUERY_TOKEN_FIELD, requestToken);
        // Encoding here and decoding in extractNodeAndRequestTokens both use the platform default
        // charset for the byte conversion.
        return Base64.encodeBase64String(jsonObj.toString().getBytes());
    }

    public static Optional<String> extractNodeToken(String encodedRoutingToken) {
        Optional<Pair<String, String>> p = extractNodeAndRequestTokens(encodedRoutingToken);
        if (p.isPresent()) {
            // extractNodeAndRequestTokens has already rejected null tokens, so a present pair
            // always yields a present value here.
            return Optional.fromNullable(p.get().getFirst());
        }
        else {
            return Optional.absent();
        }
    }

    public static Optional<String> extractRequestToken(String encodedRoutingToken) {
        Optional<Pair<String, String>> p = extractNodeAndRequestTokens(encodedRoutingToken);
        if (p.isPresent()) {
            return Optional.fromNullable(p.get().getSecond());
        }
        else {
            return Optional.absent();
        }
    }

    public static Optional<Pair<String, String>> extractNodeAndRequestTokens(String encodedRoutingToken) {
        // Decoded text that does not parse as a JSON object is caught below and reported as
        // absent.
        String decoded = new String(Base64.decodeBase64(encodedRoutingToken));
        try {
            ObjectNode jsonObj = JsonUtils.parseToObjectWithException(decoded);
            String routingTokenVersion = JsonUtils.getString(jsonObj, ROUTING_TOKEN_VERSION_FIELD);
            String nodeToken = JsonUtils.getString(jsonObj, NODE_TOKEN_FIELD);
            String requestToken = JsonUtils.getString(jsonObj, QUERY_TOKEN_FIELD);
            // The version field must be present, but its value is never compared. A token missing
            // any one of the three fields is treated the same as a malformed one.
            if (routingTokenVersion == null || nodeToken == null || requestToken == null) {
                return Optional.absent();
            }
            else {
                return Optional.fromNullable(new Pair<String, String>(nodeToken, requestToken));
            }
        }
        catch (JsonParsingException e) {
            // Malformed routing token. Ignore.
            return Optional.absent();
        }
    }
}
