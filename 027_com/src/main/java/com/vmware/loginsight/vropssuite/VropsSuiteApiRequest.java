/*
 * Wraps one Operations server behind a client built in the constructor, and offers resource
 * lookups, property reads, metric pushes, event posting, and resource and relationship creation.
 * Reads go through the typed Client (resources, metadata, auth and version clients), with paged
 * queries gathered into lists and held for CACHE_MINUTES in two process-wide Caffeine caches.
 * Cache keys begin with the server URL prefix, so instances for different servers never share
 * entries. Writes go through urlConnectionRequest, which acquires a token through the client,
 * builds the Authorization header and sends raw JSON via UrlConnectionManager. A posted event can
 * schedule a delayed cancel event on a shared single-thread scheduler, tracked per message in
 * alertHandles.
 */
package com.vmware.loginsight.vropssuite;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.security.UrlConnectionManager.HTTPResponse;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.MetadataClient;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.client.controllers.UserAndAuthManagementClient;
import com.vmware.ops.api.client.exceptions.AuthException;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.Privilege;
import com.vmware.ops.api.model.auth.User;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.common.ApplicationVersion;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceDto.ResourceDtoList;
import com.vmware.ops.api.model.resource.ResourceDto.ResourceRelationDto;
import com.vmware.ops.api.model.resource.ResourceIdentifier;
import com.vmware.ops.api.model.resource.ResourceIdentifiersMap;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.stat.ResourceStatContent;
import com.vmware.ops.api.model.stat.ResourceStatContent.ResourcesStatContents;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Rest API (https) access to the VMware Aria Operations Server
 *
 */
public class VropsSuiteApiRequest {

    /**
     * Resolved once at class load from UrlConnectionManager's CA certificates file; the
     * constructor logs it and only its verifying branch passes it to the client.
     */
    private static final String javaTruststorePath = UrlConnectionManager.getCACertificatesFile()
            .getAbsolutePath();
    /**
     * Given to the client builder together with the truststore path; only the verifying branch of
     * the constructor reads it.
     */
    private static final String javaTruststorePassword = "changeit";
    /**
     * Expiry after write for both caches; a list loaded at minute 0 is reloaded on the first
     * lookup after minute 10.
     */
    public static final int CACHE_MINUTES = 10;
    /**
     * Used whenever a caller passes a negative page size, which makes the fetch loops read every
     * page; 1,200 matching resources arrive as pages 0, 1 and 2 (500, 500, 200), and an empty page
     * 3 ends the loop.
     */
    public static final int PAGE_SIZE = 500;

    // suite api calls
    public static final String API_POST_EVENT = "/suite-api/api/events";
    /**
     * Adapter kind used by getHosts, getVirtualMachines, getVirtualCenters and getVCURL.
     */
    public static final String API_ADAPTER_VMWARE = "VMWARE";
    public static final String API_RESOURCE_HOSTS = "HostSystem";
    public static final String API_RESOURCE_VMS = "VirtualMachine";
    /**
     * Resource kind queried by getVirtualCenters and by the identifier lookup behind getVCURL; the
     * space is part of the value and is passed as is.
     */
    public static final String API_RESOURCE_VCENTERS = "VMwareAdapter Instance";
    /**
     * Probed by tryConnection; isApiSupported treats an HTTP 200 from this path as support.
     */
    public static final String API_GET_VERSIONS = "/suite-api/api/versions/current";
    /**
     * Formatted with the resource's adapter kind key in postResource.
     */
    public static final String API_POST_RESOURCE = "/suite-api/api/resources/adapterkinds/%s";
    /**
     * Formatted with the resource identifier in deleteResource.
     */
    public static final String API_DELETE_RESOURCE = "/suite-api/api/resources/%s";
    /**
     * Formatted with the parent identifier in createRelationships; the body is an object whose
     * uuids array lists the children.
     */
    public static final String API_CREATE_RELATIONSHIPS = "/suite-api/api/resources/%s/relationships/children";

    /**
     * Field names of the event object built in postEvent; the scheduled cancel re-sends that same
     * object with the cancel time changed.
     */
    public static final String JSON_EVENT_TYPE = "eventType";
    public static final String JSON_EVENT_TYPE_NOTIFICATION = "NOTIFICATION";
    public static final String JSON_EVENT_RESOURCE_ID = "resourceId";
    public static final String JSON_EVENT_START_TIME = "startTimeUTC";
    public static final String JSON_EVENT_CANCEL_TIME = "cancelTimeUTC";
    public static final String JSON_EVENT_MESSAGE = "message";
    public static final String JSON_EVENT_SEVERITY = "severity";
    public static final String JSON_EVENT_MANAGED_EXTERNALLY = "managedExternally";
    public static final String JSON_EVENT_DETAILS = "details";

    /**
     * Scheme word placed before the token, separated by one space, in the Authorization header.
     */
    private static final String VROPS_AUTHORIZATION_TOKEN_PREFIX = "vRealizeOpsToken";
    /**
     * Used only in log lines and exception messages.
     */
    protected static final String OPS_PRODUCT_NAME = "VMware Aria Operations";

    /**
     * Sent as the event's severity field through toString; the String overload of postEvent also
     * maps the lowercase Criticality names onto these.
     */
    public enum Severity {

