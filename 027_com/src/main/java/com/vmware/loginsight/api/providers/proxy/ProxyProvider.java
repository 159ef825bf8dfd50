/*
 * Manages the stored list of outbound proxy servers: add, edit, list, fetch, delete and connection
 * test. Every operation reloads ProxyConfig through loadConfig, changes its UUID-keyed proxy map
 * in place, and writes the whole config back with ApiProvidersHelper.saveConfig. add and edit
 * validate the request and reject a clash of name or of hostname and port through
 * checkForDuplicate. Unless the request is forced, they also call test, which checks reachability
 * and then validateCredentials. delete consults WebhookDAO for webhooks that reference the proxy,
 * and each change is written to the audit log with the acting user.
 */
package com.vmware.loginsight.api.providers.proxy;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.SuccessBody;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.Proxy;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.ProxyConfig;
import com.vmware.loginsight.database.dao.WebhookDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class ProxyProvider {
    private final static Logger logger = CustomLogger.getLogger(ProxyProvider.class);
    /**
     * Shared by every caller; each audit entry carries the RBACUser passed to the changing call.
     */
    private final static AuditLogger auditLogger = new AuditLogger();
    private static ProxyProvider provider = null;
    /**
     * Used only by delete, to find and unlink webhooks that reference a proxy.
     */
    private final WebhookDAO webhookDAO = new WebhookDAO();

    //singleton
    public static synchronized ProxyProvider getInstance() {
        if (provider == null) {
            provider = new ProxyProvider();
        }
        return provider;
    }

    private ProxyProvider() {
    }

    //add proxy server to configuration
    public void add(ProxyRequest request, RBACUser user) throws ApiProvidersException {
        // Passing true makes name, hostname and port required, unlike edit, which passes false.
        request.validateRequest(true);
        // Test the proxy parameters to check if connection can be established
        if (!request.isForce()) {
            // Runs before the config is loaded, so an unreachable proxy fails with BAD_REQUEST
            // even if its name would also clash.
            test(request);
        }
        ProxyConfig proxyConfig = loadConfig();

        HashMap<UUID, Proxy> proxies = proxyConfig.getProxies();

        // The request has no id yet at this point, so it is compared against every stored proxy.
        checkForDuplicate(request, proxies);

        // The fresh random UUID is both the map key and the proxy's own id; checkForDuplicate
        // relies on that id to skip a proxy being edited.
        UUID id = UUID.randomUUID();
        request.setId(id);
        Proxy proxy = request.createProxy();
        proxies.put(id ,proxy);
        ApiProvidersHelper.saveConfig(proxyConfig);

        auditLogger.logAudit("Added new proxy: " + proxy.toString(), user);
    }

    //edit proxy server to configuration
    public void edit(ProxyRequest request, UUID uuid, RBACUser user) throws ApiProvidersException {
        // Passing false leaves every field optional, because missing fields are filled from the
        // stored proxy below.
        request.validateRequest(false);
        ProxyConfig proxyConfig = loadConfig();

        // Throws NOT_FOUND before any merging when the uuid is unknown.
        Proxy proxy = getProxyByID(uuid);

        ProxyRequest editedProxyRequest = new ProxyRequest();
        editedProxyRequest.setId(uuid);
        // Each field falls back to the stored value when the request leaves it null, e.g. a
        // request carrying only port 3128 keeps the stored name, hostname, username and type.
        editedProxyRequest.setName(request.getName() != null ?
                request.getName() :
                proxy.getName());
        editedProxyRequest.setHostname(request.getHostname() != null ?
                request.getHostname() :
                proxy.getHostname());
        editedProxyRequest.setPort(request.getPort() != null ?
                request.getPort() :
                proxy.getPort());
        editedProxyRequest.setUsername(request.getUsername() != null ?
                request.getUsername() :
                proxy.getUsername());
        // The password is tested for emptiness rather than null, since ProxyRequest defaults it to
        // an empty string; an empty password keeps the stored plaintext password.
        editedProxyRequest.setPassword(!StringUtils.empty(request.getPassword()) ?
                request.getPassword() :
                proxy.getPlaintextPassword());
        editedProxyRequest.setType(request.getType() != null ?
                request.getType() :
                proxy.getType());
        // The merged request carries the original uuid, so the proxy does not clash with its own
        // stored entry.
        checkForDuplicate(editedProxyRequest, proxyConfig.getProxies());
        // Testing uses the merged values, so a request that changes only the credentials is tested
        // against the stored hostname and port.
        if (!request.isForce()) {
            test(editedProxyRequest);
        }
        // put replaces the entry under the same key, so the proxy's id stays the same.
        proxyConfig.getProxies().put(uuid, editedProxyRequest.createProxy());
        ApiProvidersHelper.saveConfig(proxyConfig);
        // Logs the proxy as it was before the edit, because proxy was read before the map was
        // updated.
        auditLogger.logAudit("Updated proxy: " + proxy.toString(), user);
    }

    //get all configured proxy servers
    public List<ProxyResponse> getAllProxies() throws ApiProvidersException {
        HashMap<UUID, Proxy> proxies = loadConfig().getProxies();
        // The list follows HashMap iteration order, not the order in which proxies were added.
        List<ProxyResponse> serverList = new ArrayList<>(proxies.values().size());
        for (Proxy server: proxies.values()) {
            serverList.add(new ProxyResponse(server));
        }
        return serverList;
    }

    //get a specific server from configuration
    public ProxyResponse getProxy(UUID uuid) throws ApiProvidersException {
        Proxy server = getProxyByID(uuid);

        return new ProxyResponse(server);
    }

    //delete proxy server from configuration
    public void delete(UUID uuid, RBACUser user, boolean force) throws ApiProvidersException {
        try {
            ProxyConfig proxyConfig = loadConfig();
            HashMap<UUID, Proxy> proxies = proxyConfig.getProxies();
            // An unknown id reports NOT_FOUND before any webhook lookup.
            if (!proxies.containsKey(uuid)) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        "Proxy server with specified id isn't exists");
            }
            List<Webhook> webhooks = webhookDAO.getWebhooksWithProxyId(uuid);
            if (webhooks != null && !webhooks.isEmpty()) {
                // Without force, the error body lists each dependent webhook's name and id under
                // dependentWebhooks, and nothing is removed.
                if (!force) {
                    ObjectNode dependentInfo = JsonUtils.newObject();
                    ArrayNode dependentWebhooks = JsonUtils.newArray();
                    for (Webhook webhook : webhooks) {
                        ObjectNode webhookNode = JsonUtils.newObject();
                        webhookNode.put("name", webhook.getName());
                        webhookNode.put("id", webhook.getId().toString());
                        dependentWebhooks.add(webhookNode);
                    }
                    dependentInfo.set("dependentWebhooks", dependentWebhooks);
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                            ErrorBody.ErrorCode.WEB_PROXY_ERROR,
                            dependentInfo,
                            "The proxy has dependencies. Use query parameter(?force=true) to force delete");
                }
            }
            // Runs whether or not dependents were found; under force it detaches them before the
            // proxy itself is removed.
            webhookDAO.deleteWebhooksProxyId(uuid);
            // The name is read before removal so that the audit message can include it.
            String proxyName = proxies.get(uuid).getName();
            proxies.remove(uuid);
            ApiProvidersHelper.saveConfig(proxyConfig);
            auditLogger.logAudit("Deleted proxy: " + proxyName, user);
        } catch (CassandraException ex) {
            logger.error("Unable to remove proxy with id: " + uuid + ".", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Unable to delete proxy");
        }
    }

    //load configuration
    protected ProxyConfig loadConfig() throws  ApiProvidersException {
        return ApiProvidersHelper.loadConfig(ProxyConfig.class);
    }

    //test proxy configuration
    public SuccessBody test(ProxyRequest request) throws ApiProvidersException {
        // Built first, but returned only when both the reachability check and validateCredentials
        // finish without throwing.
        SuccessBody testSuccessResponse = new SuccessBody("Test Successful");

        try {
            // An IOException here means the host and port could not be reached, and it is turned
            // into BAD_REQUEST.
            UrlConnectionManager.checkHostReachable(request.getHostname(), request.getPort());
        } catch (IOException e) {
            logger.info("Couldn't connect to proxy.", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "Couldn't connect to proxy");
        }
        validateCredentials(request);

        return  testSuccessResponse;
    }

    /**
     * Sends a GET for this host's version API through the proxy and judges the proxy from the
     * response code alone; the code stays -1 when no connection object was made.
     */
    private void validateCredentials(ProxyRequest request) throws  ApiProvidersException {
        // Send a GET request to this instance's version API through the proxy and inspect the response code.
        Proxy proxy = request.createProxy();
        Integer responseCode = -1;
        HttpURLConnection httpURLConnection = null;
        // Errors while connecting or writing are only logged; the finally block still reads the
        // response code, which is all this check uses.
        try {
            // Built from a fixed port and the current host's IP, so the request travels through
            // the proxy back to this same instance.
            String versionApiUrl = NetUtils.getLogInsightUrl(9543, NetUtils.getIPForCurrentHost(), true, false) + "/api/v2/version";
            URL primaryUrl = new URL(versionApiUrl);
            httpURLConnection = UrlConnectionManager.createHttpUrlConnection(primaryUrl, false, proxy, 30000, "GET");
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(httpURLConnection.getOutputStream())));
            out.flush();
        } catch (IOException e) {
            // When testing credentials, we are just interested in the response code returned from connection
            logger.info("Error sending HTTPS request through proxy.", e);
        } finally {
            try {
                if (httpURLConnection != null) {
                    // The response code is read in finally so both paths reach it; if reading
                    // fails as well, responseCode stays -1.
                    responseCode = httpURLConnection.getResponseCode();
                    httpURLConnection.disconnect();
                }
            } catch (IOException e) {
                logger.info("Couldn't retrieve the response code when testing credentials for proxy.", e);
            }
        }
        // A 401 means the request passed the proxy and reached this instance. A 407 means the
        // proxy rejected the credentials, and it is the only code that fails the test. Every other
        // code, including -1, is ignored.
        switch (responseCode){
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                logger.debug("Successfully connected to current instance when testing connection through proxy.");
                break;
            case 407:
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.PROXY_AUTHENTICATION_REQUIRED,
                        ApiProvidersException.HttpResponseCode.PROXY_AUTHENTICATION_REQUIRED.getErrorMessage());
            default:
                break;
        }
        logger.debug("Received the following response code when checking connection through proxy: " + responseCode +
                ". Ignoring the response code.");
    }

    /**
     * Reloads the config on each call; an id missing from the map yields NOT_FOUND.
     */
    private Proxy getProxyByID(UUID uuid) throws ApiProvidersException {
        HashMap<UUID, Proxy> proxies = loadConfig().getProxies();

        Proxy server = proxies.get(uuid);

        if (server == null) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    "Proxy server with specified id doesn't exist"
            );
        }

        return server;
    }

    /**
     * Two separate scans, so a name clash is reported before a hostname-and-port clash. Entries
     * whose id equals the request's id are skipped, which lets an edit keep its own name and
     * socket; renaming proxy A to proxy B's name still fails with CONFLICT.
     */
    private void checkForDuplicate(ProxyRequest request, HashMap<UUID, Proxy> proxies) throws  ApiProvidersException {
        // check for duplicate
        if (proxies.entrySet().stream()
                .anyMatch(e -> !e.getValue().getId().equals(request.getId()) && e.getValue().getName().equals(request.getName()))) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.CONFLICT,
                    "Proxy server with specified name already exists"
            );
        }
        // isSameSocket compares each stored proxy with the request's hostname and port.
        if (proxies.entrySet().stream()
                .anyMatch(e -> !e.getValue().getId().equals(request.getId()) && e.getValue().isSameSocket(request.getHostname(), request.getPort()))) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.CONFLICT,
                    "Proxy server with specified hostname and port already exists"
            );
        }
    }
}
