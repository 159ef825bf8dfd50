package com.vmware.saasops.common;

import com.google.gson.annotations.SerializedName;
import com.vmware.xenon.common.DeferredResult;
import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServiceHost;
import com.vmware.xenon.common.UriUtils;

import java.net.URI;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.Validate;

/**
 * Utilities for CSP auth.
 */
public class CspAuthUtils {
    /**
     * Both endpoints are path-only and get resolved against the caller's cspUri.
     */
    public static final String LOGIN_ENDPOINT = "/csp/gateway/am/api/login/oauth";
    public static final String AUTHORIZE_ENDPOINT = "/csp/gateway/am/api/auth/api-tokens/authorize";
    private static final String REFRESH_TOKEN_PARAM = "refresh_token";
    private static final String GRANT_TYPE_PARAM = "grant_type";
    private static final String CLIENT_CREDENTIALS_BODY = "grant_type=client_credentials";
    /**
     * A cached token is reused only while more than five minutes remain before it expires. With
     * expires_in = 1800, the token is fetched at t and served from the cache until t + 25 min.
     */
    private static final long EXPIRATION_TIME_MARGIN = TimeUnit.MINUTES.toMillis(5);

    private static final CspAuthUtils instance = new CspAuthUtils();

    /**
     * Keys are either a raw refresh token or a "Basic ..." header, both in the same map. Entries
     * are never evicted, only overwritten or cleared.
     */
    private final Map<String, TokenTuple> accessTokenCache;

    /**
     * Package-private, so other instances can only be created inside this package. Each instance
     * has its own cache.
     */
    CspAuthUtils() {
        accessTokenCache = Collections.synchronizedMap(new HashMap<>());
    }

    /**
     * Get the singleton instance of this class.
     * @return the singleton instance.
     */
    public static CspAuthUtils getInstance() {
        return instance;
    }

    /**
     * Asynchronously authenticate with the specified CSP tenant using the provided API refresh token.
     * @param sender The Xenon {@link ServiceHost} object to send the authentication request.
     * @param cspUri The URI of the CSP tenant to authenticate against.
     * @param refreshToken A CSP API refresh token to generate a CSP access token (bearer token).
     * @return a {@link DeferredResult} for the CSP access token.
     */
    public DeferredResult<String> exchangeRefreshTokenForAccessToken(ServiceHost sender, String cspUri,
            String refreshToken) throws Exception {
        // First check the cache
        final TokenTuple tuple = accessTokenCache.computeIfAbsent(refreshToken, key -> new TokenTuple());

        // Check if we have not yet passed the access token expiration time. If so, then we will simply return it
        // from the cache directly without calling CSP again.
        synchronized (tuple) {
            if (tuple.accessToken != null && tuple.accessTokenExpiration - EXPIRATION_TIME_MARGIN > System.currentTimeMillis()) {
                // A cache hit returns before any validation. A null sender or blank cspUri is then
                // accepted, and the cache key ignores cspUri.
                return DeferredResult.completed(tuple.accessToken);
            }
        }

        Validate.notNull(sender);
        Validate.notBlank(cspUri, "cspUri");

        // The empty tuple added by computeIfAbsent stays in the cache if this request fails. Its
        // null token makes the next call a miss, which sends the request again.
        URI authorizeUri = UriUtils.buildUri(new URI(cspUri), AUTHORIZE_ENDPOINT);
        // The refresh token travels as a query parameter, not in the request body.
        authorizeUri = UriUtils.appendQueryParam(authorizeUri, REFRESH_TOKEN_PARAM, refreshToken);
        authorizeUri = UriUtils.appendQueryParam(authorizeUri, GRANT_TYPE_PARAM, "refresh_token");
        return sender.sendWithDeferredResult(Operation.createPost(authorizeUri).setReferer(sender.getPublicUri()))
                .thenApply(op -> handleAuthorizeResponse(tuple, op));
    }

    /**
     * The expiry is measured from when the response is handled, not from when the request was
     * sent. A missing expires_in reads as 0, so that token is never served from the cache.
     */
    private String handleAuthorizeResponse(TokenTuple tuple, Operation op) {
        final CspResponse response = op.getBody(CspResponse.class);
        synchronized (tuple) {
            tuple.accessToken = response.accessToken;
            tuple.accessTokenExpiration = System.currentTimeMillis() +
                    TimeUnit.SECONDS.toMillis(response.expiresIn);
        }
        return response.accessToken;
    }