        INFORMATION, WARNING, IMMEDIATE, CRITICAL
    }

    private static final Logger logger = CustomLogger.getLogger(VropsSuiteApiRequest.class);

    /**
     * Base server URL without the /suite-api suffix; it prefixes every raw request path and starts
     * every cache key.
     */
    protected String apiUrlPrefix;
    protected String username;
    /**
     * Kept so that each raw request can acquire its own token.
     */
    protected String password;
    /**
     * Controls both the client's certificate check and the verification flag passed to
     * UrlConnectionManager on raw requests.
     */
    protected boolean verifySslCertificate;
    /**
     * Shared by all instances; its single thread runs every scheduled cancel event in turn, so a
     * slow cancel delays the ones queued after it.
     */
    protected static final ScheduledExecutorService scheduler = Executors
            .newSingleThreadScheduledExecutor(new NamedThreadFactory("VropsSuiteApiRequestScheduler"));
    /**
     * Maps an event message to the cancellation scheduled for the latest event posted with that
     * message; shared by all instances and all servers.
     */
    private static HashMap<String, ScheduledFuture<?>> alertHandles = new HashMap<String, ScheduledFuture<?>>();
    /**
     * Set only by the four-argument constructor; every lookup, token acquisition and metric push
     * goes through it.
     */
    protected Client client;
    // key: url prefix + / + adapter kind + / + resource kind, value = list of vrops resources
    protected static Cache<String, List<VropsSuiteApiResource>> resourcesCache;
    // key: url prefix + / + resourceUUID, value = resource properties cache entry
    protected static Cache<String, ResourceProperties> propertyCache;

    /**
     * Instantiate a Rest API server that can perform operations on the VMware Aria Operations server.
     *
     * @param apiUrlPrefix
     *                       The url of the VMware Aria Operations server.
     * @param username
     *                       Authentication of this user at the server.
     * @param password
     *                       Credential needed to authenticate this user at the server.
     * @param verifySslCertificate
     *                       Whether the server certificate is verified against the truststore.
     */
    public VropsSuiteApiRequest(String apiUrlPrefix, String username, String password, boolean verifySslCertificate) {
        // Kept as fields because raw requests build their own URL and token from them rather than
        // going through client's request methods.
        this.apiUrlPrefix = apiUrlPrefix;
        this.username = username;
        this.password = password;
        this.verifySslCertificate = verifySslCertificate;
        // The client's token provider lambda returns this same credentials object each time it
        // needs a token.
        UsernamePassword usernamePassword = new UsernamePassword(username, password);
        logger.info("Initializing VMware Aria Operations API requester. verifySslCertificate is " + verifySslCertificate
                + ", truststore path is " + javaTruststorePath);
        // Only the verifying branch supplies a truststore, with its type taken from the FIPS
        // keystore type, and checks host names; both branches use internal APIs and allow older
        // servers.
        if (this.verifySslCertificate) {
            client = Client.ClientConfig.builder().tokenAuth(() -> usernamePassword).useJson()
                    .serverUrl(apiUrlPrefix + "/suite-api").verify("true").ignoreHostName(false)
                    .useInternalApis(true).withTrustStore(javaTruststorePath)
                    .withTrustStoreType(FIPS.getInstance().getKeyStoreType())
                    .withTrustStorePassword(javaTruststorePassword)
                    .allowClientToCommunicateWithOlderServers(true).build().newClient();
        } else {
            client = Client.ClientConfig.builder().tokenAuth(() -> usernamePassword).useJson()
                    .serverUrl(apiUrlPrefix + "/suite-api").verify("false").ignoreHostName(true)
                    .useInternalApis(true).allowClientToCommunicateWithOlderServers(true).build().newClient();
        }
    }

    /**
     * Leaves every instance field unset; calls that reach apiUrlPrefix, username or client then
     * fail with a null reference until those protected fields are assigned.
     */
    public VropsSuiteApiRequest() {
    }

