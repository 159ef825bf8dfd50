/*
 * Talks to a remote operations server's suite REST API for the adapter base class by building a
 * fresh VropsSuiteApiRequest from the configured location, username, decrypted password and
 * certificate flag for each operation. Lookups list resources by adapter and resource kind, then
 * filter them locally by name, with the name tried as an exact string and then as a regex, and
 * optionally by identifiers. Registration deletes any existing adapter, host and auth resources
 * and posts the three again in parallel. It then makes host and auth children of the adapter and
 * verifies that link, updating the inherited logInsightAdapterState at each step. Call latencies
 * are recorded in VropsStats histograms.
 */
package com.vmware.loginsight.commons.vrops;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.exceptions.MoreThanOneRecordException;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.exceptions.ParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.vrops.stats.VropsStats;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceKey;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Keeps only a static logger of its own; configuration and logInsightAdapterState are inherited
 * from VropsAdapter.
 */
public class VropsAdapterRestApi extends VropsAdapter {

    private static final Logger logger = CustomLogger.getLogger(VropsAdapterRestApi.class);

    /**
     * Passes all five configuration objects unchanged to VropsAdapter.
     */
    public VropsAdapterRestApi(VropsConfig config,
                               LogUiConfig uiConfig,
                               AuthenticationConfig authConfig,
                               LoadBalancerConfig lbConfig,
                               DistributedConfig distributedConfig) {
        super(config, uiConfig ,authConfig, lbConfig, distributedConfig);
    }

    /**
     * Converts the configured location with NetUtils.httpsURL; a MalformedURLException is logged
     * and swallowed, so this method never throws and returns the initial empty string in that
     * case.
     */
    protected String getBaseUrl() {
        String baseURL = "";
        try {
            baseURL = NetUtils.httpsURL(getVropsConfig().getLocation());
        } catch (MalformedURLException e) {
            logger.error("cannot create url for request due to garbage in vROps config location", e);
        }
        return baseURL;
    }

    /**
     * Reads username, decrypted password and the SSL verification flag through getVropsConfig() on
     * every call rather than holding a request object; it is protected so subclasses can supply a
     * different request.
     */
    protected VropsSuiteApiRequest getVropsSuiteApiRequestHelper(String baseUrl) {
        return new VropsSuiteApiRequest(
                baseUrl,
                getVropsConfig().getUsername(),
                getVropsConfig().unencryptedPassword(),
                getVropsConfig().isVerifySslCertificate()
        );
    }

    /**
     * Every public operation below goes through here, so no request object is shared between
     * calls.
     */
    public VropsSuiteApiRequest getVropsSuiteApiRequest() {
        String baseURL = getBaseUrl();
        return getVropsSuiteApiRequestHelper(baseURL);
    }

    /**
     * Defaults to also checking identifiers, which only addNotificationEvent(VropsResource, ...)
     * relies on here; the registration lookups pass false.
     */
    public VropsSuiteApiResource lookupOneResource(VropsResource resource) throws NotFoundException, MoreThanOneRecordException {
        return lookupOneResource(resource, true);
    }

    /**
     * Exactly one match returns it, more than one throws MoreThanOneRecordException, and zero
     * falls through to the NotFoundException at the end. API and parse failures are also rethrown
     * as NotFoundException, so a caller cannot tell a connection problem from a missing resource.
     * MoreThanOneRecordException is not caught by the catch below.
     */
    public VropsSuiteApiResource lookupOneResource(VropsResource resource, boolean compareIdentifiers) throws NotFoundException, MoreThanOneRecordException {
        try {
            List<VropsSuiteApiResource> resources = lookupResource(resource, compareIdentifiers);
            if (resources.size() == 1) {
                return resources.get(0);
            } else if (resources.size() > 1) {
                throw new MoreThanOneRecordException();
            }
        } catch (VropsSuiteApiException | ParsingException e) {
            throw new NotFoundException(e);
        }
        throw new NotFoundException(String.format("Could not lookup resource [ %s ]", resource.toStringSummary()));
    }

