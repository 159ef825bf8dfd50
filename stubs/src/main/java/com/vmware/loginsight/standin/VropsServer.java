// Stand-in for an Operations (vROps) server's suite-api on loopback (JDK com.sun.net.httpserver over
// HTTPS): token acquisition for one user, the current version, posted events (alert
// notifications), resources (adapter registration, their lookup by kind or query, children,
// properties, deletion) and posted metrics, which it keeps in memory. Any other path answers 404.
// Not the real server.
package com.vmware.loginsight.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * handle reads the whole request body as JSON and lets the token endpoint through without
 * authorization. Every other request must carry the one fixed token. Resources registered by POST
 * or addResource, the children map filled by relationship posts, and the events and stats lists
 * are in-memory state that callers can read through the public fields.
 */
public class VropsServer {
    private static final String API = "/suite-api/api";
    private static final ObjectMapper mapper = new ObjectMapper();

    private final String username;
    private final String password;
    /**
     * A single token serves the whole life of the server, and every acquire returns it. The
     * validity sent back is only reported and never enforced here, unlike the real server, where
     * tokens lapse.
     */
    private final String token = UUID.randomUUID().toString();
    public final List<JsonNode> events = new CopyOnWriteArrayList<>();
    public final List<ObjectNode> resources = new CopyOnWriteArrayList<>();
    public final List<JsonNode> stats = new CopyOnWriteArrayList<>();
    public final Map<String, List<String>> children = new ConcurrentHashMap<>();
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

    /** Adds a resource {"resourceKey":{name, adapterKindKey, resourceKindKey, resourceIdentifiers}} with a new identifier. */
    public ObjectNode addResource(JsonNode resource) {
        ObjectNode stored = resource.deepCopy();
        stored.put("identifier", UUID.randomUUID().toString());
        resources.add(stored);
        return stored;
    }

    private String list(String adapterKind, String resourceKind, String name, String query) throws IOException {
        int page = 0;
        int pageSize = Integer.MAX_VALUE;
        for (String param : params(query)) {
            if (param.startsWith("page=")) {
                page = Integer.parseInt(param.substring("page=".length()));
            } else if (param.startsWith("pageSize=")) {
                pageSize = Integer.parseInt(param.substring("pageSize=".length()));
            }
        }
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode resource : resources) {
            JsonNode key = resource.path("resourceKey");
            if (!hasIdentifiers(key, query)) {
                continue;
            }
            if ((adapterKind == null || adapterKind.equals(key.path("adapterKindKey").asText()))
                    && (resourceKind == null || resourceKind.equals(key.path("resourceKindKey").asText()))
                    && (name == null || name.equals(key.path("name").asText()))) {
                found.add(resource);
            }
        }
        found = found.subList(Math.min(found.size(), page * pageSize), Math.min(found.size(), (page + 1) * pageSize));
        return resourceList(found);
    }

    private static String resourceList(List<ObjectNode> found) throws IOException {
        return mapper.writeValueAsString(mapper.createObjectNode().set("resourceList", mapper.valueToTree(found)));
    }

    /** The query's decoded NAME=VALUE parameters. */
    private static List<String> params(String query) {
        List<String> params = new ArrayList<>();
        for (String param : query == null ? new String[0] : query.split("&")) {
            params.add(URLDecoder.decode(param, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Query parameters identifiers[NAME]=VALUE must all be among the resource's identifiers. */
    private static boolean hasIdentifiers(JsonNode key, String query) {
        for (String param : params(query)) {
            if (param.startsWith("identifiers[")) {
                String name = param.substring("identifiers[".length(), param.indexOf(']'));
                String value = param.substring(param.indexOf('=') + 1);
                boolean found = false;
                for (JsonNode identifier : key.path("resourceIdentifiers")) {
                    found |= name.equals(identifier.path("identifierType").path("name").asText())
                            && value.equals(identifier.path("value").asText());
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    private static String first(JsonNode values) {
        return values.isArray() && values.size() > 0 ? values.get(0).asText() : null;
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
            // The version is fixed in this stub, whereas the real server reports the release it
            // runs.
            send(ex, 200, "{\"major\":8,\"minor\":18,\"releaseName\":\"stand-in\"}");
        } else if (method.equals("POST") && path.equals(API + "/events")) {
            events.add(body);
            send(ex, 200, "");
        } else if (method.equals("POST") && path.startsWith(API + "/resources/adapterkinds/")) {
            send(ex, 201, mapper.writeValueAsString(addResource(body)));
        } else if (method.equals("POST") && path.equals(API + "/resources/query")) {
            send(ex, 200, list(first(body.path("adapterKind")), first(body.path("resourceKind")), first(body.path("name")),
                    ex.getRequestURI().getQuery()));
        } else if (method.equals("GET") && path.matches(API + "/adapterkinds/[^/]+/resourcekinds/[^/]+/resources")) {
            String[] parts = path.split("/");
            String query = ex.getRequestURI().getQuery();
            String name = null;
            for (String param : params(query)) {
                if (param.startsWith("name=")) {
                    name = param.substring("name=".length());
                }
            }
            send(ex, 200, list(parts[4], parts[6], name, query));
        } else if (method.equals("POST") && path.equals(API + "/resources/stats")) {
            stats.add(body);
            send(ex, 200, "");
        } else if (method.equals("POST") && path.endsWith("/relationships/children")) {
            List<String> ids = children.computeIfAbsent(path.split("/")[4], k -> new CopyOnWriteArrayList<>());
            body.path("uuids").forEach(id -> ids.add(id.asText()));
            send(ex, 200, "");
        } else if (method.equals("GET") && path.endsWith("/relationships/children")) {
            List<String> ids = children.getOrDefault(path.split("/")[4], new ArrayList<>());
            List<ObjectNode> found = new ArrayList<>();
            String page = ex.getRequestURI().getQuery();
            for (ObjectNode resource : resources) {
                // Children appear only when the query is absent or contains page=0, and pageSize
                // is ignored, so any later page comes back empty in this stub.
                if (ids.contains(resource.path("identifier").asText()) && (page == null || page.contains("page=0"))) {
                    found.add(resource);
                }
            }
            send(ex, 200, resourceList(found));
        } else if (method.equals("GET") && path.endsWith("/properties")) {
            // Properties are always empty here, whereas the real server returns the resource's
            // stored properties.
            send(ex, 200, "{\"resourceProperties\":[]}");
        } else if (method.equals("DELETE") && path.startsWith(API + "/resources/")) {
            resources.removeIf(r -> path.endsWith("/" + r.path("identifier").asText()));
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