    /**
     * Creates the shared resource-list cache on first use; synchronizing on the class gives
     * concurrent first callers the same instance.
     */
    protected static synchronized Cache<String, List<VropsSuiteApiResource>> getResourcesCache() {
        if (resourcesCache == null) {
            resourcesCache = Caffeine.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).build();
        }
        return resourcesCache;
    }

    /**
     * Same lazy creation as getResourcesCache, for the per-resource property cache.
     */
    protected static synchronized Cache<String, ResourceProperties> getPropertyCache() {
        if (propertyCache == null) {
            propertyCache = Caffeine.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).build();
        }
        return propertyCache;
    }

    /**
     * Get a list of resources of a given kind from VMware Aria Operations. This will be used, for example to request the list
     * of hosts, the list of virtual machines, or any other kind of resource that scripting can track.
     *
     * @param adapterKind
     * @param resourceKind
     * @return A list of VropsSuiteApiResource objects containing every resource of the given kind from the VMware Aria Operations
     *         server.
     * @throws VropsSuiteApiException
     */
    public List<VropsSuiteApiResource> getAdapterResources(String adapterKind, String resourceKind)
            throws VropsSuiteApiException {
        // Delegates with the cache enabled.
        return getAdapterResources(adapterKind, resourceKind, true);
    }

    /**
     * Works like the three-argument form but narrows the query by name and appends the name to the
     * key, e.g. <prefix>/VMWARE/HostSystem/host-a, so a named list never replaces the unnamed list
     * cached at <prefix>/VMWARE/HostSystem.
     */
    public List<VropsSuiteApiResource> getAdapterResources(String resourceName, String adapterKind,
            String resourceKind, boolean usecache) throws VropsSuiteApiException {
        try {
            String entry = apiUrlPrefix + "/" + adapterKind + "/" + resourceKind + "/" + resourceName;
            // if we don't want to use the cache, remove the cache entry first
            // and than try to get result from cache or refresh it
            if (!usecache) {
                // Invalidating first forces the following get to miss and reload, so the fresh
                // list also replaces the cached one for later callers.
                getResourcesCache().invalidate(entry);
            }
            // Caffeine runs the loader only on a miss and stores its result; -1 as the page size
            // makes getResources read every page.
            return getResourcesCache().get(entry, k -> getVropsSuiteApiResources(adapterKind,
                    resourceKind, resourceName, -1, 0));
        } catch (Exception ex) {
            // Any failure, including one thrown inside the loader, is printed and then wrapped
            // with the adapter and resource kind in the message.
            ex.printStackTrace();
            throw new VropsSuiteApiException(String.format("Exception fetching %s adapter %s resource kind %s ",
                    OPS_PRODUCT_NAME, adapterKind, resourceKind), ex);
        }
    }

    public List<VropsSuiteApiResource> getAdapterResources(String adapterKind, String resourceKind, boolean usecache)
            throws VropsSuiteApiException {
        try {

            // Key has the form <prefix>/adapterKind/resourceKind, e.g.
            // <prefix>/VMWARE/VirtualMachine for getVirtualMachines.
            String entry = apiUrlPrefix + "/" + adapterKind + "/" + resourceKind;
            // if we don't want to use the cache, remove the cache entry first
            // and than try to get result from cache or refresh it
            if (!usecache) {
                getResourcesCache().invalidate(entry);
            }

            // On a miss the loader queries with no name filter and reads every page.
            return getResourcesCache().get(entry, key -> getVropsSuiteApiResources(
                    adapterKind, resourceKind, null, -1, 0));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new VropsSuiteApiException(String.format("Exception fetching %s adapter %s resource kind %s ",
                    OPS_PRODUCT_NAME, adapterKind, resourceKind), ex);
        }
    }

    /**
     * Reads resources matching a name across all adapter and resource kinds, always through the
     * cache; no argument here bypasses it.
     */
    public List<VropsSuiteApiResource> getNamedAdapterResources(String resourceName, int pageSize, int pageNumber)
            throws VropsSuiteApiException {
        try {
            // Page size and number are part of the key, so name vm1 with size 50 and page 2 is
            // cached as <prefix>/vm1?pageSize=50&pageNumber=2, apart from page 0; a negative size
            // still reads every page, as in getResources.
            String resourceCacheEntryKey = apiUrlPrefix + "/" + resourceName + "?pageSize=" + pageSize + "&pageNumber="
                    + pageNumber;
            return getResourcesCache().get(resourceCacheEntryKey,
                    key -> getVropsSuiteApiResources(null, null, resourceName, pageSize, pageNumber));

        } catch (Exception ex) {
            // Unlike the kind-based lookups, this one wraps the failure without printing the stack
            // trace first.
            throw new VropsSuiteApiException(String.format("Exception fetching %s resource name %s ", OPS_PRODUCT_NAME,
                    resourceName), ex);
        }
    }

    /**
     * Convenience method to fetch the list of vrops hosts.
     *
     * @return The list of hosts.
     * @throws VropsSuiteApiException
     */
    public List<VropsSuiteApiResource> getHosts() throws VropsSuiteApiException {
        return getAdapterResources(API_ADAPTER_VMWARE, API_RESOURCE_HOSTS);
    }

    /**
     * To fetch VCURL, from a given VMEntityVCID - resource metadata field.
     *
     * @return VCURL
     * @throws VropsSuiteApiException
     */
    public String getVCURL(String VMEntityVCID) throws VropsSuiteApiException {
        // Queries page 0 with size 1000 by the VMEntityVCID identifier and returns the VCURL
        // identifier of the first match, or null when that match carries none.
        return getResourcesIdentifiersVC(API_ADAPTER_VMWARE, API_RESOURCE_VCENTERS, null, VMEntityVCID, 1000, 0);
    }

    /**
     * Convenience method to fetch the list of vrops virtual machines.
     *
     * @return The list of virtual machines.
     * @throws VropsSuiteApiException
     */
    public List<VropsSuiteApiResource> getVirtualMachines() throws VropsSuiteApiException {
        return getAdapterResources(API_ADAPTER_VMWARE, API_RESOURCE_VMS);
    }

    /**
     * Convenience method to fetch the list of vrops Virtual Centers.
     *
     * @return The list of virtual centers.
     * @throws VropsSuiteApiException
     */
    public List<VropsSuiteApiResource> getVirtualCenters() throws VropsSuiteApiException {
        return getAdapterResources(API_ADAPTER_VMWARE, API_RESOURCE_VCENTERS);
    }

    /**
     * Return the current properties known about the resource with the specified UUID.
     *
     * @param apiResourceUuid
     * @return The resource properties.
     * @throws VropsSuiteApiException
     */
    public ResourceProperties getResourceProperties(String apiResourceUuid) throws VropsSuiteApiException {
        try {
            // Cached per server and resource UUID for CACHE_MINUTES; a malformed UUID makes
            // UUID.fromString throw inside the loader, and the catch below wraps it.
            return getPropertyCache().get(apiUrlPrefix + "/" + apiResourceUuid,
                    key -> client.resourcesClient().getResourceProperties(UUID.fromString(apiResourceUuid)));
        } catch (Exception ex) {
            throw new VropsSuiteApiException("Exception fetching resource properties", ex);
        }
    }

    /**
     * Appends the path to the prefix; with a prefix in the file scheme, a call /a?b=1&c=2 becomes
     * /a_b=1_c=2, while other prefixes keep the query unchanged.
     */
    protected String getConnectionURL(String apiCall) {
        // file URLs cannot carry a query string, so replace its separators
        if (apiUrlPrefix.startsWith("file:///")) {
            apiCall = apiCall.replace("?", "_").replace("&", "_");
        }
        return apiUrlPrefix + apiCall;
    }

    /**
     * A new token is acquired on every call, so each raw request first makes an auth call through
     * client; a failure here is thrown inside urlConnectionRequest's try and handled there.
     */
    private String getAuthHeaderValue() {
        // Authorization header: vRealizeOpsToken <token>
        AuthToken authToken = client.userAndAuthManagementClient()
                .acquireToken(new UsernamePassword(username, password));
        return VROPS_AUTHORIZATION_TOKEN_PREFIX + " " + authToken.getToken();
    }

    /**
     * True only for a 200 from the versions probe; a connection failure gives -1 and so false,
     * while a certificate error is rethrown.
     */
    public boolean isApiSupported() throws CustomCertificateException {
        return tryConnection() == HttpURLConnection.HTTP_OK;
    }

    /**
     * Reads the version through the typed client rather than through a raw request.
     */
    public ApplicationVersion getAriaOperationsVersion() {
        return client.apiVersionsClient().getCurrentVersion();
    }

    /**
     * Returns the HTTP status of a GET on the versions path, 401 when urlConnectionRequest sees an
     * AuthException cause, or -1 for any other wrapped failure; certificate errors reach the
     * caller.
     */
    public int tryConnection() throws CustomCertificateException {
        logger.info("Try connecting with " + OPS_PRODUCT_NAME);

        HTTPResponse response = null;
        try {
            response = urlConnectionRequest(API_GET_VERSIONS, "", "GET");
            return response.responseCode;
        } catch (VropsSuiteApiException e) {
            logger.error(OPS_PRODUCT_NAME + " Connection Failed ", e);
            return -1;
        }
    }

    // collects the integration privileges granted to the user
    public List<String> checkPrivileges() throws Exception {
        // Returns only the nine integration privilege keys listed in this method, without
        // duplicates, in the order they are first found.
        logger.info("Checking user privileges for " + OPS_PRODUCT_NAME + ": " + username);
        List<String> integrationPrivilegeList = new ArrayList<>();
        boolean isAdmin = username.equals("admin");
        if (isAdmin) {
            // admin is granted all integration privileges
            integrationPrivilegeList.add("administration.api.read_access");
            integrationPrivilegeList.add("administration.api_access");
            integrationPrivilegeList.add("administration.resource.read");
            integrationPrivilegeList.add("administration.resource.create");
            integrationPrivilegeList.add("administration.resource.delete");
            integrationPrivilegeList.add("administration.api.delete_resource");
            integrationPrivilegeList.add("administration.resource.resourcerelationship_manage");
            integrationPrivilegeList.add("administration.resourcekind.create");
            integrationPrivilegeList.add("administration.resourcekind.edit");
            return integrationPrivilegeList;
        }
        try {
            UserAndAuthManagementClient authClient = client.userAndAuthManagementClient();
            // When the current user cannot be read, the fallback below lists users filtered by
            // username.
            User user = authClient.getCurrentUser();
            // if the current user cannot be acquired, look the user up by username
            if (user == null) {
                List<User> usersWithUsername = authClient
                        .getUsers(new UUID[] {}, new String[] {}, new String[] { username }).getUsers();
                // A single match is taken as is; among several, the first whose name equals
                // username exactly wins; zero matches leave user null.
                if (usersWithUsername.size() == 1) {
                    user = usersWithUsername.get(0);
                } else if (usersWithUsername.size() > 1) {
                    for (User u : usersWithUsername) {
                        if (u.getUsername().equals(username)) {
                            user = u;
                            break;
                        }
                    }
                }
            }
            // Thrown inside the try, so the catch below logs it once more and rethrows it as a new
            // Exception that carries only the message.
            if (user == null) {
                logger.error(
                        "Failed to check for user privileges. User with specified username not found - " + username);
                throw new Exception("Failed to check for user privileges. User with specified username not found - "
                        + username);
            }
            // Privileges are gathered across all of the user's roles; a key granted by two roles
            // is added once because of the contains check.
            Collection<String> roleNames = user.getRoleNames();
            for (String roleName : roleNames) {
                Privilege.Privileges privileges = authClient.getRolePrivileges(roleName);
                Collection<Privilege> privilegeList = privileges.getPrivileges();
                // list here users' privileges that could be helpful to look for
                for (Privilege privilege : privilegeList) {
                    switch (privilege.getKey()) {
                    case "administration.resource.read":
                    case "administration.resource.create":
                    case "administration.resource.delete":
                    case "administration.api_access":
                    case "administration.api.read_access":
                    case "administration.api.delete_resource":
                    case "administration.resource.resourcerelationship_manage":
                    case "administration.resourcekind.create":
                    case "administration.resourcekind.edit":
                        if (!integrationPrivilegeList.contains(privilege.getKey())) {
                            integrationPrivilegeList.add(privilege.getKey());
                        }
                        break;
                    default:
                        break;

                    }
                }
            }
            return integrationPrivilegeList;
        } catch (Throwable ex) {
            logger.error("Failed to check for privileges for " + OPS_PRODUCT_NAME, ex);
            throw new Exception(
                    "Failed to check for user privileges for " + OPS_PRODUCT_NAME + ". " + ex.getMessage());
        }
    }

    /**
     * Sends stats in batches of at most 1000 entries per addStatsForResources call; 2,500 entries
     * go as 1000, 1000 and 500, and an empty list sends nothing. Client failures reach the caller
     * unwrapped.
     */
    public void pushMetrics(List<ResourceStatContent> resourceContents) {
        ResourcesClient resourceClient = client.resourcesClient();
        for (int i = 0; i < resourceContents.size(); i += 1000) {
            ResourcesStatContents contents = new ResourcesStatContents();
            for (int j = i; j < Math.min(i + 1000, resourceContents.size()); j++) {
                contents.addResourceStatContent(resourceContents.get(j));
            }
            resourceClient.addStatsForResources(contents, false);
        }
    }

    /**
     * Builds a query that sets only the filters given as non-empty strings; a null or empty
     * argument leaves that criterion open, so with all three empty the query has no filter.
     */
    private List<ResourceDto> getResources(String adapterKind, String resourceKind, String resourceName, int pageSize,
            int pageNumber) {

        List<ResourceDto> results = new ArrayList<>();
        ResourcesClient resourceClient = client.resourcesClient();
        ResourceQuery resourceQuery = new ResourceQuery();
        if (adapterKind != null && !adapterKind.isEmpty()) {
            resourceQuery.setAdapterKind(new String[] { adapterKind });
        }
        if (resourceKind != null && !resourceKind.isEmpty()) {
            resourceQuery.setResourceKind(new String[] { resourceKind });
        }
        if (resourceName != null && !resourceName.isEmpty()) {
            resourceQuery.setName(new String[] { resourceName });
        }
        int page = 0;
        PageInfo pageInfo = new PageInfo();
        // A negative pageSize reads everything in PAGE_SIZE pages; any other value reads exactly
        // the one page pageNumber of size pageSize.
        if (pageSize < 0) {
            pageInfo.setPageSize(PAGE_SIZE);

            ResourceDtoList resources = resourceClient.lookupResources(resourceQuery, pageInfo);
            // An interrupt ends the loop and fails the load with the flag still set, so a partial
            // list is never returned.
            while (!Thread.currentThread().isInterrupted() && resources != null
                    && !resources.getResourceList().isEmpty()) {
                // fetch pages until an empty page is returned or the thread is interrupted
                results.addAll(resources.getResourceList());
                page++;
                pageInfo.setPage(page);
                resources = resourceClient.lookupResources(resourceQuery, pageInfo);
            }
            if (Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("Interrupted while paging through resources");
            }
        } else {
            pageInfo.setPageSize(pageSize);
            pageInfo.setPage(pageNumber);
            ResourceDtoList resources = resourceClient.lookupResources(resourceQuery, pageInfo);
            results.addAll(resources.getResourceList());
        }
        return results;
    }

    /**
     * Looks resources up through the metadata client by the VMEntityVCID identifier, with the same
     * negative-size paging rule as getResources, then reads the VCURL identifier of the first
     * result.
     */
    private String getResourcesIdentifiersVC(String adapterKind, String resourceKind, String resourceName,
            String VMEntityVCID, int pageSize, int pageNumber) throws VropsSuiteApiException {

        List<ResourceDto> results = new ArrayList<>();
        MetadataClient metadataClient = client.metadataClient();
        ResourceIdentifiersMap identifiers = new ResourceIdentifiersMap();

        // This identifier is the only one in the map; adapter kind and resource kind narrow the
        // search further, and getVCURL passes a null resource name.
        identifiers.addIdentifier("VMEntityVCID", VMEntityVCID);

        int page = 0;
        PageInfo pageInfo = new PageInfo();
        try {
            if (pageSize < 0) {
                pageInfo.setPageSize(PAGE_SIZE);

                ResourceDtoList resources = metadataClient.getResources(adapterKind, resourceKind, resourceName,
                        identifiers, pageInfo);
                while (!Thread.interrupted() && resources != null && !resources.getResourceList().isEmpty()) {
                    // fetch pages until an empty page is returned or the thread is interrupted
                    results.addAll(resources.getResourceList());
                    page++;
                    pageInfo.setPage(page);
                    resources = metadataClient.getResources(adapterKind, resourceKind, resourceName, identifiers,
                            pageInfo);
                }
            } else {
                pageInfo.setPageSize(pageSize);
                pageInfo.setPage(pageNumber);
                ResourceDtoList resources = metadataClient.getResources(adapterKind, resourceKind, resourceName,
                        identifiers, pageInfo);
                results.addAll(resources.getResourceList());
            }
            // Fetch VC URL from the list of results, and return to caller
            for (ResourceIdentifier ident : results.get(0).getResourceKey().getResourceIdentifiers()) {
                if (ident.getIdentifierType().getName().equals("VCURL")) {
                    return ident.getValue();
                }
            }
        } catch (Exception ex) {
            throw new VropsSuiteApiException(
                    String.format("Exception fetching %s , identifier is VMEntityVCID resource name %s ",
                            OPS_PRODUCT_NAME, resourceName),
                    ex);
        }
        return null;
    }

    /**
     * Converts the DTOs from getResources into wrappers, each built with this requester and its
     * DTO; this is the loader behind every resource-list cache entry.
     */
    private List<VropsSuiteApiResource> getVropsSuiteApiResources(String adapterKind, String resourceKind,
            String resourceName, int pageSize, int pageNumber) {
        List<VropsSuiteApiResource> results = new ArrayList<VropsSuiteApiResource>();
        List<ResourceDto> resourceDtos = getResources(adapterKind, resourceKind, resourceName, pageSize, pageNumber);
        for (ResourceDto resource : resourceDtos) {
            results.add(new VropsSuiteApiResource(this, resource));
        }

        return results;
    }

    /**
     * Post an event, reading the severity as a Severity name or else as a Criticality name.
     */
    public HTTPResponse postEvent(String resourceId, String message, JsonNode details, String severityString,
            boolean isTestNotification, int autoClearAlertTimeoutSeconds) throws VropsSuiteApiException {

        // Severity names are tried first, exact and case-sensitive (WARNING); then the lowercase
        // Criticality names (warning maps to WARNING); anything else, such as Warning, falls back
        // to INFORMATION. A null severityString makes valueOf throw NullPointerException, which is
        // not caught here.
        Severity severity;
        try {
            severity = Severity.valueOf(severityString);
        } catch (IllegalArgumentException e) {
            String errorMessage = "Bad severity, trying to read criticality: " + e;
            logger.trace(errorMessage);
            try {
                Criticality criticality = Criticality.valueOf(severityString);
                switch (criticality) {
                case critical:
                    severity = Severity.CRITICAL;
                    break;
                case info:
                    severity = Severity.INFORMATION;
                    break;
                case warning:
                    severity = Severity.WARNING;
                    break;
                case immediate:
                    severity = Severity.IMMEDIATE;
                    break;
                default:
                    severity = Severity.INFORMATION;
                    break;
                }
            } catch (IllegalArgumentException inner) {
                logger.warn("Fallback to INFORMATION. Cannot parse severity: " + severityString);
                logger.warn("Fallback to INFORMATION. Cannot parse criticality: " + inner.getMessage());
                severity = Severity.INFORMATION;
            }
        }
        // Delegates with the parsed severity; the argument order differs from this overload's own.
        return postEvent(resourceId, severity, message, details, isTestNotification, autoClearAlertTimeoutSeconds);
    }

    /**
     * Post the reference event to the specified resource.
     */
    public HTTPResponse postEvent(String resourceId, Severity severity, String message, JsonNode details,
            boolean isTestNotification, int autoClearAlertTimeoutSeconds) throws VropsSuiteApiException {
        // Posts a notification event, and when autoClearAlertTimeoutSeconds is not -1, schedules a
        // second post of the same event with the cancel time set.
        HTTPResponse httpResponse = null;
        try {
            logger.info(String.format("Post event for resource %s :  %s, %s ", resourceId, message, severity));

            ObjectNode eventJSON = JsonUtils.newObject();
            eventJSON.put(JSON_EVENT_TYPE, JSON_EVENT_TYPE_NOTIFICATION);
            eventJSON.put(JSON_EVENT_RESOURCE_ID, resourceId);
            // Start time is in epoch milliseconds.
            eventJSON.put(JSON_EVENT_START_TIME, System.currentTimeMillis());
            // The cancel time 0 goes into every real event and into a test event that will be
            // auto-cleared; only a test event with timeout -1 omits it.
            if (!isTestNotification || -1 != autoClearAlertTimeoutSeconds) {
                eventJSON.put(JSON_EVENT_CANCEL_TIME, "0");
            }
            eventJSON.put(JSON_EVENT_MESSAGE, message);
            eventJSON.put(JSON_EVENT_SEVERITY, severity.toString());
            eventJSON.put(JSON_EVENT_MANAGED_EXTERNALLY, "true");
            // Details are attached only when present and non-empty; size is 0 for an empty object
            // or array.
            if (details != null && !details.isNull() && details.size() != 0) {
                eventJSON.set(JSON_EVENT_DETAILS, details);
            }

            logger.info("constructed json " + eventJSON.toString());

            // if an alert has been already posted (with this message, deduplication needed anyhow),
            // the pending cancellation should have new time assigned
            // Posted before the earlier handle is touched, so if this post throws, the earlier
            // cancellation stays scheduled.
            httpResponse = urlConnectionRequest(API_POST_EVENT, eventJSON.toString(), "POST");
            synchronized (alertHandles) {
                ScheduledFuture<?> handle = alertHandles.get(message);
                // A pending cancel that is still due is cancelled. cancel(false) lets a cancel
                // already running finish.
                if (handle != null && handle.getDelay(TimeUnit.NANOSECONDS) > 0) {
                    handle.cancel(false);
                }
                // -1 turns auto-clear off; any other value, including 0, schedules a re-post after
                // that many seconds.
                if (-1 != autoClearAlertTimeoutSeconds) {
                    handle = scheduler.schedule(() -> {
                        logger.info(String.format("Post cancel event for resource %s :  %s, %s ", resourceId,
                                message, severity));
                        // Changes the captured eventJSON itself, setting the cancel time to the moment
                        // the task runs; the first post has already serialized its own copy of the
                        // text.
                        eventJSON.put(JSON_EVENT_CANCEL_TIME, System.currentTimeMillis());
                        try {
                            urlConnectionRequest(API_POST_EVENT, eventJSON.toString(), "POST");
                        } catch (VropsSuiteApiException | CustomCertificateException e) {
                            logger.error("failed to send notification cancellation to " + OPS_PRODUCT_NAME, e);
                        }
                    }, autoClearAlertTimeoutSeconds, TimeUnit.SECONDS);
                    alertHandles.values().removeIf(ScheduledFuture::isDone);
                    // Replaces any earlier handle for this message, so the next post with the same
                    // message can find and cancel this one.
                    alertHandles.put(message, handle);
                }
            }
        } catch (Throwable ex) {
            // Any failure, including one from building the JSON or scheduling, is rethrown wrapped
            // as VropsSuiteApiException.
            logger.error("Failed to send notification to" + OPS_PRODUCT_NAME);
            throw new VropsSuiteApiException("Exception posting event", ex);
        }
        return httpResponse;
    }

    /**
     * Returns the response body from urlConnectionRequest; when that returns its synthetic 401,
     * the body is the AuthException message. Building the JSON and the POST share one catch, so
     * any failure becomes VropsSuiteApiException.
     */
    public String postResource(VropsSuiteApiResource resource) throws VropsSuiteApiException {

        try {
            ResourceDto apiResource = resource.getApiResource();
            logger.info(String.format("Post resource adapterKind %s, resourceKind %s, resourceName %s",
                    apiResource.getResourceKey().getAdapterKindKey(), apiResource.getResourceKey().getResourceKindKey(),
                    apiResource.getResourceKey().getName()));

            ObjectNode eventJSON = resource.toJSON();
            logger.info("constructed json " + eventJSON.toString());
            String postUrl = String.format(API_POST_RESOURCE, apiResource.getResourceKey().getAdapterKindKey());
            String post = eventJSON.toString();
            HTTPResponse httpResponse = urlConnectionRequest(postUrl, post, "POST");

            return httpResponse.responseString;
        } catch (Throwable ex) {
            logger.error("Failed to create " + OPS_PRODUCT_NAME + " resource");
            throw new VropsSuiteApiException("Failed to create " + OPS_PRODUCT_NAME + " resource", ex);
        }
    }

    /**
     * Central raw request path: adds the JSON content type and a fresh Authorization header,
     * resolves the URL, and sends the request with the instance's verification flag. type must
     * name a UrlConnectionManager.RequestType constant such as GET, POST or DELETE; any other name
     * makes valueOf throw, and the error is reported as a connection failure.
     */
    protected HTTPResponse urlConnectionRequest(String url, String requestBody, String type)
            throws VropsSuiteApiException, CustomCertificateException {

        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("Content-Type", "application/json; charset=utf-8");
            // Use specific VROPS authorization header
            headers.put("Authorization", getAuthHeaderValue());

            // Goes through getConnectionURL so that file-scheme prefixes get their query
            // separators replaced.
            String apiUrlString = getConnectionURL(url);
            logger.info("Open connection to URL " + apiUrlString);

            HTTPResponse response = UrlConnectionManager.doHttpRequest(apiUrlString,
                    UrlConnectionManager.RequestType.valueOf(type), requestBody, headers, verifySslCertificate);
            return response;

        } catch (CustomCertificateException ex) {
            // Certificate errors are logged and rethrown unwrapped, so tryConnection and
            // isApiSupported can pass them to their caller instead of returning -1.
            logger.warn(String.format("%s connection certificate error. Host:%s, user:%s. %s ", OPS_PRODUCT_NAME,
                    apiUrlPrefix, username, ex.getMessage()));
            throw ex;
        } catch (Throwable ex) {

            // An AuthException as the direct cause of a failure at any step in the try yields a
            // synthetic 401 response instead of an exception; deeper or other causes are wrapped
            // below.
            if (ex.getCause() instanceof AuthException) {
                HTTPResponse response = new HTTPResponse();
                response.responseCode = HttpURLConnection.HTTP_UNAUTHORIZED;
                response.responseString = ex.getCause().getMessage();
                return response;
            }

            logger.error("Unable to connect to the Realize Operations", ex);
            throw new VropsSuiteApiException("Unable to connect to the Realize Operations", ex);
        }

    }

    /**
     * Deletes by the resource identifier with no request body; the response is discarded, so only
     * thrown failures are reported.
     */
    public void deleteResource(VropsSuiteApiResource resource) throws VropsSuiteApiException {

        try {
            ResourceDto apiResource = resource.getApiResource();
            logger.info(String.format("Delete resource adapterKind %s, resourceKind %s, resourceName %s",
                    apiResource.getResourceKey().getAdapterKindKey(), apiResource.getResourceKey().getResourceKindKey(),
                    apiResource.getResourceKey().getName()));

            // The JSON is built only for the log line; the DELETE sends no body.
            ObjectNode eventJSON = resource.toJSON();
            logger.info("constructed json " + eventJSON.toString());
            String post_url = String.format(API_DELETE_RESOURCE, apiResource.getIdentifier());
            HTTPResponse httpResponse = urlConnectionRequest(post_url, null, "DELETE");
            if (httpResponse.responseCode < 200 || httpResponse.responseCode >= 300) {
                throw new IllegalStateException(
                        "Unexpected response code " + httpResponse.responseCode + ": " + httpResponse.responseString);
            }
        } catch (Throwable ex) {
            logger.error("Failed to delete resource of " + OPS_PRODUCT_NAME);
            throw new VropsSuiteApiException("Failed to delete " + OPS_PRODUCT_NAME + " resource", ex);
        }
    }

    /**
     * Posts the child identifiers to the parent's relationships path; two children give
     * {"uuids":["<id1>","<id2>"]}, and an empty list posts an empty array.
     */
    public void createRelationships(VropsSuiteApiResource parent, List<VropsSuiteApiResource> children)
            throws VropsSuiteApiException {

        try {
            ResourceDto parentResource = parent.getApiResource();
            logger.info(
                    String.format("Create parent-child relationships for parent [ %s ]", parentResource.getIdentifier()));

            ObjectNode childrenJSON = JsonUtils.newObject();
            ArrayNode childrenIds = JsonUtils.newArray();
            for (VropsSuiteApiResource child : children) {
                childrenIds.add(child.apiResource.getIdentifier().toString());
            }
            childrenJSON.set("uuids", childrenIds);
            logger.info("constructed json " + childrenJSON.toString());
            String post_url = String.format(API_CREATE_RELATIONSHIPS, parentResource.getIdentifier());
            HTTPResponse httpResponse = urlConnectionRequest(post_url, childrenJSON.toString(), "POST");
            if (httpResponse.responseCode < 200 || httpResponse.responseCode >= 300) {
                throw new IllegalStateException(
                        "Unexpected response code " + httpResponse.responseCode + ": " + httpResponse.responseString);
            }
        } catch (Throwable ex) {
            logger.error("Failed to create relationships for " + OPS_PRODUCT_NAME + " resources");
            throw new VropsSuiteApiException("Failed to create " + OPS_PRODUCT_NAME + " resource relationships", ex);
        }
    }

    /**
     * Reads every page of children with the same interrupt-aware loop as getResources; a malformed
     * UUID makes UUID.fromString throw before any server call.
     */
    protected List<ResourceDto> getResourceRelations(String resourceUuid) {
        List<ResourceDto> results = new ArrayList<>();
        ResourcesClient resourcesClient = client.resourcesClient();
        int page = 0;
        PageInfo pageInfo = new PageInfo();
        pageInfo.setPageSize(PAGE_SIZE);
        ResourceRelationDto resourceRelationDto = resourcesClient.getChildren(UUID.fromString(resourceUuid), pageInfo);
        while (!Thread.interrupted() && resourceRelationDto != null
                && !resourceRelationDto.getResourceList().isEmpty()) {
            // fetch pages until an empty page is returned or the thread is interrupted
            results.addAll(resourceRelationDto.getResourceList());
            page++;
            pageInfo.setPage(page);
            resourceRelationDto = resourcesClient.getChildren(UUID.fromString(resourceUuid), pageInfo);
        }
        return results;
    }

    /**
     * Null is rejected before the try, so it reaches the caller as NullPointerException rather
     * than as VropsSuiteApiException.
     */
    public List<ResourceDto> getRelationships(String resourceUuid) throws VropsSuiteApiException {
        Objects.requireNonNull(resourceUuid);
        try {
            return getResourceRelations(resourceUuid);
        } catch (Throwable e) {
            logger.error("failed to get relationships from" + OPS_PRODUCT_NAME, e);
            throw new VropsSuiteApiException("Exception getting relationships", e);
        }
    }

    /**
     * Adds each child found to the given resource through addChild and returns that same object.
     */
    public VropsSuiteApiResource getRelationships(VropsSuiteApiResource resource) throws VropsSuiteApiException {
        try {
            getResourceRelations(resource.getApiResource().getIdentifier().toString()).forEach(resource::addChild);
            return resource;
        } catch (Throwable e) {
            logger.error("failed to get relationships from " + OPS_PRODUCT_NAME, e);
            throw new VropsSuiteApiException("Exception getting relationships", e);
        }
    }

    /**
     * Lowercase names that postEvent maps onto Severity; lookup logs and returns info for an
     * unknown name where valueOf would throw, but a null id still throws NullPointerException,
     * which lookup does not catch.
     */
    public static enum Criticality {
        info, warning, immediate, critical;

        public static Criticality lookup(String id) {
            try {
                return Criticality.valueOf(id);
            } catch (IllegalArgumentException e) {
                logger.error("Criticality (" + id + ") not a valid enumerator");
                return Criticality.info;
            }
        }
    }
}
