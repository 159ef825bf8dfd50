// Stand-in for the vIDM (identity manager) sign-in service: a small loopback HTTPS server (JDK
// com.sun.net.httpserver) answering the calls aaa.vidm.VIDMConnector makes for a password login:
// client-credentials and password tokens (JWTs signed with the server's own RSA key, whose public
// key it publishes for token verification), SCIM user search by name and SCIM group lookup by id
// or name; and those the settings save makes: admin system login (a session token), OAuth client
// creation and deletion, system info. OAuth clients, admins, users and groups are held in memory;
// not the real service.
package com.vmware.loginsight.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Arrays;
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

/**
 * Every request goes through handle, which dispatches on path and method. Tokens from the OAuth
 * endpoint and session tokens from the admin login share one map. The admin and SCIM branches
 * accept a request only when its Authorization value, after the scheme word, is a key in that map.
 * Clients created over the admin API join the same map that the token endpoint checks their
 * credentials against.
 */
public class VIDMServer implements AutoCloseable {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String WORKSPACE = "urn:scim:schemas:extension:workspace:1.0";
    private static final Pattern FILTER = Pattern.compile("(userName|id|displayName) eq \"([^\"]*)\"(?: and domain eq \"([^\"]*)\")?");

    private final HttpsServer server;
    private final String tenant;
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private final Map<String, String> admins = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, List<String>> userGroups = new ConcurrentHashMap<>();
    private final Map<String, String> groupIds = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final KeyPair signingKey;

    /** Starts on 127.0.0.1 at a free port over HTTPS, with one registered OAuth client. */
    public VIDMServer(String tenant, String clientId, String clientSecret, SSLContext sslContext) throws IOException {
        this.tenant = tenant;
        clients.put(clientId, clientSecret);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKey = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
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
        groups.forEach(group -> groupIds.putIfAbsent(group, UUID.randomUUID().toString()));
    }

