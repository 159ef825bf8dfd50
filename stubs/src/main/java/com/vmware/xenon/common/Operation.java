// Stand-in for the Xenon service framework's Operation (the framework is not on Maven Central): one
// request and its response, with headers, body, status and a completion called once when it ends.
package com.vmware.xenon.common;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class Operation {

    public static final int STATUS_CODE_OK = 200;
    public static final int STATUS_CODE_BAD_METHOD = 405;
    public static final int STATUS_CODE_SERVER_FAILURE_THRESHOLD = 500;
    public static final String REPLICATION_QUORUM_HEADER = "x-xenon-replication-quorum";
    public static final String REPLICATION_QUORUM_HEADER_VALUE_ALL = "all";
    public static final String MEDIA_TYPE_APPLICATION_JSON = "application/json";

    /**
     * Who sent an operation and the claims of their token.
     */
    public static class AuthorizationContext {
        private final Claims claims = new Claims();

        public Claims getClaims() {
            return claims;
        }
    }

    public static class Claims {
        private final Map<String, String> properties = new HashMap<>();

        public Map<String, String> getProperties() {
            return properties;
        }
    }

    @FunctionalInterface
    public interface CompletionHandler {
        void handle(Operation completedOp, Throwable failure);
    }

    private static final AtomicLong ID_COUNTER = new AtomicLong();

    private final long id = ID_COUNTER.incrementAndGet();
    private URI uri;
    private Service.Action action;
    private Object body;
    private int statusCode = STATUS_CODE_OK;
    private String contentType = MEDIA_TYPE_APPLICATION_JSON;
    private URI referer;
    private long expirationMicrosUtc;
    private final Map<String, String> requestHeaders = new HashMap<>();
    private final Map<String, String> responseHeaders = new HashMap<>();
    private CompletionHandler completion;
    private Consumer<Operation> headersReceivedHandler;
    private Consumer<ServerSentEvent> serverSentEventHandler;
    private AuthorizationContext authorizationContext;
    private final java.util.Set<String> pragmas = new java.util.HashSet<>();

    private static Operation create(URI uri, Service.Action action) {
        Operation op = new Operation();
        op.uri = uri;
        op.action = action;
        return op;
    }

    public static Operation createGet(ServiceHost host, String path) {
        return createGet(UriUtils.buildUri(host.getUri(), path));
    }

    public static Operation createPost(ServiceHost host, String path) {
        return createPost(UriUtils.buildUri(host.getUri(), path));
    }

    public static Operation createGet(URI uri) {
        return create(uri, Service.Action.GET);
    }

    public static Operation createPost(URI uri) {
        return create(uri, Service.Action.POST);
    }

    public static Operation createPatch(URI uri) {
        return create(uri, Service.Action.PATCH);
    }

    public static Operation createPut(URI uri) {
        return create(uri, Service.Action.PUT);
    }

    public static Operation createDelete(URI uri) {
        return create(uri, Service.Action.DELETE);
    }

    public static void failActionNotSupported(Operation op) {
        op.setStatusCode(STATUS_CODE_BAD_METHOD);
        op.fail(new IllegalStateException("Action not supported: " + op.getAction()));
    }

    public long getId() {
        return id;
    }

    public URI getUri() {
        return uri;
    }

    public Operation setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    public Service.Action getAction() {
        return action;
    }

    public Operation setAction(Service.Action action) {
        this.action = action;
        return this;
    }

    public Operation setBody(Object body) {
        this.body = body;
        return this;
    }

    public Operation setBodyNoCloning(Object body) {
        return setBody(body);
    }

    public Object getBodyRaw() {
        return body;
    }

    public <T> T getBody(Class<T> type) {
        if (body == null || type.isInstance(body)) {
            return type.cast(body);
        }
        return Utils.fromJson(body, type);
    }

    public Object getBody() {
        return body;
    }

    public boolean hasBody() {
        return body != null;
    }

    public ServiceErrorResponse getErrorResponseBody() {
        return body == null ? null : getBody(ServiceErrorResponse.class);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Operation setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public Operation setContentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public URI getReferer() {
        return referer;
    }

    public Operation setReferer(URI referer) {
        this.referer = referer;
        return this;
    }

    public Operation setReferer(String referer) {
        this.referer = URI.create(referer);
        return this;
    }

    public long getExpirationMicrosUtc() {
        return expirationMicrosUtc;
    }

    public Operation setExpiration(long expirationMicrosUtc) {
        this.expirationMicrosUtc = expirationMicrosUtc;
        return this;
    }

    public Operation addRequestHeader(String name, String value) {
        requestHeaders.put(name.toLowerCase(), value);
        return this;
    }

    public String getRequestHeader(String name) {
        return requestHeaders.get(name.toLowerCase());
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public Operation addResponseHeader(String name, String value) {
        responseHeaders.put(name.toLowerCase(), value);
        return this;
    }

    public String getResponseHeader(String name) {
        return responseHeaders.get(name.toLowerCase());
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public Operation setCompletion(CompletionHandler completion) {
        this.completion = completion;
        return this;
    }

    public CompletionHandler getCompletion() {
        return completion;
    }

    public Operation setHeadersReceivedHandler(Consumer<Operation> handler) {
        this.headersReceivedHandler = handler;
        return this;
    }

    public Consumer<Operation> getHeadersReceivedHandler() {
        return headersReceivedHandler;
    }

    public Operation setServerSentEventHandler(Consumer<ServerSentEvent> handler) {
        this.serverSentEventHandler = handler;
        return this;
    }

    public Consumer<ServerSentEvent> getServerSentEventHandler() {
        return serverSentEventHandler;
    }

    /**
     * Adds a completion that runs after the one already set.
     */
    public Operation nestCompletion(CompletionHandler nested) {
        // Unlike Xenon, where nestCompletion runs the new handler first and the earlier one runs
        // only when that handler calls complete or fail on the operation, this stub calls both
        // handlers itself, the earlier one first; complete and fail clear the completion before
        // calling it, so a nested handler that calls complete again reaches nothing.
        CompletionHandler previous = completion;
        completion = previous == null ? nested : (o, e) -> {
            try {
                previous.handle(o, e);
            } finally {
                nested.handle(o, e);
            }
        };
        return this;
    }

    public Operation addPragmaDirective(String directive) {
        pragmas.add(directive);
        return this;
    }

    public boolean hasPragmaDirective(String directive) {
        return pragmas.contains(directive);
    }

    public AuthorizationContext getAuthorizationContext() {
        return authorizationContext;
    }

    public Operation setAuthorizationContext(AuthorizationContext authorizationContext) {
        this.authorizationContext = authorizationContext;
        return this;
    }

    public void sendWith(ServiceRequestSender sender) {
        sender.sendRequest(this);
    }

    public void complete() {
        CompletionHandler c = completion;
        completion = null;
        if (c != null) {
            c.handle(this, null);
        }
    }

    public void fail(Throwable e) {
        if (statusCode < STATUS_CODE_SERVER_FAILURE_THRESHOLD && statusCode != STATUS_CODE_BAD_METHOD
                && statusCode < 400) {
            statusCode = STATUS_CODE_SERVER_FAILURE_THRESHOLD;
        }
        if (body == null) {
            ServiceErrorResponse error = new ServiceErrorResponse();
            error.message = e.getMessage();
            error.statusCode = statusCode;
            body = error;
        }
        CompletionHandler c = completion;
        completion = null;
        if (c != null) {
            c.handle(this, e);
        }
    }

    public void fail(int statusCode) {
        this.statusCode = statusCode;
        fail(new IllegalStateException("Request failed with status " + statusCode));
    }
}
