package com.vmware.log.forwarder.httpclient;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.util.EntityUtils;

/**
 * Started asynchronous HTTP clients, kept by name so that processors posting to one destination
 * share one client.
 */
public class HttpClientUtils {

    private static final Map<String, CloseableHttpAsyncClient> httpClients = new ConcurrentHashMap<>();

    /**
     * Creates and starts the client of this name, unless it exists. With useSystemProperties the
     * client takes its proxy and TLS settings from the JVM's system properties.
     */
    public static synchronized CloseableHttpAsyncClient createAsyncHttpClient(String name, int timeoutMillis,
            Boolean useSystemProperties) {
        CloseableHttpAsyncClient existing = httpClients.get(name);
        if (existing != null) {
            return existing;
        }
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeoutMillis)
                .setSocketTimeout(timeoutMillis)
                .setConnectionRequestTimeout(timeoutMillis)
                .build();
        HttpAsyncClientBuilder builder = HttpAsyncClients.custom().setDefaultRequestConfig(requestConfig);
        if (Boolean.TRUE.equals(useSystemProperties)) {
            builder.useSystemProperties();
        }
        CloseableHttpAsyncClient client = builder.build();
        client.start();
        httpClients.put(name, client);
        return client;
    }

    public static CloseableHttpAsyncClient getHttpClient(String name) {
        return httpClients.get(name);
    }

    public static String readResponse(HttpResponse response) throws IOException {
        return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity());
    }

    /**
     * Closes every client; the host calls it when it stops.
     */
    public static synchronized void closeAll() {
        httpClients.values().forEach(client -> {
            try {
                client.close();
            } catch (IOException e) {
                // closing anyway
            }
        });
        httpClients.clear();
    }
}
