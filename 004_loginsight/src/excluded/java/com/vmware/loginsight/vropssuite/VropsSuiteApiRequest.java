/*
 * Wraps one vRealize Operations server behind a Suite API client built from a URL prefix and
 * credentials. It offers resource lookups, metric pushes, event posts, resource creation and
 * deletion, relationship queries and a privilege check. Lookups go through the ops client and are
 * held in two static Caffeine caches shared by every instance, with keys that begin with the URL
 * prefix so that two servers never share an entry. Event, resource and delete calls instead go
 * through urlConnectionRequest, which acquires a fresh token, builds the full URL with
 * getConnectionURL and sends a raw HTTP request. Timed event cancellations run later on one shared
 * scheduler thread, and most methods read the client or prefix that only the four-argument
 * constructor sets.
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
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.client.controllers.ResourcesClient;
import com.vmware.ops.api.client.controllers.UserAndAuthManagementClient;
import com.vmware.ops.api.client.exceptions.AuthException;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.Privilege;
import com.vmware.ops.api.model.auth.User;
import com.vmware.ops.api.model.auth.UsernamePassword;
import com.vmware.ops.api.model.common.PageInfo;
import com.vmware.ops.api.model.resource.ResourceDto;
import com.vmware.ops.api.model.resource.ResourceProperties;
import com.vmware.ops.api.model.resource.ResourceQuery;
import com.vmware.ops.api.model.stat.ResourceStatContent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class VropsSuiteApiRequest {
   /**
    * Resolved once when the class loads, and used only when certificate verification is on, as the
    * trust store the client checks the server certificate against.
    */
   private static final String javaTruststorePath = UrlConnectionManager.getCACertificatesFile().getAbsolutePath();
   /**
    * Opens the trust store above; the unverified client configuration uses neither value.
    */
   private static final String javaTruststorePassword = "changeit";

   /**
    * Expire-after-write period for both caches: an entry is reloaded on the first lookup ten or
    * more minutes after it was loaded, however often it was read in between.
    */
   public static final int CACHE_MINUTES = 10;
   /**
    * Page size used when a caller asks for every page (a negative pageSize) and when paging
    * through child relationships.
    */
   public static final int PAGE_SIZE = 500;

   public final static String API_POST_EVENT = "/suite-api/api/events";
   public final static String API_ADAPTER_VMWARE = "VMWARE";
   public final static String API_RESOURCE_HOSTS = "HostSystem";
   public final static String API_RESOURCE_VMS = "VirtualMachine";
   public final static String API_RESOURCE_VCENTERS = "VMwareAdapter Instance";
   public final static String API_GET_VERSIONS = "/suite-api/api/versions/current";
   /**
    * The %s is filled with the resource's adapter kind key in postResource.
    */
   public final static String API_POST_RESOURCE = "/suite-api/api/resources/adapterkinds/%s";
   /**
    * The %s is filled with the resource identifier in deleteResource.
    */
   public final static String API_DELETE_RESOURCE = "/suite-api/api/resources/%s";
   /**
    * The %s takes the parent's identifier, and the request body lists the child UUIDs.
    */
   public final static String API_CREATE_RELATIONSHIPS = "/suite-api/api/resources/%s/relationships/children";

   public final static String JSON_EVENT_TYPE = "eventType";
   public final static String JSON_EVENT_TYPE_NOTIFICATION = "NOTIFICATION";
   public final static String JSON_EVENT_RESOURCE_ID = "resourceId";
   public final static String JSON_EVENT_START_TIME = "startTimeUTC";
   public final static String JSON_EVENT_CANCEL_TIME = "cancelTimeUTC";
   public final static String JSON_EVENT_MESSAGE = "message";
   public final static String JSON_EVENT_SEVERITY = "severity";
   public final static String JSON_EVENT_MANAGED_EXTERNALLY = "managedExternally";
   public final static String JSON_EVENT_DETAILS = "details";

   /**
    * Names sent as the event severity; postEvent matches incoming text against these names
    * case-sensitively before it tries Criticality.
    */
   public enum Severity {
      INFORMATION,
      WARNING,
      IMMEDIATE,
      CRITICAL,
   }

   private static final Logger logger = CustomLogger.getLogger(VropsSuiteApiRequest.class);

   protected String apiUrlPrefix;
   protected String username;
   protected String password;
   protected boolean verifySslCertificate;

   /**
    * One static thread shared by all instances runs the delayed cancellation posts, so
    * cancellations that fall due together run one after another.
    */
   protected static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("VropsSuiteApiRequestScheduler"));

   protected Client client;
   /**
    * Placed before the token, with a single space between them, in the Authorization header value.
    */
   private static final String VROPS_AUTHORIZATION_TOKEN_PREFIX = "vRealizeOpsToken";
   /**
    * Both caches are created lazily by the synchronized getters below and stay null until first
    * use, so read them only through those getters.
    */
   protected static Cache<String,List<VropsSuiteApiResource>> resourcesCache;
   protected static Cache<String,ResourceProperties> propertyCache;

   /**
    * The credentials lambda hands the client the same UsernamePassword object every time it asks.
    * The client is pointed at the prefix plus "/suite-api", while urlConnectionRequest appends
    * whole "/suite-api/..." paths to the bare prefix, so the prefix itself must not end in
    * "/suite-api".
    */
   public VropsSuiteApiRequest(String apiUrlPrefix,String username, String password, boolean verifySslCertificate) {
      this.apiUrlPrefix = apiUrlPrefix;
      this.username = username;
      this.password = password;
      this.verifySslCertificate = verifySslCertificate;

      UsernamePassword usernamePassword = new UsernamePassword(username, password);

      // Supply credentials from any source using Java lambda
      logger.info("Initializing vROps API requester. verifySslCertificate is " + verifySslCertificate + ", truststore path is " + javaTruststorePath);

      // With verification on, host names are checked and the configured trust store is used; with
      // it off, certificates are not verified, host names are ignored and no trust store is given.
      // The same flag is passed on to every raw HTTP request.
      if (this.verifySslCertificate) {
         this.client = Client.ClientConfig.builder().tokenAuth(() -> usernamePassword).useJson().serverUrl(apiUrlPrefix + "/suite-api")
                                   .verify("true")
                                   .ignoreHostName(false)
                                   .useInternalApis(true)
                                   .withTrustStore(javaTruststorePath)
                                   .withTrustStoreType(FIPS.getInstance().getKeyStoreType())
                                   .withTrustStorePassword(javaTruststorePassword)
                                   .allowClientToCommunicateWithOlderServers(true)
                                   .build()
                                   .newClient();
      } else {
         this.client = Client.ClientConfig.builder().tokenAuth(() -> usernamePassword).useJson().serverUrl(apiUrlPrefix + "/suite-api")
                                   .verify("false")
                                   .ignoreHostName(true)
                                   .useInternalApis(true)
                                   .allowClientToCommunicateWithOlderServers(true)
                                   .build()
                                   .newClient();
      }
   }

   /**
    * Leaves every field null or false; apiUrlPrefix, client and the credentials must be set before
    * the other methods are used.
    */
   public VropsSuiteApiRequest() {
   }

   /**
    * Synchronized so that two threads arriving at once cannot each build a cache and lose the
    * other's entries.
    */
   protected static synchronized Cache<String,List<VropsSuiteApiResource>> getResourcesCache() {
      if(resourcesCache == null) {
         resourcesCache = Caffeine.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).build();
      }
      return resourcesCache;
   }

   protected static synchronized Cache<String,ResourceProperties> getPropertyCache() {
      if(propertyCache == null) {
         propertyCache = Caffeine.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).build();
      }
      return propertyCache;
   }

   /**
    * Uses the cache, so the list can be up to CACHE_MINUTES old.
    */
   public List<VropsSuiteApiResource> getAdapterResources(String adapterKind, String resourceKind) throws VropsSuiteApiException
   {
      return getAdapterResources(adapterKind,resourceKind,true);
   }

   /**
    * The key adds the name to the kind key: prefix P, adapter VMWARE, kind VirtualMachine and name
    * vm1 give "P/VMWARE/VirtualMachine/vm1". Passing usecache false drops that entry first so the
    * lookup below reloads it, and -1 as page size loads every page.
    */
   public List<VropsSuiteApiResource> getAdapterResources(String resourceName, String adapterKind, String resourceKind, boolean usecache) throws VropsSuiteApiException {
      try {
         String entry = apiUrlPrefix + "/" + adapterKind + "/" + resourceKind + "/" + resourceName;
         if (!usecache) {
            getResourcesCache().invalidate(entry);
         }
         // Caffeine runs the loader only on a miss; if the loader throws, nothing is stored, so
         // the next call tries again.
         return getResourcesCache().get(entry, k -> getVropsSuiteApiResources(adapterKind, resourceKind, resourceName, -1, 0));
      } catch (Exception ex) {
         ex.printStackTrace();
         throw new VropsSuiteApiException(String.format("Exception fetching vROps adapter %s resource kind %s ",adapterKind,resourceKind), ex);
      }
   }

   /**
    * Key example: prefix P with VMWARE and HostSystem gives "P/VMWARE/HostSystem". No name filter
    * is sent, so all resources of that kind are loaded, page by page.
    */
   public List<VropsSuiteApiResource> getAdapterResources(String adapterKind, String resourceKind, boolean usecache) throws VropsSuiteApiException {
      try {
         String entry = apiUrlPrefix + "/" + adapterKind + "/" + resourceKind;
         if (!usecache){
            getResourcesCache().invalidate(entry);
         }
         return getResourcesCache().get(entry, key -> getVropsSuiteApiResources(adapterKind, resourceKind,null, -1,0));
      } catch (Exception ex) {
         ex.printStackTrace();
         throw new VropsSuiteApiException(String.format("Exception fetching vROps adapter %s resource kind %s ",adapterKind,resourceKind), ex);
      }
   }

   /**
    * Page size and number are part of the key, so each page is cached on its own entry; there is
    * no bypass, so a cached page is served for up to CACHE_MINUTES. Adapter and kind are null, so
    * the server filters by name only, and a negative pageSize loads every page while the page
    * number still shapes the key.
    */
   public List<VropsSuiteApiResource> getNamedAdapterResources(String resourceName, int pageSize, int pageNumber) throws VropsSuiteApiException {
      try {
         String resourceCacheEntryKey = apiUrlPrefix + "/" + resourceName+ "?pageSize=" + pageSize + "&pageNumber=" + pageNumber;
         return getResourcesCache().get(resourceCacheEntryKey, key -> getVropsSuiteApiResources(null, null, resourceName, pageSize, pageNumber));
      } catch (Exception ex) {
         throw new VropsSuiteApiException(String.format("Exception fetching vROps resource name %s ",resourceName), ex);
      }
   }

   /**
    * These three shortcuts go through the cached two-argument lookup with the VMWARE adapter, so
    * their results can be up to CACHE_MINUTES old.
    */
   public List<VropsSuiteApiResource> getHosts() throws VropsSuiteApiException
   {
      return getAdapterResources(API_ADAPTER_VMWARE,API_RESOURCE_HOSTS);
   }

   public List<VropsSuiteApiResource> getVirtualMachines() throws VropsSuiteApiException
   {
      return getAdapterResources(API_ADAPTER_VMWARE,API_RESOURCE_VMS);
   }

   public List<VropsSuiteApiResource> getVirtualCenters() throws VropsSuiteApiException
   {
      return getAdapterResources(API_ADAPTER_VMWARE,API_RESOURCE_VCENTERS);
   }

   /**
    * Properties are cached per prefix and id string. The UUID is parsed only on a miss, inside the
    * loader, so a malformed id fails as VropsSuiteApiException and nothing is stored for it.
    */
   public ResourceProperties getResourceProperties(String apiResourceUuid) throws VropsSuiteApiException
   {
      try {
         return getPropertyCache().get(apiUrlPrefix + "/" + apiResourceUuid, key -> client.resourcesClient().getResourceProperties(UUID.fromString(apiResourceUuid)));
      } catch (Exception ex) {
         throw new VropsSuiteApiException("Exception fetching resource properties",ex);
      }
   }

   protected String getConnectionURL(String apiCall) {
      if (apiUrlPrefix.startsWith("file:///")) {
         // replace url request such as "/api/resource?param1=val1&param2=val2" to
         // "/api/resource_param1_val1_param2_val2"
         apiCall = apiCall.replace("?", "_").replace("&", "_");
      }
      return apiUrlPrefix + apiCall;
}

   /**
    * A new token is acquired on every call, so each raw HTTP request costs one extra
    * authentication round trip; no token is kept between requests.
    */
   private String getAuthHeaderValue() {
      AuthToken authToken = this.client.userAndAuthManagementClient()
                                       .acquireToken(new UsernamePassword(username, password));
      return VROPS_AUTHORIZATION_TOKEN_PREFIX + " " + authToken.getToken();
   }

   /**
    * True only for status 200; a synthetic 401 from a failed authentication, -1 from a failed
    * connection and any other status all give false, while a certificate error is thrown.
    */
   public boolean isApiSupported() throws CustomCertificateException {
      return tryConnection() == 200;
   }

   /**
    * Probes the current-versions endpoint with an empty GET body. Connection failures become -1,
    * while an authentication failure comes back from urlConnectionRequest as a 401 response rather
    * than an exception.
    */
   public int tryConnection() throws CustomCertificateException {
      logger.info("Try connecting with vROps");
      UrlConnectionManager.HTTPResponse response;
      try {
         response = urlConnectionRequest(API_GET_VERSIONS, "", "GET");
      } catch (VropsSuiteApiException e) {
         logger.error("vROps Connection Failed ", e);
         return -1;
      }
      return response.responseCode;
   }

   /**
    * Lowercase counterparts of Severity, which postEvent accepts as a second chance. lookup logs
    * and falls back to info on any unknown name, and valueOf is case-sensitive, so "Info" also
    * falls back.
    */
   public enum Criticality {
      info, warning, immediate, critical;

      public static Criticality lookup(String id) {
         try {
            return valueOf(id);
         } catch (IllegalArgumentException e) {
            logger.error("Criticality (" + id + ") not a valid enumerator");
            return info;
         }
      }
   }

   /**
    * checks if the log insight user has privileges to push data to vRealize Operations REST API
    *
    * @return list of privileges that the user has and grants privilege to integrate log insight with vRealize Operations
    * @throws Exception
    */
   public List<String> checkPrivileges() throws Exception {
      logger.info("Checking user privileges for vRealize Operations: " + username);
      List<String> integrationPrivilegeList = new ArrayList<>();
      // The user named exactly "admin" gets all nine privileges without any server call; every
      // other user is checked against their roles on the server.
      boolean isAdmin = username.equals("admin");
      if(isAdmin) {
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
         // When the server reports no current user, users are searched by name: one hit is taken
         // as is, several hits are narrowed to the first exact username match, and zero hits leave
         // user null, which is rejected below.
         User user = authClient.getCurrentUser();
         if(user == null) {
            List<User> usersWithUsername = authClient.getUsers(new UUID[] {}, new String[] {}, new String[] {username}).getUsers();
            if (usersWithUsername.size() == 1) {
               user = usersWithUsername.get(0);
            } else if (usersWithUsername.size() > 1) {
               // several matches: take the first one whose username matches exactly
               for (User candidate : usersWithUsername) {
                  if (candidate.getUsername().equals(username)) {
                     user = candidate;
                     break;
                  }
               }
            }
         }

         if(user == null) {
            logger.error("Failed to check for user privileges. User with specified username not found - " + username);
            throw new Exception("Failed to check for user privileges. User with specified username not found - " + username);
         }

         // Privileges are collected across all roles; only the nine keys listed are kept, each
         // once, in order of first appearance.
         Collection<String> roleNames = user.getRoleNames();
         for (String roleName : roleNames) {
            Privilege.Privileges privileges = authClient.getRolePrivileges(roleName);
            Collection<Privilege> privilegeList = privileges.getPrivileges();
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
                  if(!integrationPrivilegeList.contains(privilege.getKey())) {
                     integrationPrivilegeList.add(privilege.getKey());
                  }
                  break;
               default:
                  break;
               }
            }
         }
      } catch (Throwable ex) {
         logger.error("Failed to check for privileges for vRealize Operations.", ex);
         throw new Exception("Failed to check for user privileges for vRealize Operations. " + ex.getMessage());
      }
      return integrationPrivilegeList;
   }

   /**
    * Sends stats in batches of at most 1000: 2500 entries give posts of 1000, 1000 and 500, and an
    * empty list sends nothing. An exception from one batch stops the loop, and the batches before
    * it stay sent.
    */
   public void pushMetrics(List<ResourceStatContent> resourceContents) {
      int MAX_STATS_PER_POST = 1000;
      ResourcesClient resourceClient = client.resourcesClient();
      for (int i = 0; i < resourceContents.size(); i += MAX_STATS_PER_POST) {
         ResourceStatContent.ResourcesStatContents contents = new ResourceStatContent.ResourcesStatContents();
         for (int j = i; j < Math.min(i + MAX_STATS_PER_POST, resourceContents.size()); j++) {
            contents.addResourceStatContent(resourceContents.get(j));
         }
         resourceClient.addStatsForResources(contents, false);
      }
   }

   /**
    * The query holds only the filters that are non-empty, so null and "" both mean no filter on
    * that field.
    */
   private List<ResourceDto> getResources(String adapterKind, String resourceKind, String resourceName, int pageSize, int pageNumber) {
      List<ResourceDto> results = new ArrayList<>();
      ResourcesClient resourceClient = client.resourcesClient();
      ResourceQuery resourceQuery = new ResourceQuery();
      if (adapterKind != null && !adapterKind.isEmpty()) {
         resourceQuery.setAdapterKind(new String[] {adapterKind});
      }
      if (resourceKind != null && !resourceKind.isEmpty()) {
         resourceQuery.setResourceKind(new String[] {resourceKind});
      }
      if (resourceName != null && !resourceName.isEmpty()) {
         resourceQuery.setName(new String[] {resourceName});
      }
      int page = 0;
      PageInfo pageInfo = new PageInfo();
      // A negative pageSize means every page of PAGE_SIZE; zero or more fetches exactly one page
      // with the given size and number.
      if (pageSize < 0) {
         pageInfo.setPageSize(PAGE_SIZE);
         ResourceDto.ResourceDtoList resources = resourceClient.lookupResources(resourceQuery, pageInfo);
         // Pages are numbered from 0, and the loop stops at the first empty or null page. For
         // example, 1200 resources take pages 0, 1 and 2 plus an empty page 3, which is 4 calls.
         // An interrupt ends the loop and fails the load with the flag still set, so a partial
         // list is never returned.
         while (!Thread.currentThread().isInterrupted() && resources != null && !resources.getResourceList().isEmpty()) {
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

         ResourceDto.ResourceDtoList resources = resourceClient.lookupResources(resourceQuery, pageInfo);
         results.addAll(resources.getResourceList());
      }
      return results;
   }

   /**
    * Wraps each result in a VropsSuiteApiResource bound to this requester, keeping server order;
    * it runs as the cache loader, so only on a miss.
    */
   private List<VropsSuiteApiResource> getVropsSuiteApiResources(String adapterKind, String resourceKind, String resourceName, int pageSize, int pageNumber) {
      List<VropsSuiteApiResource> results = new ArrayList<>();
      List<ResourceDto> resourceDtos = getResources(adapterKind, resourceKind, resourceName, pageSize, pageNumber);
      for(ResourceDto resource : resourceDtos) {
         results.add(new VropsSuiteApiResource(this, resource));
      }
      return results;
   }

   /**
    * Parses the text in two steps: "CRITICAL" matches Severity directly, "critical" fails there
    * and maps through Criticality to CRITICAL, and "Critical" fails both and becomes INFORMATION
    * with warnings logged. An unknown severity therefore never stops the post.
    */
   public UrlConnectionManager.HTTPResponse postEvent(String resourceId, String message, JsonNode details, String severityString, boolean isTestNotification, int autoClearAlertTimeoutSeconds) throws VropsSuiteApiException {
      Severity severity;
      try {
         severity = Severity.valueOf(severityString);
      } catch (IllegalArgumentException e) {
         String errorMessage = "Bad severity, trying to read criticality: " + e;
         logger.trace(errorMessage);
         try {
            switch (Criticality.valueOf(severityString)) {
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
      return postEvent(resourceId, severity, message, details, isTestNotification, autoClearAlertTimeoutSeconds);
   }

   public UrlConnectionManager.HTTPResponse postEvent(String resourceId, Severity severity, String message, JsonNode details, boolean isTestNotification, int autoClearAlertTimeoutSeconds) throws VropsSuiteApiException {
      UrlConnectionManager.HTTPResponse httpResponse = null;


      try {
         logger.info(String.format("Post event for resource %s :  %s, %s ", resourceId, message, severity));

         ObjectNode eventJSON = JsonUtils.newObject();
         eventJSON.put(JSON_EVENT_TYPE, JSON_EVENT_TYPE_NOTIFICATION);
         eventJSON.put(JSON_EVENT_RESOURCE_ID, resourceId);
         // Start time is sent as epoch milliseconds.
         eventJSON.put(JSON_EVENT_START_TIME, System.currentTimeMillis());
         // The cancel time "0" is left out only for a test notification that has no auto-clear
         // (-1); every real event gets it, and a test event gets it once a timeout is set.
         if(!isTestNotification || -1 != autoClearAlertTimeoutSeconds){
            eventJSON.put(JSON_EVENT_CANCEL_TIME, "0");
         }
         eventJSON.put(JSON_EVENT_MESSAGE, message);
         eventJSON.put(JSON_EVENT_SEVERITY, severity.toString());
         eventJSON.put(JSON_EVENT_MANAGED_EXTERNALLY, "true");
         // Details are attached only when they are a non-null, non-JSON-null node with at least
         // one field or element.
         if( details != null && !details.isNull() && details.size() != 0) {
            eventJSON.set(JSON_EVENT_DETAILS, details);
         }

         logger.info("constructed json " + eventJSON.toString());

         // urlConnectionRequest returns a 401 response instead of throwing when authentication
         // fails, so callers must check the returned code.
         httpResponse = urlConnectionRequest(API_POST_EVENT, eventJSON.toString(), "POST");

         // The cancellation reuses this same JSON object, overwrites its cancel time with the
         // moment it runs, and posts it again; a timeout of 300 posts it about five minutes later.
         // It is scheduled whatever status the first post returned, and a failure of the later
         // post is only logged.
         if (-1 != autoClearAlertTimeoutSeconds) {   // a timeout of -1 means indefinitely active
            scheduler.schedule(() -> {
               logger.info(String.format("Post cancel event for resource %s :  %s, %s ", resourceId, message, severity));
               eventJSON.put(JSON_EVENT_CANCEL_TIME, System.currentTimeMillis());
               try {
                  urlConnectionRequest(API_POST_EVENT, eventJSON.toString(), "POST");
               } catch (VropsSuiteApiException | CustomCertificateException e) {
                  logger.error("failed to send notification cancellation to vRealize Operations", e);
               }
            }, autoClearAlertTimeoutSeconds, TimeUnit.SECONDS);
         }
         return httpResponse;
      } catch (Throwable ex) {
         logger.error("Failed to send notification to vRealize Operations");
         throw new VropsSuiteApiException("Exception posting event",ex);
      }
   }

   /**
    * Posts the resource JSON to the adapter-kind URL and returns the raw response body whatever
    * the status code was.
    */
   public String postResource(VropsSuiteApiResource resource) throws VropsSuiteApiException {
      try{
         ResourceDto apiResource = resource.getApiResource();
         logger.info(String.format("Post resource adapterKind %s, resourceKind %s, resourceName %s",
             apiResource.getResourceKey().getAdapterKindKey(),
             apiResource.getResourceKey().getResourceKindKey(),
             apiResource.getResourceKey().getName()));

         ObjectNode eventJSON = resource.toJSON();
         logger.info("constructed json " + eventJSON.toString());

         String postUrl = String.format(API_POST_RESOURCE, apiResource.getResourceKey().getAdapterKindKey());
         String post = eventJSON.toString();
         UrlConnectionManager.HTTPResponse httpResponse = urlConnectionRequest(postUrl, post, "POST");
         return httpResponse.responseString;
      } catch (Throwable ex) {
         logger.error("Failed to create vRealize Operations resource");
         throw new VropsSuiteApiException("Failed to create vROps resource",ex);
      }
   }

   /**
    * Adds a JSON content type and a freshly acquired token. type must name a RequestType constant
    * such as "GET", "POST" or "DELETE"; any other name throws IllegalArgumentException, which is
    * wrapped below.
    */
   protected UrlConnectionManager.HTTPResponse urlConnectionRequest(String url, String requestBody, String type)
      throws VropsSuiteApiException, CustomCertificateException {
      try {
         Map<String,String> headers = new HashMap<String,String>();
         headers.put("Content-Type","application/json; charset=utf-8");
         headers.put("Authorization",getAuthHeaderValue());
         String apiUrlString = getConnectionURL(url);
         logger.info("Open connection to URL " + apiUrlString);
         UrlConnectionManager.HTTPResponse response = UrlConnectionManager.doHttpRequest(apiUrlString, UrlConnectionManager.RequestType.valueOf(type), requestBody, headers, verifySslCertificate);
         return response;
      } catch (CustomCertificateException ex) {
         logger.warn(String.format("vRealize Operation connection certificate error. Host:%s, user:%s. %s ", apiUrlPrefix, username,ex.getMessage()));
         throw ex;
      } catch (Throwable ex) {
         // Only the direct cause is checked: a failure caused by AuthException becomes a synthetic
         // 401 response holding that cause's message, and any other failure is logged and wrapped.
         if( ex.getCause() instanceof AuthException) {
            UrlConnectionManager.HTTPResponse response = new UrlConnectionManager.HTTPResponse();
            response.responseCode = 401;
            response.responseString = ex.getCause().getMessage();
            return response;
         }
         logger.error("Unable to connect to the Realize Operations", ex);
         throw new VropsSuiteApiException("Unable to connect to the Realize Operations", ex);
      }
   }

   /**
    * Sends a DELETE with no body to the resource's identifier path.
    */
   public void deleteResource(VropsSuiteApiResource resource) throws VropsSuiteApiException {
      try{
         ResourceDto apiResource = resource.getApiResource();
         logger.info(String.format("Delete resource adapterKind %s, resourceKind %s, resourceName %s",
             apiResource.getResourceKey().getAdapterKindKey(),
             apiResource.getResourceKey().getResourceKindKey(),
             apiResource.getResourceKey().getName()));

         ObjectNode eventJSON = resource.toJSON();
         logger.info("constructed json " + eventJSON.toString());

         String post_url = String.format(API_DELETE_RESOURCE, apiResource.getIdentifier());
         UrlConnectionManager.HTTPResponse httpResponse = urlConnectionRequest(post_url, null, "DELETE");
         // A status outside 200 to 299 becomes an exception, which the catch below wraps, so
         // callers see VropsSuiteApiException for both transport and status failures.
         if (httpResponse.responseCode < 200 || httpResponse.responseCode >= 300) {
            throw new IllegalStateException("Unexpected response code " + httpResponse.responseCode + ": " + httpResponse.responseString);
         }

      } catch (Throwable ex) {
         logger.error("Failed to delete resource of vRealize Operations");
         throw new VropsSuiteApiException("Failed to delete vROps resource",ex);
      }
   }

   public void createRelationships(VropsSuiteApiResource parent, List<VropsSuiteApiResource> children) throws VropsSuiteApiException {
      try{
         ResourceDto parentResource = parent.getApiResource();
         logger.info(String.format("Create parent-child relationships for parent [ %s ]",parentResource.getIdentifier()));

         // Body for two children is {"uuids":["id1","id2"]}; an empty list posts an empty array.
         ObjectNode childrenJSON = JsonUtils.newObject();
         ArrayNode childrenIds = JsonUtils.newArray();
         for(VropsSuiteApiResource child : children) {
            childrenIds.add(child.apiResource.getIdentifier().toString());
         }
         childrenJSON.set("uuids",childrenIds);
         logger.info("constructed json " + childrenJSON.toString());

         String post_url = String.format(API_CREATE_RELATIONSHIPS, parentResource.getIdentifier());
         UrlConnectionManager.HTTPResponse httpResponse = urlConnectionRequest(post_url, childrenJSON.toString(), "POST");
         // As in deleteResource, a non-2xx status is thrown here and wrapped below.
         if (httpResponse.responseCode < 200 || httpResponse.responseCode >= 300) {
            throw new IllegalStateException("Unexpected response code " + httpResponse.responseCode + ": " + httpResponse.responseString);
         }
      } catch (Throwable ex) {
         logger.error("Failed to create relationships for vRealize Operations resources");
         throw new VropsSuiteApiException("Failed to create vROps resource relationships",ex);
      }
   }

   /**
    * Pages through children PAGE_SIZE at a time until a null or empty page. Thread.interrupted
    * clears the interrupt flag, and on interrupt the children collected so far are returned.
    */
   protected List<ResourceDto> getResourceRelations(String resourceUuid) {
      List<ResourceDto> results = new ArrayList<>();
      ResourcesClient resourcesClient = client.resourcesClient();
      int page = 0;
      PageInfo pageInfo = new PageInfo();
      pageInfo.setPageSize(PAGE_SIZE);
      ResourceDto.ResourceRelationDto resourceRelationDto =
         resourcesClient.getChildren(UUID.fromString(resourceUuid), pageInfo);
      while (!Thread.interrupted() && resourceRelationDto != null && !resourceRelationDto.getResourceList().isEmpty()) {
         results.addAll(resourceRelationDto.getResourceList());
         page++;
         pageInfo.setPage(page);
         resourceRelationDto = resourcesClient.getChildren(UUID.fromString(resourceUuid), pageInfo);
      }
      return results;
   }

   public List<ResourceDto> getRelationships(String resourceUuid) throws VropsSuiteApiException {
      // This check runs before the try, so a null id throws NullPointerException directly, while a
      // malformed UUID string fails inside and is wrapped.
      Objects.requireNonNull(resourceUuid);
      try {
        List<ResourceDto> result = getResourceRelations(resourceUuid);
        return result;
      } catch (Throwable e) {
         logger.error("failed to get relationships from vRealize Operations", e);
         throw new VropsSuiteApiException("Exception getting relationships",e);
      }
   }

   public VropsSuiteApiResource getRelationships(VropsSuiteApiResource resource) throws VropsSuiteApiException {
      try {
         // Adds each child found to the given resource and returns that same object.
         getResourceRelations(resource.getApiResource().getIdentifier().toString()).forEach(resource::addChild);
         return resource;
      } catch (Throwable e) {
         logger.error("failed to get relationships from vRealize Operations", e);
         throw new VropsSuiteApiException("Exception getting relationships",e);
      }
   }
}
