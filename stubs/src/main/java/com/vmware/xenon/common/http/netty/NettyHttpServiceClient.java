// Stand-in for the Xenon service framework's NettyHttpServiceClient (the framework is not on Maven
// Central): sends operations over the JDK HTTP client, feeding text/event-stream responses to the
// operation's server-sent-event handler line by line.
package com.vmware.xenon.common.http.netty;

import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServerSentEvent;
import com.vmware.xenon.common.ServiceClient;
import com.vmware.xenon.common.ServiceHost;
import com.vmware.xenon.common.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiFunction;

import javax.net.ssl.SSLContext;

public class NettyHttpServiceClient implements ServiceClient {

    public static final int DEFAULT_CONNECTIONS_PER_HOST = 128;

    private final Map<String, Integer> connectionLimits = new ConcurrentHashMap<>();
    private String userAgent;
    private ExecutorService executor;
    private SSLContext sslContext;
    private HttpClient client;
    private int pendingRequestQueueLimit = DEFAULT_PENDING_REQUEST_QUEUE_LIMIT;
    private int requestPayloadSizeLimit = REQUEST_PAYLOAD_SIZE_LIMIT;

    public static ServiceClient create(String userAgent, ExecutorService executor,
            ScheduledExecutorService scheduledExecutor, ServiceHost host) {
        NettyHttpServiceClient c = new NettyHttpServiceClient();
        c.userAgent = userAgent;
        c.executor = executor;
        return c;
    }

    public static ServiceClient create(String userAgent, ExecutorService executor,
            ScheduledExecutorService scheduledExecutor) {
        return create(userAgent, executor, scheduledExecutor, null);
    }

    public void setOnPoolSelection(BiFunction<Operation, NettyChannelPool, NettyChannelPool> selection) {
    }

    public void setOnPoolSelectionForFailure(
            BiFunction<NettyChannelContext, NettyChannelPool, NettyChannelPool> selection) {
    }

    public void setHttpProxy(java.net.URI proxy) {
    }

    @Override
    public void start() {
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30));
        if (executor != null) {
            builder.executor(executor);
        }
        if (sslContext != null) {
            builder.sslContext(sslContext);
        }
        client = builder.build();
    }

    @Override
    public void stop() {
        client = null;
    }

    @Override
    public void sendRequest(Operation op) {
        send(op);
    }

    @Override
    public void send(Operation op) {
        if (client == null) {
            start();
        }
        HttpRequest.Builder request = HttpRequest.newBuilder(op.getUri());
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        op.getRequestHeaders().forEach(request::header);
        if (op.getExpirationMicrosUtc() > 0 && op.getServerSentEventHandler() == null) {
            long micros = op.getExpirationMicrosUtc() - Utils.getNowMicrosUtc();
            request.timeout(Duration.ofMillis(Math.max(1, micros / 1000)));
        }
        String body = op.hasBody() ? Utils.toJson(op.getBodyRaw()) : null;
        request.header("Content-Type", op.getContentType());
        request.method(op.getAction().name(), body == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body));
        client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofInputStream()).whenComplete((resp, e) -> {
            if (e != null) {
                op.fail(e);
                return;
            }
            try {
                op.setStatusCode(resp.statusCode());
                resp.headers().map().forEach((k, v) -> op.addResponseHeader(k, String.join(",", v)));
                String type = resp.headers().firstValue("content-type").orElse("");
                if (op.getHeadersReceivedHandler() != null) {
                    op.getHeadersReceivedHandler().accept(op);
                }
                if (type.startsWith("text/event-stream") && op.getServerSentEventHandler() != null) {
                    readEvents(resp.body(), op);
                    op.setBody(null);
                } else {
                    try (InputStream in = resp.body()) {
                        op.setBody(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                }
                if (resp.statusCode() >= 400) {
                    op.fail(new IllegalStateException("Request to " + op.getUri() + " failed: " + resp.statusCode()));
                } else {
                    op.complete();
                }
            } catch (Exception ex) {
                op.fail(ex);
            }
        });
    }

    private static void readEvents(InputStream in, Operation op) throws Exception {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            ServerSentEvent event = new ServerSentEvent();
            StringBuilder data = null;
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    if (data != null) {
                        event.data = data.toString();
                        op.getServerSentEventHandler().accept(event);
                    }
                    event = new ServerSentEvent();
                    data = null;
                    continue;
                }
                int colon = line.indexOf(':');
                String field = colon < 0 ? line : line.substring(0, colon);
                String value = colon < 0 ? "" : line.substring(colon + 1).trim();
                switch (field) {
                    case "id":
                        event.id = value;
                        break;
                    case "event":
                        event.event = value;
                        break;
                    case "retry":
                        event.retry = Long.parseLong(value);
                        break;
                    case "data":
                        data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void handleMaintenance(Operation op) {
        op.complete();
    }

    @Override
    public ServiceClient setSSLContext(SSLContext context) {
        this.sslContext = context;
        return this;
    }

    @Override
    public SSLContext getSSLContext() {
        return sslContext;
    }

    @Override
    public ServiceClient setConnectionLimitPerTag(String connectionTag, int limit) {
        connectionLimits.put(connectionTag, limit);
        return this;
    }

    @Override
    public int getConnectionLimitPerTag(String connectionTag) {
        return connectionLimits.getOrDefault(connectionTag, DEFAULT_CONNECTIONS_PER_HOST);
    }

    @Override
    public ServiceClient setPendingRequestQueueLimit(int limit) {
        this.pendingRequestQueueLimit = limit;
        return this;
    }

    @Override
    public int getPendingRequestQueueLimit() {
        return pendingRequestQueueLimit;
    }

    @Override
    public ServiceClient setRequestPayloadSizeLimit(int limit) {
        this.requestPayloadSizeLimit = limit;
        return this;
    }

    @Override
    public int getRequestPayloadSizeLimit() {
        return requestPayloadSizeLimit;
    }

    @Override
    public ConnectionPoolMetrics getConnectionPoolMetrics(boolean http2) {
        return new ConnectionPoolMetrics();
    }

    @Override
    public ConnectionPoolMetrics getConnectionPoolMetricsPerTag(String connectionTag) {
        return new ConnectionPoolMetrics();
    }
}
