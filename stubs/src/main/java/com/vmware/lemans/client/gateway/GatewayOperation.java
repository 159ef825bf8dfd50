// Stand-in for the gateway client library's GatewayOperation (not on Maven Central): action, path,
// headers and body of a request sent through the gateway.
package com.vmware.lemans.client.gateway;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class GatewayOperation<T extends GatewayOperation<T>> {

    public enum Action {
        GET, POST, PATCH, PUT, DELETE
    }

    protected URI uri;
    protected Action action;
    protected Object body;
    protected String contentType = "application/json";
    protected Map<String, String> headers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public T setBody(Object body) {
        this.body = body;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setContentType(String contentType) {
        this.contentType = contentType;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addRequestHeader(String name, String value) {
        headers.put(name, value);
        return (T) this;
    }

    public URI getUri() {
        return uri;
    }

    public Action getAction() {
        return action;
    }

    public Object getBody() {
        return body;
    }

    public String getContentType() {
        return contentType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
