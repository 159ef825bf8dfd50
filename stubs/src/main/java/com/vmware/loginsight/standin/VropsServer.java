// Stand-in for an Operations (vROps) server's suite-api on loopback (JDK com.sun.net.httpserver over
// HTTPS): token acquisition for one user, the current version, and posted events (alert
// notifications), which it keeps in memory. Any other path answers 404. Not the real server.
package com.vmware.loginsight.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

public class VropsServer {
    private static final String API = "/suite-api/api";
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String username;
    private final String password;
    private final String token = UUID.randomUUID().toString();
    public final List<JsonNode> events = new CopyOnWriteArrayList<>();
    private HttpsServer server;

    public VropsServer(String username, String password) {
        this.username = username;
        this.password = password;
    }

    /** Serves https://127.0.0.1:PORT/suite-api with the given TLS context. */
    public void start(int port, SSLContext sslContext) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        JsonNode body = null;
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (raw.length > 0) {
            body = mapper.readTree(raw);
        }
        if (method.equals("POST") && path.equals(API + "/auth/token/acquire")) {
            if (body != null && username.equals(body.path("username").asText()) && password.equals(body.path("password").asText())) {
                send(ex, 200, "{\"token\":\"" + token + "\",\"validity\":" + (System.currentTimeMillis() + 3600000) + "}");
            } else {
                send(ex, 401, "{\"message\":\"Invalid credentials\"}");
            }
            return;
        }
        if (!("vRealizeOpsToken " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            send(ex, 401, "{\"message\":\"Not authorized\"}");
        } else if (method.equals("GET") && path.equals(API + "/versions/current")) {
            send(ex, 200, "{\"major\":8,\"minor\":18,\"releaseName\":\"stand-in\"}");
        } else if (method.equals("POST") && path.equals(API + "/events")) {
            events.add(body);
            send(ex, 200, "");
        } else {
            send(ex, 404, "{\"message\":\"Not found\"}");
        }
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
