/*
 * Fetches a CSP token with a body-less POST to a fixed URI and passes the caller's BiConsumer
 * either (token, null) or (null, error).
 */
package com.vmware.lemans.client.gateway;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;
import io.vertx.core.buffer.Buffer;
import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.client.HttpResponse;
import io.vertx.ext.web.client.WebClient;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class POPAgentTokenGenerator implements CspTokenGenerator {
    private static final Logger logger = LoggerFactory.getLogger(POPAgentTokenGenerator.class);
    private final URI cspTokenUri;
    private final WebClient webClient;

    public POPAgentTokenGenerator(WebClient webClient, URI cspTokenUri) {
        this.cspTokenUri = cspTokenUri;
        this.webClient = webClient;
    }

    /**
     * Acquire CSP token asynchronously
     * @param handler asynchronous callback with token and exception or resulting error
     */
    @Override
    public void acquireToken(BiConsumer<String, Throwable> handler) {
        // A transport failure passes on its cause. A non-200 status becomes an
        // IllegalStateException carrying the status and body, for example 401 with the server's
        // error text.
        Handler<AsyncResult<HttpResponse<Buffer>>> responseHandler = res -> {
            if (res.failed()) {
                logger.error("Failed getting CSP token {}", res.cause().toString());
                handler.accept(null, res.cause());
                return;
            }

            final HttpResponse<Buffer> result = res.result();
            if (result.statusCode() != HttpURLConnection.HTTP_OK) {
                String errorMsg = String.format("Failed getting CSP token, status code: %d, server response: %s",
                        result.statusCode(), result.bodyAsString());
                logger.error(errorMsg);
                handler.accept(null, new IllegalStateException(errorMsg));
                return;
            }

            // The whole response body is taken as the token. If the caller's handler throws while
            // receiving it, the same handler is called again with (null, exception).
            try {
                handler.accept(result.bodyAsString(), null);
            } catch (Exception e) {
                logger.error("Failed getting CSP token", e);
                handler.accept(null, e);
            }
        };
        // No timeout is set on this request, and the method returns before the response arrives.
        webClient.requestAbs(HttpMethod.POST, cspTokenUri.toString())
                .send(responseHandler);
    }
}