    /**
     * Lists every resource of the given adapter kind and resource kind, then keeps those whose
     * resource key name passes the checks below, preserving server order. An empty result is
     * returned as an empty list, not as an exception.
     */
    public List<VropsSuiteApiResource> lookupResource(VropsResource resource, boolean compareIdentifiers) throws ParsingException, NotFoundException, VropsSuiteApiException {
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        List<VropsSuiteApiResource> resources = request.getAdapterResources(resource.getAdapterKindKey(), resource.getResourceKindKey(), false);
        List<VropsSuiteApiResource> matchingResources = new ArrayList<>();
        for (VropsSuiteApiResource res : resources) {
            // The name is kept if it equals the wanted name or regex-matches it, e.g. wanted
            // "web-.*" keeps "web-01". Equality is tested first, so a wanted name containing regex
            // characters still matches itself. When equality fails, a wanted name that is not a
            // valid pattern makes matches() throw PatternSyntaxException.
            if (!(res.getApiResource().getResourceKey().getName().equals(resource.getResourceName())) &&
                    !(res.getApiResource().getResourceKey().getName().matches(resource.getResourceName()))) {
                continue;
            }
            // With compareIdentifiers false, name and kinds alone decide the match.
            if (compareIdentifiers && !compareUniqueIdentifiers(res, resource)) {
                continue;
            }
            matchingResources.add(res);
        }
        return matchingResources;
    }