    /** Adds an administrator of the tenant, who may log in to the admin API and create OAuth clients. */
    public void addAdmin(String userName, String password) {
        admins.put(userName, password);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String root = "/SAAS/t/" + tenant;
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            if (path.equals("/SAAS/API/1.0/REST/auth/token") && "publicKey".equals(query.get("attribute"))) {
                byte[] pem = ("-----BEGIN PUBLIC KEY-----\n"
                        + Base64.getMimeEncoder().encodeToString(signingKey.getPublic().getEncoded())
                        + "\n-----END PUBLIC KEY-----\n").getBytes(StandardCharsets.US_ASCII);
                ex.sendResponseHeaders(200, pem.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(pem);
                }
            } else if (path.equals(root + "/API/1.0/oauth2/token") && ex.getRequestMethod().equals("POST")) {
                String[] client = String.valueOf(basic(ex)).split(":", 2);
                if (client.length != 2 || !client[1].equals(clients.get(client[0]))) {
                    send(ex, 401, Collections.singletonMap("message", "Invalid client"));
                } else if ("password".equals(query.get("grant_type"))) {
                    Map<String, String> login = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    String user = login.get("username") + "@" + login.get("domain");
                    if (login.get("password") != null && login.get("password").equals(passwords.get(user))) {
                        send(ex, 200, token(user));
                    } else {
                        send(ex, 401, Collections.singletonMap("message", "Invalid user credentials"));
                    }
                } else {
                    send(ex, 200, token(client[0]));
                }
            } else if (path.equals(root + "/API/1.0/REST/auth/system/login") && ex.getRequestMethod().equals("POST")) {
                Map<?, ?> login = JSON.readValue(ex.getRequestBody(), Map.class);
                Object password = login.get("password");
                if (password != null && password.equals(admins.get(String.valueOf(login.get("username"))))) {
                    String session = UUID.randomUUID().toString();
                    tokens.put(session, String.valueOf(login.get("username")));
                    send(ex, 200, Collections.singletonMap("sessionToken", session));
                } else {
                    send(ex, 401, Collections.singletonMap("message", "Invalid user credentials"));
                }
            } else if (path.startsWith(root + "/jersey/manager/api/oauth2clients") || path.equals(root + "/jersey/manager/api/systeminfo")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !tokens.containsKey(auth.substring(auth.indexOf(' ') + 1))) {
                    send(ex, 401, Collections.singletonMap("message", "Unauthorized"));
                } else if (path.endsWith("/systeminfo")) {
                    Map<String, String> info = new LinkedHashMap<>();
                    // The version and build number are fixed in this stub, whereas the real
                    // service reports its own.
                    info.put("version", "1.0.0");
                    info.put("buildNumber", "1");
                    send(ex, 200, info);
                } else if (ex.getRequestMethod().equals("POST")) {
                    Map<String, Object> client = JSON.readValue(ex.getRequestBody(), LinkedHashMap.class);
                    String secret = UUID.randomUUID().toString();
                    client.put("secret", secret);
                    clients.put(String.valueOf(client.get("clientId")), secret);
                    send(ex, 201, client);
                } else if (ex.getRequestMethod().equals("DELETE")
                        && clients.remove(path.substring(path.lastIndexOf('/') + 1)) != null) {
                    ex.sendResponseHeaders(204, -1);
                    ex.close();
                } else {
                    send(ex, 404, Collections.singletonMap("message", "Not found: " + path));
                }
            } else if (path.startsWith(root + "/jersey/manager/api/scim/")) {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                if (auth == null || !auth.startsWith("Bearer ") || !tokens.containsKey(auth.substring(7))) {
                    send(ex, 401, Collections.singletonMap("message", "Unauthorized"));
                    return;
                }
                Matcher m = FILTER.matcher(String.valueOf(query.get("filter")));
                // Only the eq forms in FILTER are understood. Any other filter, or none, gets 200
                // with no resources here, whereas the SCIM protocol answers an invalid filter with
                // 400.
                boolean matched = m.find();
                List<Map<String, Object>> found = new ArrayList<>();
                if (matched && path.endsWith("/Users")) {
                    String user = m.group(2) + "@" + m.group(3);
                    if (passwords.containsKey(user)) {
                        found.add(userResource(user));
                    }
                } else if (matched && path.endsWith("/Groups")) {
                    groupIds.forEach((group, id) -> {
                        if (m.group(1).equals("id") ? id.equals(m.group(2)) : group.equals(m.group(2) + "@" + m.group(3))) {
                            Map<String, Object> g = new LinkedHashMap<>();
                            g.put("id", id);
                            g.put("displayName", group.split("@", 2)[0]);
                            g.put(WORKSPACE, Collections.singletonMap("domain", group.split("@", 2)[1]));
                            found.add(g);
                        }
                    });
                }
                Map<String, Object> reply = new LinkedHashMap<>();
                reply.put("totalResults", found.size());
                reply.put("Resources", found);
                send(ex, 200, reply);
            } else {
                send(ex, 404, Collections.singletonMap("message", "Not found: " + path));
            }
        } catch (RuntimeException e) {
            send(ex, 500, Collections.singletonMap("message", String.valueOf(e)));
        }
    }

    private Map<String, Object> userResource(String user) {
        String[] nd = user.split("@", 2);
        List<Map<String, String>> groups = new ArrayList<>();
        for (String group : userGroups.get(user)) {
            Map<String, String> g = new LinkedHashMap<>();
            g.put("value", groupIds.get(group));
            g.put("display", group.split("@", 2)[0]);
            groups.add(g);
        }
        Map<String, String> workspace = new LinkedHashMap<>();
        workspace.put("domain", nd[1]);
        workspace.put("userPrincipalName", user);
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("id", UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
        u.put("userName", nd[0]);
        u.put("emails", Collections.singletonList(Collections.singletonMap("value", user)));
        u.put("groups", groups);
        u.put(WORKSPACE, workspace);
        return u;
    }

    private Map<String, Object> token(String subject) throws IOException {
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("sub", subject);
        claims.put("exp", System.currentTimeMillis() / 1000 + 3600);
        claims.put("scp", Arrays.asList("user", "admin"));
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String signed = url.encodeToString("{\"alg\":\"RS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + url.encodeToString(JSON.writeValueAsBytes(claims));
        String token;
        try {
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(signingKey.getPrivate());
            signer.update(signed.getBytes(StandardCharsets.US_ASCII));
            token = signed + "." + url.encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // A token stays accepted for as long as this server runs. The exp claim is written but
        // never checked when the token is presented, unlike the real service, which refuses
        // expired tokens.
        tokens.put(token, subject);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("access_token", token);
        reply.put("expires_in", 3600);
        return reply;
    }

    private static String basic(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Basic ")
                ? new String(Base64.getMimeDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8) : null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body == null ? new String[0] : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
