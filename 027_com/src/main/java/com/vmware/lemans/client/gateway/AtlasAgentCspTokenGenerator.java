/*
 * Fetches a CSP token for an agent from an identity-agent token endpoint, using HTTP Basic
 * credentials built from environment configuration. The constructor reads all settings once from
 * environment variables and throws IllegalStateException if any is missing. acquireToken then
 * sends one asynchronous GET per call. Each outcome branch calls the caller's BiConsumer either
 * with a token and a null error, or with a null token and the failure cause.
 */
package com.vmware.lemans.client.gateway;

import com.vmware.lemans.commons.base.utils.UriUtils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.json.Json;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasAgentCspTokenGenerator implements CspTokenGenerator {
    public static final String TOKEN_FACTORY_CSP_TOKEN_PATH = "/agents/identity-agent/identity/token";
    public static final String TOKEN_FACTORY_URL_KEY = "GW_BASE_URL";
    public static final String AGENT_SESSION_ID_KEY = "AGENT_SESSION_ID";
    public static final String AGENT_BASE_URL = "AGENT_BASE_URL";

    private static final Logger logger = LoggerFactory.getLogger(AtlasAgentCspTokenGenerator.class);

    private final URI cspTokenUri;
    private final String agentName;
    private final String sessionId;

    private final WebClient webClient;

    public AtlasAgentCspTokenGenerator(WebClient webClient) {
        this (webClient, null);
    }

    /**
     * An explicit cspTokenUri skips the GW_BASE_URL lookup, but AGENT_SESSION_ID and
     * AGENT_BASE_URL are still read from the environment, so both must be set in either case.
     */
    public AtlasAgentCspTokenGenerator(WebClient webClient,
                                                  URI cspTokenUri) {
        if (cspTokenUri != null) {
            this.cspTokenUri = cspTokenUri;
        } else {
            URI uri = URI.create(getConfig(TOKEN_FACTORY_URL_KEY));
            this.cspTokenUri = UriUtils.buildUri(uri, TOKEN_FACTORY_CSP_TOKEN_PATH);
        }

        this.sessionId = getConfig(AGENT_SESSION_ID_KEY);
        this.agentName = getAgentName(URI.create(getConfig(AGENT_BASE_URL)));
        this.webClient = webClient;
    }

    /**
     * Target for JSON decoding of a successful response body; only the token field is read from
     * it.
     */
    private static class AltasCspServiceResponse {
        public String token;
    }

    // The agent name is the second segment of the agent base URL path.
    private String getAgentName(URI agentBaseUrl) {
        // A path with a leading slash splits with an empty first element, so /agents/foo gives
        // ["", "agents", "foo"] and index 2 yields foo; a path with fewer than two segments throws
        // IndexOutOfBoundsException, which surfaces during construction.
        return Arrays.asList(agentBaseUrl.getPath().split("/")).get(2);
    }

    @Override
    public void acquireToken(BiConsumer<String, Throwable> handler) {
        // The credentials are agentName:sessionId, UTF-8 encoded and then Base64 encoded for the
        // Basic Authorization header sent below.
        String base64key = Base64.getEncoder()
                .encodeToString((agentName + ":" + sessionId)
                        .getBytes(StandardCharsets.UTF_8));

        Handler<AsyncResult<HttpResponse<Buffer>>> responseHandler = res -> {
            // A transport-level failure, such as a connection error, is passed on with a null
            // token.
            if (res.failed()) {
                logger.error("Failed getting CSP token {}", res.cause().toString());
                handler.accept(null, res.cause());
            } else {
                HttpResponse<Buffer> result = res.result();
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // is reported as an IllegalStateException carrying the status and the response
                // body.
                if (result.statusCode() != 200) {
                    String errorMsg = String.format("Failed getting CSP token, status code: %d, server response: %s",
                            result.statusCode(), result.bodyAsString());
                    logger.error(errorMsg);
                    handler.accept(null, new IllegalStateException(errorMsg));
                } else {
                    // Decode errors are caught and handed to the handler as the failure rather
                    // than escaping the response callback.
                    try {
                        AltasCspServiceResponse altasCspServiceResponse =
                                Json.decodeValue(result.body(), AltasCspServiceResponse.class);
                        handler.accept(altasCspServiceResponse.token, null);
                    } catch (Exception e) {
                        logger.error("Failed getting CSP token", e);
                        handler.accept(null, e);
                    }
                }
            }
        };

        // requestAbs takes the full URI resolved in the constructor; this call returns at once,
        // and the outcome arrives later on responseHandler.
        webClient.requestAbs(HttpMethod.GET, this.cspTokenUri.toString())
                .putHeader(HttpHeaderNames.AUTHORIZATION.toString(), "Basic " + base64key)
                .send(responseHandler);
    }

    /**
     * Reads the process environment on every call; a missing variable is logged and thrown as
     * IllegalStateException, while an empty value is returned unchanged.
     */
    private String getConfig(String key) {
        Map<String, String> map = System.getenv();
        if (map.get(key) == null) {
            String errorMsg = "Missing system environment variable " + key;
            logger.error(errorMsg);
            throw new IllegalStateException(errorMsg);
        } else {
            return map.get(key);
        }
    }
}
