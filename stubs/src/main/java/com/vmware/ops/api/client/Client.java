/*
 * Stand-in for the Operations (vROps) suite-api client library's Client, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * It sends JSON over HTTP(S) to the server URL the caller configures, with a token acquired from the
 * server for the caller's user name and password. Builder options without an effect here
 * (JSON is the only format, internal and older-server APIs are not told apart) are accepted and kept.
 */
package com.vmware.ops.api.client;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.ops.api.client.controllers.ApiVersionsClient;
import com.vmware.ops.api.client.controllers.MetadataClient;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.client.controllers.UserAndAuthManagementClient;
import com.vmware.ops.api.client.exceptions.AuthException;
import com.vmware.ops.api.client.exceptions.ServerException;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.UsernamePassword;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Client {
    private static final String TOKEN_PREFIX = "vRealizeOpsToken ";

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final ClientConfig config;
    private final SSLSocketFactory socketFactory;
    private String token;

    private Client(ClientConfig config) {
        this.config = config;
        this.socketFactory = config.serverUrl.startsWith("https") ? socketFactory(config) : null;
    }

    public ResourcesClient resourcesClient() {
        return new ResourcesClient(this);
    }

    public UserAndAuthManagementClient userAndAuthManagementClient() {
        return new UserAndAuthManagementClient(this);
    }

    public MetadataClient metadataClient() {
        return new MetadataClient(this);
    }

    public ApiVersionsClient apiVersionsClient() {
        return new ApiVersionsClient(this);
    }

    /** Acquires a token for the given credentials; no token is needed for this call itself. */
    public AuthToken acquireToken(UsernamePassword credentials) {
        return send("POST", "/api/auth/token/acquire", null, credentials, AuthToken.class, false);
    }

    /**
     * Sends one request under the server URL. Query values that are lists become repeated
     * parameters; null values are left out. 401 and 403 answers raise a ServerException caused by
     * an AuthException, other error answers and I/O failures ServerException; 404 gives null.
     */
    public <T> T send(String method, String path, Map<String, ?> query, Object body, Class<T> type) {
        return send(method, path, query, body, type, true);
    }

    private synchronized <T> T send(String method, String path, Map<String, ?> query, Object body, Class<T> type,
            boolean authorized) {
        if (authorized && token == null) {
            token = acquireToken(config.credentials.get()).getToken();
        }
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(config.serverUrl + path + queryString(query))
                    .openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(socketFactory);
                if (config.ignoreHostName) {
                    ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
                }
            }
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            if (authorized) {
                conn.setRequestProperty("Authorization", TOKEN_PREFIX + token);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    MAPPER.writeValue(out, body);
                }
            }
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                if (authorized) {
                    token = null;
                }
                String refused = "Server refused the request " + method + " " + path + ": HTTP " + status;
                throw new ServerException(refused, new AuthException(refused));
            }
            if (status == HttpURLConnection.HTTP_NOT_FOUND) {
                return null;
            }
            if (status >= 400) {
                throw new ServerException("Server failed the request " + method + " " + path + ": HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                byte[] content = in.readAllBytes();
                return type == Void.class || content.length == 0 ? null : MAPPER.readValue(content, type);
            }
        } catch (IOException e) {
            throw new ServerException("Request " + method + " " + path + " failed: " + e.getMessage(), e);
        }
    }

    private static String queryString(Map<String, ?> query) {
        if (query == null) {
            return "";
        }
        StringBuilder s = new StringBuilder();
        for (Map.Entry<String, ?> e : query.entrySet()) {
            Object value = e.getValue();
            for (Object v : value instanceof List ? (List<?>) value : java.util.Collections.singletonList(value)) {
                if (v != null) {
                    s.append(s.length() == 0 ? '?' : '&').append(encode(e.getKey())).append('=').append(encode(v.toString()));
                }
            }
        }
        return s.toString();
    }

    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static SSLSocketFactory socketFactory(ClientConfig config) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            if (!Boolean.parseBoolean(config.verify)) {
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } }, null);
            } else if (config.trustStore != null) {
                KeyStore store = KeyStore.getInstance(config.trustStoreType != null ? config.trustStoreType
                        : KeyStore.getDefaultType());
                try (InputStream in = new FileInputStream(config.trustStore)) {
                    store.load(in, config.trustStorePassword != null ? config.trustStorePassword.toCharArray() : null);
                }
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(store);
                context.init(null, tmf.getTrustManagers(), null);
            } else {
                return (SSLSocketFactory) SSLSocketFactory.getDefault();
            }
            return context.getSocketFactory();
        } catch (Exception e) {
            throw new ServerException("Cannot set up TLS for " + config.serverUrl + ": " + e.getMessage(), e);
        }
    }

    public static class ClientConfig {
        private Supplier<UsernamePassword> credentials;
        private boolean json;
        private String serverUrl;
        private String verify = "true";
        private boolean ignoreHostName;
        private boolean internalApis;
        private String trustStore;
        private String trustStoreType;
        private String trustStorePassword;
        private boolean olderServers;

        public static Builder builder() {
            return new Builder();
        }

        public Client newClient() {
            return new Client(this);
        }

        public static class Builder {
            private final ClientConfig config = new ClientConfig();

            public Builder tokenAuth(Supplier<UsernamePassword> credentials) {
                config.credentials = credentials;
                return this;
            }

            public Builder useJson() {
                config.json = true;
                return this;
            }

            public Builder serverUrl(String serverUrl) {
                config.serverUrl = serverUrl;
                return this;
            }

            public Builder verify(String verify) {
                config.verify = verify;
                return this;
            }

            public Builder ignoreHostName(boolean ignoreHostName) {
                config.ignoreHostName = ignoreHostName;
                return this;
            }

            public Builder useInternalApis(boolean internalApis) {
                config.internalApis = internalApis;
                return this;
            }

            public Builder withTrustStore(String trustStore) {
                config.trustStore = trustStore;
                return this;
            }

            public Builder withTrustStoreType(String trustStoreType) {
                config.trustStoreType = trustStoreType;
                return this;
            }

            public Builder withTrustStorePassword(String trustStorePassword) {
                config.trustStorePassword = trustStorePassword;
                return this;
            }

            public Builder allowClientToCommunicateWithOlderServers(boolean olderServers) {
                config.olderServers = olderServers;
                return this;
            }

            public ClientConfig build() {
                return config;
            }
        }
    }
}
