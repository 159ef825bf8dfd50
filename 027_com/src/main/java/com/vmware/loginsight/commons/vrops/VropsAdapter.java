/*
 * Defines how this log server registers itself with a remote operations suite and sends
 * notification events to it, and builds the three resource descriptions that registration uses.
 * The static factory always returns a VropsAdapterRestApi, and the constructor stores the five
 * config objects it receives. getLoginsightUrl works out this server's URL. The host and auth
 * resource builders put that URL both in the resource name and in a unique HOST identifier, so
 * each server registers its own resources. Registration progress is kept in one static
 * LogInsightAdapterState that every instance shares.
 */
package com.vmware.loginsight.commons.vrops;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.exceptions.MoreThanOneRecordException;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.exceptions.ParsingException;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;

import java.net.MalformedURLException;
import java.util.List;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public abstract class VropsAdapter {

  private static final Logger logger = CustomLogger.getLogger(VropsAdapter.class);

  public static final String LOG_PRODUCT_NAME = "Log Insight";

  public static final String VROPS_LOG_INSIGHT_RESOURCE_NAME = "Log Insight Server";

  /**
   * The adapter kind key is the product name with spaces removed, so "Log Insight" becomes
   * "LogInsight". The resource kind keys below add suffixes to the same string, giving for example
   * "LogInsightLogServer" and "LogInsightLogServerHost".
   */
  public static final String VROPS_LI_ADAPTER_KIND_KEY = LOG_PRODUCT_NAME.replaceAll(" ", "");
  public static final String VROPS_LI_RESOURCE_KIND_KEY =
      LOG_PRODUCT_NAME.replaceAll(" ", "") + "LogServer";
  /**
   * Applied to every resource that the three builders below create.
   */
  public static final int VROPS_LI_MONITORING_INTERVAL = 5;
  public static final String VROPS_LI_RESOURCE_DESCRIPTION = "Log Insight Http Post Adapter";
  public static final String VROPS_LI_SOURCE_ADAPTER = LOG_PRODUCT_NAME;

  public static final String VROPS_LI_HOST_RESOURCE_KIND_KEY =
      LOG_PRODUCT_NAME.replaceAll(" ", "") + "LogServerHost";
  public static final String VROPS_LI_AUTH_RESOURCE_KIND_KEY =
      LOG_PRODUCT_NAME.replaceAll(" ", "") + "Auth";
  public static final String VROPS_LI_AUTH_RESOURCE_NAME = "Log Insight Server Authentication";

  /**
   * This field is static and mutable, so one value is shared by every adapter instance. It starts
   * as uninitialized and is returned by getLogInsightAdapterState.
   */
  public static LogInsightAdapterState logInsightAdapterState = LogInsightAdapterState.uninitialized;

  /**
   * Identifier key whose value is the server URL. The host and auth resources mark it as unique.
   */
  public static final String IP_IDENTIFIER = "HOST";

  /**
   * Identifier keys used only in the auth resource, where each one is marked not unique.
   */
  public static final String AUTH_HEADER = "AUTHHEADER";
  public static final String AUTH_API_ID = "AUTHID";
  public static final String AUTH_API_KEY = "AUTHKEY";

  public static final String POWERED_ON_NAME = "PoweredOn:all";
  public static final String POWERED_ON_ADAPTER_KIND = "VMWARE";
  public static final String POWERED_ON_RESOURCE_KIND = "VM Entity Status";

  /**
   * JSON keys available to subclasses for the subject and details of a notification.
   */
  protected static final String JSON_SUBJECT_KEY = "subject";
  protected static final String JSON_DETAILS_KEY = "details";

  // VROPS Integration Users privileges
  public static final String PRIVILEGE_RESOURCE_READ = "administration.resource.read";
  public static final String PRIVILEGE_RESOURCE_CREATE = "administration.resource.create";
  public static final String PRIVILEGE_RESOURCE_DELETE = "administration.resource.delete";
  public static final String PRIVILEGE_RESOURCE_RELATIONSHIP_MANAGE =
      "administration.resource.resourcerelationship_manage";
  public static final String PRIVILEGE_API_RESOURCE_DELETE = "administration.api.delete_resource";
  public static final String PRIVILEGE_RESOURCE_KIND_CREATE =
      "administration.resourcekind.create";
  public static final String PRIVILEGE_RESOURCE_KIND_EDIT = "administration.resourcekind.edit";
  public static final String PRIVILEGE_API_ACCESS = "administration.api_access";
  public static final String PRIVILEGE_API_READ_ACCESS = "administration.api.read_access";


  /**
   * Values used by logInsightAdapterState and returned by checkAndRetrieveRegistrationState.
   */
  public enum LogInsightAdapterState {

    uninitialized, connectionError, adapterMissing, multipleAdapters,
    registeredAdapter, registeredHost, registeredAuth, registeredCorrectHost
  }

  ;

  /**
   * Sends the event against a given resource. The overload at the end of the class takes a thread
   * GUID and auto-clear minutes instead.
   */
  public abstract NotificationEventResponse addNotificationEvent(VropsResource resource,
      String subject, String details, boolean notifyOnce, int priority)
      throws NotFoundException, MoreThanOneRecordException, VropsSuiteApiException;

  public abstract VropsResource[] lookupResourceByName(String criteria) throws Exception;

  public abstract VropsResource[] lookupResources(String criteria, boolean isCaseInsensitive,
      int page,
      int pageSize) throws Exception;

  public abstract LogInsightAdapterState checkAndRetrieveRegistrationState();

  public abstract boolean isThisRegisteredResource();

  public abstract void registerLogInsight() throws Exception;

  public abstract void unregisterLogInsightAdapter() throws Exception;

  /**
   * Registration steps for the adapter, host and auth resources. Each one has a matching lookup
   * method below that throws NotFoundException or MoreThanOneRecordException.
   */
  protected abstract void registerLogInsightAdapter() throws ParsingException, NotFoundException;

  protected abstract void registerLogInsightHost() throws ParsingException, NotFoundException;

  protected abstract void registerLogInsightAuth()
      throws CassandraException, RBACException, ParsingException, NotFoundException;

  protected abstract VropsSuiteApiResource lookupLogInsightAdapter()
      throws NotFoundException, MoreThanOneRecordException;

  protected abstract VropsSuiteApiResource lookupLogInsightHost()
      throws NotFoundException, MoreThanOneRecordException;

  protected abstract VropsSuiteApiResource lookupLogInsightAuth()
      throws CassandraException, RBACException, NotFoundException, MoreThanOneRecordException;

  public abstract boolean isRestApiSupported();

  public abstract int testConnection() throws CustomCertificateException;

  public abstract List<String> getIntegrationPrivileges() throws Exception;

  /**
   * Always builds the REST implementation and passes the configs through unchecked.
   */
  public static VropsAdapter factory(VropsConfig vropsConfig,
      LogUiConfig logUiConfig, AuthenticationConfig authConfig, LoadBalancerConfig lbConfig,
      DistributedConfig distributedConfig) {
    return new VropsAdapterRestApi(vropsConfig, logUiConfig, authConfig, lbConfig,
        distributedConfig);
  }

  protected VropsConfig vropsConfig;
  private LogUiConfig logUiConfig;
  private AuthenticationConfig authConfig;

  private LoadBalancerConfig lbConfig;
  private DistributedConfig distributedConfig;

  /**
   * Stores the config references as given, with no null checks. distributedConfig may be null,
   * because getLoginsightUrl tests it before use.
   */
  public VropsAdapter(VropsConfig vropsConfig,
      LogUiConfig logUiConfig,
      AuthenticationConfig authConfig,
      LoadBalancerConfig lbConfig,
      DistributedConfig distributedConfig) {
    this.vropsConfig = vropsConfig;
    this.logUiConfig = logUiConfig;
    this.authConfig = authConfig;
    this.lbConfig = lbConfig;
    this.distributedConfig = distributedConfig;
  }

  public VropsConfig getVropsConfig() {
    return vropsConfig;
  }

  public String getLoginsightUrl() {
    String liUrl = "";
    try {
      // Prefer the configured target, then the master daemon host, then the default webui url
      String liTarget = vropsConfig.getTarget();
      if (StringUtils.empty(liTarget)) {
        if (distributedConfig != null) {
          try {
            // If this lookup throws, liTarget stays empty and the default branch below is used. An
            // empty host returned here falls through the same way.
            liTarget = distributedConfig.getMasterDaemon().getHost();
          } catch (DistributedConfigException e) {
            // do nothing, use default webui url below
          }
        }
      }
      if (StringUtils.empty(liTarget)) {
        liUrl = NetUtils.getLogInsightUrl(logUiConfig, lbConfig, false, false);
      } else {
        // An explicit target or a master host is always paired with the webui secure port, not the
        // load balancer settings.
        liUrl = NetUtils.getLogInsightUrl(logUiConfig.getWebuiSecurePort(),
            liTarget, false, false);
      }

    } catch (MalformedURLException e) {
      logger.error("Cannot get the VMware Aria Operations for Logs URL due to configuration garbage: ", e);
    }

    // If URL building fails, this is "", and the host and auth resources then get the bare base
    // name and an empty HOST identifier.
    return liUrl;
  }

  /**
   * This resource has no identifiers and a fixed name, so it is the same on every server.
   */
  protected VropsResource getLogInsightAdapterResource() {
    VropsResource logInsightAdapter = new VropsResource(VROPS_LOG_INSIGHT_RESOURCE_NAME,
        VROPS_LI_ADAPTER_KIND_KEY, VROPS_LI_RESOURCE_KIND_KEY);
    logInsightAdapter.setDescription(VROPS_LI_RESOURCE_DESCRIPTION);
    logInsightAdapter.setSourceAdapter(VROPS_LI_SOURCE_ADAPTER);
    logInsightAdapter.setMonitoringInterval(VROPS_LI_MONITORING_INTERVAL);
    return logInsightAdapter;
  }

  protected VropsResource getLogInsightHostResource() {
    // identifiersUnique holds the same keys as identifiers, with the strings "true" or "false"
    // saying whether each identifier is unique.
    TreeMap<String, String> identifiers = new TreeMap<>();
    TreeMap<String, String> identifiersUnique = new TreeMap<>();
    String logInsightUrl = getLoginsightUrl();

    identifiers.put(IP_IDENTIFIER, logInsightUrl);
    identifiersUnique.put(IP_IDENTIFIER, Boolean.toString(true));
    // The URL is appended directly to the base name with no separator, so each server's host
    // resource gets a different name.
    VropsResource logInsightAdapter = new VropsResource(
        VROPS_LOG_INSIGHT_RESOURCE_NAME + logInsightUrl,
        VROPS_LI_ADAPTER_KIND_KEY, VROPS_LI_HOST_RESOURCE_KIND_KEY,
        identifiers, identifiersUnique);
    logInsightAdapter.setDescription(VROPS_LI_RESOURCE_DESCRIPTION);
    logInsightAdapter.setSourceAdapter(VROPS_LI_SOURCE_ADAPTER);
    logInsightAdapter.setMonitoringInterval(VROPS_LI_MONITORING_INTERVAL);
    return logInsightAdapter;
  }

  protected VropsResource getLogInsightAuthResource() {

    TreeMap<String, String> identifiers = new TreeMap<>();
    TreeMap<String, String> identifiersUnique = new TreeMap<>();

    String logInsightUrl = getLoginsightUrl();

    identifiers.put(IP_IDENTIFIER, logInsightUrl);
    identifiersUnique.put(IP_IDENTIFIER, Boolean.toString(true));

    // The header name is stored as an identifier value. The API id and key identifiers hold their
    // own key names as values. Only HOST is unique, so auth resources from different servers
    // differ only by URL.
    identifiers.put(AUTH_HEADER, "x-li-api-id");
    identifiersUnique.put(AUTH_HEADER, Boolean.toString(false));

    identifiers.put(AUTH_API_ID, AUTH_API_ID);
    identifiersUnique.put(AUTH_API_ID, Boolean.toString(false));

    identifiers.put(AUTH_API_KEY, AUTH_API_KEY);
    identifiersUnique.put(AUTH_API_KEY, Boolean.toString(false));

    VropsResource logInsightAdapter = new VropsResource(
        VROPS_LI_AUTH_RESOURCE_NAME + logInsightUrl,
        VROPS_LI_ADAPTER_KIND_KEY, VROPS_LI_AUTH_RESOURCE_KIND_KEY, identifiers,
        identifiersUnique);
    logInsightAdapter.setDescription(VROPS_LI_RESOURCE_DESCRIPTION);
    logInsightAdapter.setSourceAdapter(VROPS_LI_SOURCE_ADAPTER);
    logInsightAdapter.setMonitoringInterval(VROPS_LI_MONITORING_INTERVAL);
    return logInsightAdapter;
  }

  /**
   * Instance accessor for the static state, so every adapter returns the same value.
   */
  public LogInsightAdapterState getLogInsightAdapterState() {
    return logInsightAdapterState;
  }

  /**
   * This overload identifies the event by a thread GUID rather than a resource. clearOnTrigger and
   * autoClearMins control clearing, in place of the notifyOnce and priority arguments of the other
   * overload.
   */
  public abstract NotificationEventResponse addNotificationEvent(String liThreadGuid, String subject,
      String details, boolean clearOnTrigger, int autoClearMins) throws VropsSuiteApiException;

}