    /**
     * Asynchronously authenticate with the specified CSP tenant using the provided client ID and secret.
     * @param sender The Xenon {@link ServiceHost} object to send the authentication request.
     * @param cspUri The URI of the CSP tenant to authenticate against.
     * @param clientId The client ID used to authenticate with CSP.
     * @param clientSecret The client secret used to authenticate with CSP.
     * @return a {@link DeferredResult} for the CSP access token.
     */
    public DeferredResult<String> getAccessToken (ServiceHost sender, String cspUri, String clientId,
                                                  String clientSecret) throws Exception {
        // delegate to getAccessToken() with expiration set to null
        return getAccessToken(sender, cspUri, clientId, clientSecret, null /* expiration */);
    }

    /**
     * Asynchronously authenticate with the specified CSP tenant using the provided client ID and secret.
     * @param sender The Xenon {@link ServiceHost} object to send the authentication request.
     * @param cspUri The URI of the CSP tenant to authenticate against.
     * @param clientId The client ID used to authenticate with CSP.
     * @param clientSecret The client secret used to authenticate with CSP.
     * @param expirationTime Expiration to set on the login operation, or null to keep the default.
     * @return a {@link DeferredResult} for the CSP access token.
     */
    public DeferredResult<String> getAccessToken (ServiceHost sender, String cspUri, String clientId,
                                                  String clientSecret, Long expirationTime) throws Exception {
        // Unlike the refresh-token path, credentials are checked even when a cached token exists,
        // because they form the cache key.
        Validate.notBlank(clientId);
        Validate.notBlank(clientSecret);

        // The header doubles as the cache key. For id "a" and secret "b" it is "Basic YTpi".
        final String authHeader = getEncodedAuthorizationHeader(clientId, clientSecret);

        // Skip ahead if we have a cached token.
        final TokenTuple tuple = accessTokenCache.computeIfAbsent(authHeader, key -> new TokenTuple());
        synchronized (tuple) {
            if (tuple.accessToken != null && tuple.accessTokenExpiration - EXPIRATION_TIME_MARGIN > System.currentTimeMillis()) {
                return DeferredResult.completed(tuple.accessToken);
            }
        }

        Validate.notNull(sender);
        Validate.notBlank(cspUri, "cspUri");

        URI authorizeUri = UriUtils.buildUri(new URI(cspUri), LOGIN_ENDPOINT);
        Operation operation = Operation.createPost(authorizeUri)
                .setContentType("application/x-www-form-urlencoded")
                .addRequestHeader("authorization", authHeader)
                .setBody(CLIENT_CREDENTIALS_BODY)
                .setReferer(sender.getPublicUri());

        // The value is handed to Operation.setExpiration unchanged, so it is an absolute deadline
        // in microseconds, the form Utils.fromNowMicrosUtc produces. null leaves the operation's
        // own default deadline.
        if (expirationTime != null) {
            operation.setExpiration(expirationTime);
        }

        return sender.sendWithDeferredResult(operation)
                .thenApply(op -> handleLoginResponse(tuple, op));
    }

    private String getEncodedAuthorizationHeader(String clientId, String clientSecret) {
        // getBytes() uses the JVM default charset, so the encoding of non-ASCII ids or secrets
        // depends on the platform.
        return "Basic " + new String(Base64.getEncoder().encode((clientId + ":" + clientSecret).getBytes()));
    }

    /**
     * Same update as handleAuthorizeResponse. The tuple is the map entry itself, so writing it
     * refreshes the cache.
     */
    private String handleLoginResponse(TokenTuple tuple, Operation op) {
        final CspResponse response = op.getBody(CspResponse.class);
        synchronized (tuple) {
            tuple.accessToken = response.accessToken;
            tuple.accessTokenExpiration = System.currentTimeMillis() +
                    TimeUnit.SECONDS.toMillis(response.expiresIn);
        }
        return response.accessToken;
    }

    /**
     * Empties both refresh-token and client-credential entries, since they share one map.
     */
    void clearCachedAccessTokens() {
        accessTokenCache.clear();
    }

    /**
     * Gson field names follow the JSON keys. Only accessToken and expiresIn are read here.
     * expiresIn is a primitive, so an absent value is 0.
     */
    static class CspResponse {
        @SerializedName("access_token")
        public String accessToken;
        @SerializedName("refresh_token")
        public String refreshToken;
        @SerializedName("id_token")
        public String idToken;
        @SerializedName("token_type")
        public String tokenType;
        @SerializedName("expires_in")
        public long expiresIn;
        @SerializedName("scope")
        public String scope;
    }

    /**
     * A null accessToken means no token has been stored yet. accessTokenExpiration is in epoch
     * milliseconds.
     */
    private static class TokenTuple {
        String accessToken;
        long accessTokenExpiration;
    }
}
