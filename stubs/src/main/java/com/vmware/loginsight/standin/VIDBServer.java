// Stand-in for the vCenter identity broker (vIDB) sign-in service: a small loopback HTTP(S) server
// (JDK com.sun.net.httpserver) answering the calls aaa.vidb.VIDBConnector and OIDCConfigurationProvider
// make: vCenter session, tenant admin token, OAuth client create/delete, OIDC discovery, token,
// userinfo and SCIM user/group search. Users and groups are held in memory; not the real service.
package com.vmware.loginsight.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class VIDBServer implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern FILTER = Pattern.compile("(userName|displayName) (eq|sw) \"([^\"]*)\"");

    private final HttpServer server;
    private final String tenant;
    private final String adminUser;
    private final String adminPassword;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userGroups = new ConcurrentHashMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();

    /** Starts on 127.0.0.1 at a free port; HTTPS when sslContext is given, plain HTTP otherwise. */
    public VIDBServer(String tenant, String adminUser, String adminPassword, SSLContext sslContext) throws IOException {
        this.tenant = tenant;
        this.adminUser = adminUser;
        this.adminPassword = adminPassword;
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        if (sslContext != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Adds a user "name@domain" with its password and its groups ("group@domain"). */
    public void addUser(String userName, String password, List<String> groups) {
        passwords.put(userName, password);
        userGroups.put(userName, new ArrayList<>(groups));
    }

    /** A sign-in of userName at the authorize page: the code the browser brings back to the product. */
    public String signIn(String userName, String password) {
        if (!password.equals(passwords.get(userName))) {
            return null;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, userName);
        return code;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            String acs = "/acs/t/" + tenant;
            String scim = "/usergroup/t/" + tenant + "/scim/v2/";
            if (path.equals("/rest/com/vmware/cis/session") && method.equals("POST")) {
                String[] creds = basic(ex);
                if (creds == null || !creds[0].equals(adminUser) || !creds[1].equals(adminPassword)) {
                    send(ex, 401, Collections.singletonMap("errorMessage", "Invalid credentials"));
                    return;
                }
                String session = UUID.randomUUID().toString();
                tokens.put(session, adminUser);
                send(ex, 200, Collections.singletonMap("value", session));
            } else if (path.equals("/api/vcenter/identity/broker/tenants/" + tenant + "/admin-client")) {
                String session = ex.getRequestHeaders().getFirst("vmware-api-session-id");
                if (session == null || !tokens.containsKey(session)) {
                    send(ex, 401, Collections.singletonMap("errorMessage", "Invalid session"));
                    return;
                }
                send(ex, 200, token(adminUser));
            } else if (path.equals(acs + "/.well-known/openid-configuration")) {
                // The discovery document advertises authorize and jwks endpoints that this handler
                // does not serve; requests to them fall through to 404. signIn stands in for the
                // authorize page.
                String base = (server instanceof HttpsServer ? "https" : "http") + "://" + ex.getRequestHeaders().getFirst("Host");
                Map<String, Object> conf = new LinkedHashMap<>();
                conf.put("issuer", base + acs);
                conf.put("authorization_endpoint", base + acs + "/authorize");
                conf.put("token_endpoint", base + acs + "/token");
                conf.put("userinfo_endpoint", base + acs + "/userinfo");
                conf.put("jwks_uri", base + acs + "/jwks");
                send(ex, 200, conf);
            } else if (path.equals(acs + "/broker/oauth2-clients") && method.equals("POST")) {
                if (bearer(ex) == null) {
                    send(ex, 401, Collections.singletonMap("errorMessage", "Unauthorized"));
                    return;
                }
                Map<?, ?> request = JSON.readValue(read(ex.getRequestBody()), Map.class);
                String secret = UUID.randomUUID().toString();
                clients.put(String.valueOf(request.get("clientId")), secret);
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("clientId", request.get("clientId"));
                reply.put("secret", secret);
                send(ex, 201, reply);
            } else if (path.startsWith(acs + "/broker/oauth2-clients/") && method.equals("DELETE")) {
                clients.remove(path.substring(path.lastIndexOf('/') + 1));
                send(ex, 204, null);
            } else if (path.equals(acs + "/token") && method.equals("POST")) {
                String[] creds = basic(ex);
                if (creds == null || !creds[1].equals(clients.get(creds[0]))) {
                    send(ex, 401, Collections.singletonMap("errorMessage", "Invalid client"));
                    return;
                }
                Map<String, String> form = form(read(ex.getRequestBody()));
                // Any grant type other than authorization_code is treated as a client-credentials
                // grant for the client id. The code is single-use but is not bound to the client
                // or redirect URI, which OAuth 2.0 has the server check.
                String user = "authorization_code".equals(form.get("grant_type")) ? codes.remove(String.valueOf(form.get("code"))) : creds[0];
                if (user == null) {
                    send(ex, 400, Collections.singletonMap("errorMessage", "Invalid code"));
                    return;
                }
                send(ex, 200, token(user));
            } else if (path.equals(acs + "/userinfo")) {
                String user = bearer(ex);
                if (user == null || !passwords.containsKey(user)) {
                    send(ex, 401, Collections.singletonMap("errorMessage", "Unauthorized"));
                    return;
                }
                Map<String, Object> info = new LinkedHashMap<>();
                info.put("user_name", user.substring(0, user.indexOf('@')));
                info.put("email", user);
                info.put("group_names", userGroups.get(user));
                send(ex, 200, info);
            } else if (path.startsWith(scim)) {
                if (bearer(ex) == null) {
                    send(ex, 401, Collections.singletonMap("errorMessage", "Unauthorized"));
                    return;
                }
                send(ex, 200, search(path.substring(scim.length()), ex.getRequestURI().getRawQuery()));
            } else {
                send(ex, 404, Collections.singletonMap("errorMessage", "Not found: " + path));
            }
        } catch (RuntimeException e) {
            send(ex, 500, Collections.singletonMap("errorMessage", String.valueOf(e)));
        }
    }

    // SCIM search: "userName|displayName eq|sw "<value>"" [and domain eq "<domain>"]
    private Map<String, Object> search(String resource, String query) {
        // Only one userName or displayName eq/sw clause, plus an optional domain eq clause, is
        // understood. Any other SCIM filter gives an empty result here, rather than the
        // invalidFilter error SCIM defines.
        String filter = query == null ? "" : URLDecoder.decode(query.replaceFirst("^filter=", ""), StandardCharsets.UTF_8);
        Matcher m = FILTER.matcher(filter);
        List<Map<String, Object>> found = new ArrayList<>();
        if (m.find()) {
            boolean prefix = m.group(2).equals("sw");
            String value = m.group(3);
            Matcher d = Pattern.compile("domain eq \"([^\"]*)\"").matcher(filter);
            String domain = d.find() ? d.group(1) : null;
            if (resource.equals("Users")) {
                for (String user : passwords.keySet()) {
                    String[] nd = user.split("@", 2);
                    if ((prefix ? nd[0].startsWith(value) : nd[0].equals(value)) && (domain == null || domain.equals(nd[1]))) {
                        Map<String, Object> u = new LinkedHashMap<>();
                        u.put("userName", nd[0]);
                        u.put("emails", Collections.singletonList(Collections.singletonMap("value", user)));
                        List<Map<String, String>> groups = new ArrayList<>();
                        userGroups.get(user).forEach(g -> groups.add(Collections.singletonMap("display", g.split("@", 2)[0])));
                        u.put("groups", groups);
                        found.add(u);
                    }
                }
            } else {
                userGroups.values().stream().flatMap(List::stream).distinct().forEach(group -> {
                    String[] nd = group.split("@", 2);
                    if ((prefix ? nd[0].startsWith(value) : nd[0].equals(value)) && (domain == null || domain.equals(nd[1]))) {
                        found.add(Collections.singletonMap("displayName", nd[0]));
                    }
                });
            }
        }
        // The list response has no schemas attribute and no startIndex or itemsPerPage. SCIM list
        // responses carry schemas and use those fields for paging.
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("totalResults", found.size());
        reply.put("Resources", found);
        return reply;
    }

    /**
     * The reply lacks token_type, which OAuth 2.0 requires, and the id_token that OpenID Connect
     * returns from a code grant. The token is an opaque UUID kept until the server stops, so it
     * never expires despite expires_in.
     */
    private Map<String, Object> token(String user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", token);
        reply.put("expires_in", 3600);
        return reply;
    }

    private String bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
    }

    private static String[] basic(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] creds = new String(Base64.getMimeDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return creds.length == 2 ? creds : null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, body == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