    /**
     * Every unique identifier on the server resource must be present in the local resource with an
     * equal value. Extra local identifiers are ignored, and an empty server list matches anything.
     * Example: server {uuid=a} against local {uuid=a, x=y} gives true; against local {uuid=b} it
     * gives false. Keys are cast to String because the entry type is raw.
     */
    private boolean compareUniqueIdentifiers(VropsSuiteApiResource uniqueResource, VropsResource resource) {
        for (Map.Entry e : uniqueResource.getUniqueIdentifierList().entrySet()) {
            if (!(resource.getIdentifiers().containsKey(e.getKey())) ||
                    !(resource.getIdentifier((String) e.getKey()).equals(e.getValue()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public NotificationEventResponse addNotificationEvent(String uuid, String message,
                                                          String severity, boolean isTestNotification,
                                                          int autoClearAlertTimeoutSeconds) throws VropsSuiteApiException {
        long startTime = System.currentTimeMillis();
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        VropsStats.vropsAddNotificationApiOpHistogram.update(System.currentTimeMillis() - startTime);

        // Parses the message as JSON. If it has a "subject" field, that node's JSON text is sent
        // as the message; for a string subject this includes the quotes, so {"subject":"disk
        // full"} sends "\"disk full\"". Without a subject the raw message is sent. The "details"
        // node, which may be null, is passed separately.
        JsonNode jsonMessage = JsonUtils.parse(message);
        JsonNode jsonSubject = jsonMessage.get("subject");
        JsonNode jsonDetails = jsonMessage.get("details");
        String strMessage = jsonSubject != null ? jsonSubject.toString() : message;

        UrlConnectionManager.HTTPResponse postResponse = request.postEvent(uuid, strMessage, jsonDetails, severity,
                isTestNotification, autoClearAlertTimeoutSeconds);
        // Copies only the HTTP status code and body. A non-success code is returned to the caller
        // rather than thrown.
        NotificationEventResponse response = new NotificationEventResponse();
        response.setResponseCode(postResponse.responseCode);
        response.setResponseMessage(postResponse.responseString);
        return response;
    }

    /**
     * Resolves the resource to exactly one server resource, comparing identifiers too, and posts
     * the event against its server identifier through the uuid overload. That overload also
     * updates the same histogram, so this path records two samples per call.
     */
    @Override
    public NotificationEventResponse addNotificationEvent(VropsResource resource, String message,
                                                          String severity, boolean isTestNotification,
                                                          int autoClearAlertTimeoutSeconds)
            throws NotFoundException, MoreThanOneRecordException, VropsSuiteApiException {
        long startTime = System.currentTimeMillis();
        VropsSuiteApiResource suiteApiResource = lookupOneResource(resource);
        NotificationEventResponse result = addNotificationEvent(
                suiteApiResource.getApiResource().getIdentifier().toString(), message,
                severity, isTestNotification, autoClearAlertTimeoutSeconds);
        VropsStats.vropsAddNotificationApiOpHistogram.update(System.currentTimeMillis() - startTime);
        return result;
    }

    /**
     * Concatenates "[key, value]" pairs with no separator in map iteration order. For example
     * {a=1, b=2} gives "[a, 1][b, 2]", and an empty map gives "".
     */
    private String idsToString(Map<String, String> idMap) {
        StringBuilder sb = new StringBuilder();
        idMap.forEach((k, v) -> sb.append(String.format("[%s, %s]", k, v)));
        return sb.toString();
    }

    @Override
    public VropsResource[] lookupResourceByName(String resourceName) throws Exception {
        logger.info("Lookup vROps resources. resourceName=" + resourceName);
        return getResources(resourceName,-1, 0);
    }

    @Override
    public VropsResource[] lookupResources(String resourceName,
                                           boolean onlyPoweredOn, int pageSize,
                                           int pageNumber) throws Exception {
        logger.info("Lookup vROps resources. " +
                        "resourceName=" + resourceName +
                        ", onlyPoweredOn=" + onlyPoweredOn +
                        ", pageSize=" + pageSize +
                        ", pageNumber=" + pageNumber
        );
        // A zero page size returns an empty array without contacting the server; negative sizes
        // are passed on unchanged.
        if (pageSize == 0) {
            return new VropsResource[0];
        }
        // The plain path leaves paging to the server request. The powered-on path fetches unpaged
        // lists and pages the filtered result locally.
        if (!onlyPoweredOn) {
            return getResources(resourceName, pageSize, pageNumber);
        } else {
            return getPoweredOnResources(resourceName, pageSize, pageNumber);
        }
    }

    /**
     * An API failure during deletion is rethrown as NotFoundException.
     */
    public void deleteResource(VropsSuiteApiResource resource) throws NotFoundException {
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        try {
            request.deleteResource(resource);
        } catch (VropsSuiteApiException e) {
            throw new NotFoundException(e);
        }
    }

    /**
     * Posts without checking for an existing copy; registerLogInsight clears old resources first
     * through unregisterLogInsightAdapter.
     */
    @Override
    public void registerLogInsightAdapter() throws NotFoundException {
        VropsResource strataAdapter = getLogInsightAdapterResource();
        post(strataAdapter);
    }

    /**
     * This lookup and the host and auth lookups below skip identifier comparison, so exactly one
     * resource of the right kinds must match the name.
     */
    @Override
    public VropsSuiteApiResource lookupLogInsightAdapter() throws NotFoundException, MoreThanOneRecordException {
        VropsResource strataAdapter = getLogInsightAdapterResource();
        return lookupOneResource(strataAdapter, false);
    }

    @Override
    public VropsSuiteApiResource lookupLogInsightHost() throws NotFoundException, MoreThanOneRecordException {
        VropsResource strataHost = getLogInsightHostResource();
        return lookupOneResource(strataHost, false);
    }

    @Override
    public VropsSuiteApiResource lookupLogInsightAuth() throws CassandraException, RBACException, NotFoundException, MoreThanOneRecordException {
        VropsResource strataAuth = getLogInsightAuthResource();
        return lookupOneResource(strataAuth, false);
    }

    /**
     * Returns the wrapper that was handed to postResource. Callers in this class ignore it and
     * look the resource up again to obtain its server identifier.
     */
    public VropsSuiteApiResource post(VropsResource resource) throws NotFoundException {
        VropsSuiteApiResource suiteApiResource = new VropsSuiteApiResource(resource);
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        try {
            request.postResource(suiteApiResource);
        } catch (VropsSuiteApiException e) {
            throw new NotFoundException(e);
        }
        return suiteApiResource;
    }

    @Override
    public void registerLogInsightHost() throws NotFoundException {
        VropsResource hostResource = getLogInsightHostResource();
        post(hostResource);
    }

    @Override
    public void registerLogInsightAuth() throws NotFoundException, ParsingException, CassandraException, RBACException {
        VropsResource authResource = getLogInsightAuthResource();
        post(authResource);
    }

    /**
     * All three lookups must each find exactly one resource before any relationship is created, so
     * a failed lookup changes nothing on the server. Host and auth become children of the adapter
     * in a single call.
     */
    public void addParentChildRelationships() throws NotFoundException, MoreThanOneRecordException, CassandraException, RBACException, VropsSuiteApiException {
        VropsSuiteApiResource adapter = lookupLogInsightAdapter();
        VropsSuiteApiResource host = lookupLogInsightHost();
        VropsSuiteApiResource auth = lookupLogInsightAuth();
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        List<VropsSuiteApiResource> children = new ArrayList<>();
        children.add(host);
        children.add(auth);
        request.createRelationships(adapter, children);
    }

    /**
     * Fetches the related resource DTOs by the parent's server identifier and wraps each one with
     * the same request object.
     */
    protected List<VropsSuiteApiResource> getChildren(VropsSuiteApiResource resource) throws VropsSuiteApiException, NotFoundException, MoreThanOneRecordException {
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        List<ResourceDto> relationships =
                request.getRelationships(resource.getApiResource().getIdentifier().toString());
        return relationships.stream().map(r -> new VropsSuiteApiResource(request, r)).collect(Collectors.toList());
    }

    /**
     * Only the server call is timed. Results are converted one to one into VropsResource, keeping
     * server order, and logged at debug level.
     */
    private VropsResource[] getResources(String resourceName, int pageSize, int pageNumber) throws VropsSuiteApiException {
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        long startTime = System.currentTimeMillis();
        List<VropsSuiteApiResource> resources = request.getNamedAdapterResources(resourceName, pageSize, pageNumber);
        VropsStats.vropsLookupResourceApiOpHistogram.update(System.currentTimeMillis() - startTime);
        logger.info("Found " + resources.size() + " resources.");

        VropsResource[] vropsResources = new VropsResource[resources.size()];

        for (int i = 0; i < resources.size(); i++) {
            vropsResources[i] = new VropsResource(resources.get(i));
        }

        debugLogVropsResources("Resources", vropsResources);

        return vropsResources;
    }

    private VropsResource[] getPoweredOnResources(String resourceName, int pageSize, int pageNumber) throws VropsSuiteApiException, NotFoundException, MoreThanOneRecordException {
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();

        long startTime = System.currentTimeMillis();
        // Looks up the single resource named "PoweredOn:all" under the given kinds; the children
        // of that resource form the powered-on set.
        List<VropsSuiteApiResource> poweredOnVropsResourcesParent = request.getAdapterResources("PoweredOn:all", "VMWARE", "VM Entity Status", true);
        VropsStats.vropsLookupResourceApiOpHistogram.update(System.currentTimeMillis() - startTime);
        // Zero matches throw NotFoundException and more than one throws
        // MoreThanOneRecordException; neither returns a partial result.
        if (poweredOnVropsResourcesParent.size() < 1) {
            throw new NotFoundException();
        } else if (poweredOnVropsResourcesParent.size() > 1) {
            throw new MoreThanOneRecordException();
        }
        VropsSuiteApiResource poweredOn = poweredOnVropsResourcesParent.get(0);
        List<VropsSuiteApiResource> children = getChildren(poweredOn);
        logger.info("Found " + children.size() + " powered on resources.");

        debugLogVropsSuiteApiResource("powered-on-var", children);

        List<VropsResource> poweredOnResources = children.stream().map(r -> new VropsResource(r)).collect(Collectors.toList());

        debugLogVropsResources("powered-on-vr", poweredOnResources);

        startTime = System.currentTimeMillis();
        // Fetches every resource with the name, unpaged, so paging can happen after filtering.
        List<VropsSuiteApiResource> resources = request.getNamedAdapterResources(resourceName, -1, 0);
        VropsStats.vropsLookupResourceApiOpHistogram.update(System.currentTimeMillis() - startTime);
        logger.info("Found " + resources.size() + " named resources.");
        List<VropsResource> allVropsResources = resources.stream().map(r -> new VropsResource(r)).collect(Collectors.toList());

        // Keeps powered-on children in their own order when they appear in the named list. The
        // test uses List.contains, so matching depends on VropsResource.equals. Paging is applied
        // after this, so a page of 10 always holds 10 filtered resources unless the filtered list
        // runs out.
        List<VropsResource> intersection = poweredOnResources.stream().filter(allVropsResources::contains).collect(Collectors.toList());
        List<VropsResource> page = VropsResource.paginatedResponse(intersection, pageSize, pageNumber);

        debugLogVropsResources("intersection", page);

        return page.toArray(new VropsResource[0]);
    }

    /**
     * Reloads the parent with its relationships and collects its child identifiers as strings.
     * Each expected child must be among them, or the first missing one is reported. Extra children
     * on the server are allowed, but the expected list must have exactly two entries. Example:
     * server children [h, a, x] with expected [h, a] passes; expected [h] fails the count check.
     */
    public void checkParentChildRelationships(VropsSuiteApiResource parent, List<VropsSuiteApiResource> children) throws NotFoundException, MoreThanOneRecordException {
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        try {
            parent = request.getRelationships(parent);
        } catch (VropsSuiteApiException e) {
            throw new NotFoundException(e);
        }
        List<String> childIds = new ArrayList<>();
        for (ResourceDto child : parent.getChildren()) {
            childIds.add(child.getIdentifier().toString());
        }
        int numChildren = 0;
        for (VropsSuiteApiResource child : children) {
            String id = child.getApiResource().getIdentifier().toString();
            if (!childIds.contains(id)) {
                throw new NotFoundException(
                        String.format("Strata adapter [ %s ] should have child [ %s ]",
                                parent.getApiResource().getIdentifier(), id));
            }
            numChildren++;
        }
        if (numChildren != 2) {
            throw new NotFoundException(
                    String.format("Strata adapter [ %s ] should have 2 children",
                            parent.getApiResource().getIdentifier()));
        }
    }

    /**
     * Moves the state from uninitialized to adapterMissing, registeredAdapter, registeredHost and
     * registeredCorrectHost as steps succeed. It becomes connectionError when the API is
     * unsupported. Any exception propagates and leaves the state at the last value set. A failure
     * inside a posting task reaches the caller as an ExecutionException from Future.get.
     */
    @Override
    public void registerLogInsight() throws Exception {
        logInsightAdapterState = LogInsightAdapterState.uninitialized;
        boolean supported = isRestApiSupported();
        if (supported) {
            logInsightAdapterState = LogInsightAdapterState.adapterMissing;
            // Deletes every existing adapter, host and auth resource before posting, so the
            // lookups below expect exactly one of each.
            unregisterLogInsightAdapter();
            // Three threads, so the three posts can run at the same time.
            ExecutorService pool = Executors.newFixedThreadPool(3);
            AtomicReference<Future<Void>> futureAdapter = 
                new AtomicReference<Future<Void>>(pool.submit(new Callable<Void>() {
                public Void call() throws NotFoundException, ParsingException {
                    registerLogInsightAdapter();
                    return null;
                }
            }));
            Future<Void> futureAuth = pool.submit(new Callable<Void>() {
                public Void call() throws NotFoundException, ParsingException, RBACException, CassandraException {
                    registerLogInsightAuth();
                    return null;
                }
            });
            Future<Void> futureHost = pool.submit(new Callable<Void>() {
                public Void call() throws NotFoundException {
                    registerLogInsightHost();
                    return null;
                }
            });
            // shutdown stops new submissions but lets the three tasks finish. It does not wait;
            // the get calls below do the waiting.
            pool.shutdown();
            futureAdapter.get().get();    // wait for adapter registration before the parent-child relationships can be added
            VropsSuiteApiResource adapterResource = lookupLogInsightAdapter();
            logInsightAdapterState = LogInsightAdapterState.registeredAdapter; 
            // Both child posts must finish before their lookups. If the host task failed, this get
            // throws before the auth future is checked, although the pool still runs the auth
            // task.
            futureHost.get();
            futureAuth.get();
            VropsSuiteApiResource hostResource = lookupLogInsightHost();
            VropsSuiteApiResource authResource = lookupLogInsightAuth();
            List<VropsSuiteApiResource> childResources = new ArrayList<>();
            childResources.add(hostResource);
            childResources.add(authResource);
            // Reached only after the adapter, host and auth lookups have all succeeded.
            logInsightAdapterState = LogInsightAdapterState.registeredHost; 
            // addParentChildRelationships repeats the three lookups itself; the resources found
            // above are used only by the check that follows.
            addParentChildRelationships();
            checkParentChildRelationships(adapterResource, childResources);
            logInsightAdapterState = LogInsightAdapterState.registeredCorrectHost;
        } else {
            logInsightAdapterState = LogInsightAdapterState.connectionError;
        }
    }

    @Override
    public LogInsightAdapterState checkAndRetrieveRegistrationState() {
        LogInsightAdapterState registrationStatus = LogInsightAdapterState.uninitialized;
        boolean supported = isRestApiSupported();
        if (supported) {
            registrationStatus = LogInsightAdapterState.adapterMissing;
            VropsResource strataAdapter = getLogInsightAdapterResource();
            VropsSuiteApiResource adapter = null;
            try {
                // No adapter gives adapterMissing, one gives registeredAdapter, and several give
                // multipleAdapters. API or parse errors give connectionError, and
                // NotFoundException gives adapterMissing.
                List<VropsSuiteApiResource> resources = lookupResource(strataAdapter, false);
                if (resources.size() == 0) {
                    registrationStatus = LogInsightAdapterState.adapterMissing;
                } else if (resources.size() == 1) {
                    registrationStatus = LogInsightAdapterState.registeredAdapter;
                    adapter = resources.get(0);
                } else if (resources.size() > 1) {
                    registrationStatus = LogInsightAdapterState.multipleAdapters;
                }
            } catch (VropsSuiteApiException | ParsingException e) {
                registrationStatus = LogInsightAdapterState.connectionError;
            } catch (NotFoundException e) {
                registrationStatus = LogInsightAdapterState.adapterMissing;
            }
            if (registrationStatus == LogInsightAdapterState.registeredAdapter) {
                // Each success advances the state, and the first exception is swallowed. If the
                // host is found but the auth lookup throws, for example, registeredHost is
                // returned.
                try {
                    VropsSuiteApiResource host = lookupLogInsightHost();
                    registrationStatus = LogInsightAdapterState.registeredHost;
                    VropsSuiteApiResource auth = lookupLogInsightAuth();
                    registrationStatus = LogInsightAdapterState.registeredAuth;
                    List<VropsSuiteApiResource> children = new ArrayList<>();
                    children.add(host);
                    children.add(auth);
                    checkParentChildRelationships(adapter, children);
                    registrationStatus = LogInsightAdapterState.registeredCorrectHost;
                } catch (Exception e) { }
            }
        } else {
            return LogInsightAdapterState.connectionError;
        }
        return registrationStatus;
    }

    /**
     * Any exception, including connection errors, yields false, so false does not distinguish "not
     * registered" from "unreachable".
     */
    @Override
    public boolean isThisRegisteredResource() {
        try {
            VropsSuiteApiResource adapter = lookupLogInsightAdapter();
            VropsSuiteApiResource host = lookupLogInsightHost();
            VropsSuiteApiResource auth = lookupLogInsightAuth();
            List<VropsSuiteApiResource> children = new ArrayList<>();
            children.add(host);
            children.add(auth);
            checkParentChildRelationships(adapter, children);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes every resource of the adapter kinds, then the host kinds, then the auth kinds,
     * regardless of name. The first deletion failure propagates as NotFoundException and the
     * remaining deletions are skipped.
     */
    @Override
    public void unregisterLogInsightAdapter() throws Exception {
        VropsResource adapterResource = getLogInsightAdapterResource();
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        List<VropsSuiteApiResource> resources = request.getAdapterResources(adapterResource.getAdapterKindKey(), adapterResource.getResourceKindKey(), false);
        for (VropsSuiteApiResource resource: resources) {
            deleteResource(resource);
        }
        VropsResource hostResource = getLogInsightHostResource();
         resources = request.getAdapterResources(hostResource.getAdapterKindKey(), hostResource.getResourceKindKey(), false);
        for (VropsSuiteApiResource resource: resources) {
            deleteResource(resource);
        }
        VropsResource authResource = getLogInsightAuthResource();
        resources = request.getAdapterResources(authResource.getAdapterKindKey(), authResource.getResourceKindKey(), false);
        for (VropsSuiteApiResource resource: resources) {
            deleteResource(resource);
        }
    }

    /**
     * Any exception, including a runtime one, is logged as a warning and reported as unsupported.
     */
    @Override
    public boolean isRestApiSupported() {
        boolean supported = false;
        try {
            VropsSuiteApiRequest request = getVropsSuiteApiRequest();
            supported = request.isApiSupported();
        } catch (Exception e) {
            logger.warn("Could not verify connection", e);
        }
        return supported;
    }

    /**
     * The URL check here only logs a bad location. The connection result is whatever int
     * tryConnection returns. This method reads the vropsConfig field directly, while the others go
     * through getVropsConfig().
     */
    @Override
    public int testConnection() throws CustomCertificateException {
        try {
            NetUtils.httpsURL(vropsConfig.getLocation());
        } catch (MalformedURLException e) {
            logger.error("Cannot create url for test request due to garbage in vROps config location", e);
        }
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        return request.tryConnection();
    }

    @Override
    public List<String> getIntegrationPrivileges() throws Exception {
        VropsSuiteApiRequest request = getVropsSuiteApiRequest();
        return request.checkPrivileges();
    }

    /**
     * Returns before any formatting when debug logging is off. Otherwise it writes two lines per
     * resource and one more line for each child DTO.
     */
    private void debugLogVropsSuiteApiResource(String prefix, List<VropsSuiteApiResource> resources) {
        if (!logger.isDebugEnabled()) {
            return;
        }

        resources.forEach(r -> {
            String identEntityName = r.getIdentEntityName();
            String idsToString = idsToString(r.getIdentifierList());
            String kn = r.getApiResource().getResourceKey().getName();
            logger.debug(String.format("[%s] [rkn: %s] [ien: %s]", prefix, kn, identEntityName));
            logger.debug(String.format("[%s] [n: %d] [its: %s]", prefix, r.getChildren().size(), idsToString));
            r.getChildren().forEach(d -> {
                String description = d.getDescription();
                String id = d.getIdentifier().toString();
                ResourceKey rk = d.getResourceKey();
                String rkName = rk.getName();
                logger.debug(String.format("[%s] [desc: %s] [id: %s] [rkn: %s]", prefix, description, id, rkName));
            });
        });
    }

    private void debugLogVropsResources(String prefix, List<VropsResource> resources) {
        if (!logger.isDebugEnabled()) {
            return;
        }

        resources.forEach(r -> {
            String msg = String.format(
                    "[%s] [name: %s] [ids: %s]",
                    prefix, r.getResourceName(), idsToString(r.getIdentifiers()));
            logger.debug(msg);
        });
    }

    /**
     * Arrays.asList wraps the array in a fixed-size list view without copying it, then reuses the
     * list overload.
     */
    private void debugLogVropsResources(String prefix, VropsResource[] resources) {
        if (!logger.isDebugEnabled()) {
            return;
        }
        debugLogVropsResources(prefix, Arrays.asList(resources));
    }
}
