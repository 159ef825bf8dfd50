// Stand-in for the gateway client library's HttpClientFactory (not on Maven Central): builds Vert.x
// HTTP and web clients from a few options.
package com.vmware.lemans.client;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpClient;
import io.vertx.core.http.HttpClientOptions;
import io.vertx.core.net.ProxyOptions;
import io.vertx.ext.web.client.WebClient;
import io.vertx.ext.web.client.WebClientOptions;

public class HttpClientFactory {

    public static class Builder {
        private Vertx vertx;
        private boolean useNetworkProxy;
        private boolean ssl;
        private int maxPoolSize = HttpClientOptions.DEFAULT_MAX_POOL_SIZE;
        private int maxChunkSize = HttpClientOptions.DEFAULT_MAX_CHUNK_SIZE;
        private int maxWebSocketMessageSize = HttpClientOptions.DEFAULT_MAX_WEBSOCKET_MESSAGE_SIZE;

        public Builder vertx(Vertx vertx) {
            this.vertx = vertx;
            return this;
        }

        public Builder useNetworkProxy(boolean useNetworkProxy) {
            this.useNetworkProxy = useNetworkProxy;
            return this;
        }

        public Builder ssl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public Builder maxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
            return this;
        }

        public Builder maxChunkSize(int maxChunkSize) {
            this.maxChunkSize = maxChunkSize;
            return this;
        }

        public Builder maxWebSocketMessageSize(int maxWebSocketMessageSize) {
            this.maxWebSocketMessageSize = maxWebSocketMessageSize;
            return this;
        }

        private <T extends HttpClientOptions> T apply(T options) {
            options.setSsl(ssl).setMaxPoolSize(maxPoolSize).setMaxChunkSize(maxChunkSize)
                    .setMaxWebSocketMessageSize(maxWebSocketMessageSize);
            String proxyHost = System.getProperty("https.proxyHost", System.getProperty("http.proxyHost"));
            if (useNetworkProxy && proxyHost != null) {
                options.setProxyOptions(new ProxyOptions().setHost(proxyHost)
                        .setPort(Integer.getInteger("https.proxyPort", Integer.getInteger("http.proxyPort", 3128))));
            }
            return options;
        }
    }

    public static HttpClient createHttpClient(Builder builder) {
        return builder.vertx.createHttpClient(builder.apply(new HttpClientOptions()));
    }

    public static WebClient createWebClient(Builder builder) {
        return WebClient.create(builder.vertx, builder.apply(new WebClientOptions()));
    }
}
