/*
 * Packs a node token and a request token into one opaque string and unpacks it again.
 * generateRoutingToken writes a JSON object holding a version field set to "1.0" and both tokens,
 * then Base64-encodes its text. extractNodeAndRequestTokens reverses this, and the two
 * single-token extractors each run that full decode and keep one half of the pair.
 */
package com.vmware.loginsight.analytics.distributed;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import org.apache.commons.codec.binary.Base64;

public class RoutingTokenUtil
{
    private final static String ROUTING_TOKEN_VERSION_FIELD = "ROUTING-TOKEN-VERSION";
    private final static String NODE_TOKEN_FIELD = "ROUTING-TOKEN";
    private final static String QUERY_TOKEN_FIELD = "QUERY-TOKEN";

    public static String generateRoutingToken(final String nodeToken, final String requestToken)
    {
        ObjectNode jsonObj = JsonUtils.newObject();
        jsonObj.put(ROUTING_TOKEN_VERSION_FIELD, "1.0");
        jsonObj.put(NODE_TOKEN_FIELD, nodeToken);
        jsonObj.put(QUERY_TOKEN_FIELD, requestToken);

        // The standard Base64 alphabet has only letters, digits, '+', '/' and '=', so the JSON can
        // travel as one plain string.
        return Base64.encodeBase64String(jsonObj.toString().getBytes());
    }

    public static Optional<String> extractNodeToken(final String encodedRoutingToken)
    {
        Optional<Pair<String, String>> p = extractNodeAndRequestTokens(encodedRoutingToken);
        return p.isPresent() ?
                Optional.fromNullable(p.get().getFirst()) :
                Optional.<String>absent();
    }

    public static Optional<String> extractRequestToken(final String encodedRoutingToken)
    {
        Optional<Pair<String, String>> p = extractNodeAndRequestTokens(encodedRoutingToken);
        return p.isPresent() ?
                Optional.fromNullable(p.get().getSecond()) :
                Optional.<String>absent();
    }

    /**
     * Returns absent when the decoded text does not parse as JSON or lacks any of the three
     * fields. The version is only checked for presence and is never compared with "1.0". Example:
     * a token built with a null request token fails the null check and comes back absent.
     */
    public static Optional<Pair<String, String>> extractNodeAndRequestTokens(final String encodedRoutingToken)
    {
        String decoded = new String(Base64.decodeBase64(encodedRoutingToken));

        try
        {
            ObjectNode jsonObj = JsonUtils.parseToObjectWithException(decoded);

            String version = JsonUtils.getString(jsonObj, ROUTING_TOKEN_VERSION_FIELD);
            String nodeToken = JsonUtils.getString(jsonObj, NODE_TOKEN_FIELD);
            String requestToken = JsonUtils.getString(jsonObj, QUERY_TOKEN_FIELD);

            if (version == null || nodeToken == null || requestToken == null)
            {
                return Optional.absent();
            }
            return Optional.fromNullable(new Pair<>(nodeToken, requestToken));
        }
        catch (JsonParsingException e)
        {
            return Optional.absent();
        }
    }
}
