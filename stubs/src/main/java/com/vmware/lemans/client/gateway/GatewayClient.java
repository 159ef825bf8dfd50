// Stand-in for the gateway client library's GatewayClient (not on Maven Central): sends a request to
// the gateway at the request's path, authenticated with the access key, and completes with the reply
// after the request's nested response handlers have run.
package com.vmware.lemans.client.gateway;

import com.vmware.lemans.commons.base.utils.Utils;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

public class GatewayClient {

    public static final String AUTH_HEADER = "x-xenon-auth-token";

    private final URI serverUri;
    private final String accessKey;
    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    public GatewayClient(URI serverUri, String accessKey) {
        this.serverUri = serverUri;
        this.accessKey = accessKey;
    }

    public CompletableFuture<GatewayResponse> sendRequest(GatewayRequest request) {
        String base = serverUri.toString().replaceAll("/+$", "");
        String path = request.getUri().toString();
        HttpRequest.Builder http = HttpRequest.newBuilder(URI.create(base + (path.startsWith("/") ? path : "/" + path)))
                .header("Content-Type", request.getContentType())
                .header(AUTH_HEADER, accessKey == null ? "" : accessKey);
        request.getHeaders().forEach(http::header);
        if (request.getTimeoutMicros() > 0) {
            http.timeout(Duration.ofMillis(Math.max(1, request.getTimeoutMicros() / 1000)));
        }
        Object body = request.getBody();
        HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
                : body instanceof byte[] ? HttpRequest.BodyPublishers.ofByteArray((byte[]) body)
                : HttpRequest.BodyPublishers.ofString(Utils.toJson(body));
        http.method(request.getAction().name(), publisher);
        return client.sendAsync(http.build(), HttpResponse.BodyHandlers.ofString()).thenApply(resp -> {
            GatewayResponse response = new GatewayResponse(resp.statusCode(), resp.body());
            for (GatewayResponse.GatewayResponseHandler handler : request.getGatewayResponseHandlers()) {
                response = handler.handle(response);
            }
            return response;
        });
    }
}
