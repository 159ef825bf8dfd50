/*
 * Defines the base for linking this log server to a remote operations-management service:
 * subclasses register, look up and unregister resources there, test the connection and post
 * notification events, while this class supplies the shared pieces. getLoginsightUrl works out
 * this server's public URL, and the host and auth resource builders put that URL in their
 * identifiers. The auth resource also needs the internal integration user from
 * getUserForIntegration, whose API id and key go into its identifiers. Registration progress is
 * kept in one static, public state field that every instance shares.
 */
package com.vmware.loginsight.commons.vrops;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.exceptions.MoreThanOneRecordException;
import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.vmware.loginsight.commons.exceptions.ParsingException;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.vropssuite.VropsSuiteApiException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;

import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.logging.log4j.Logger;

public abstract class VropsAdapter {

    private static final Logger logger = CustomLogger.getLogger(VropsAdapter.class);

    public static final String LOG_PRODUCT_NAME = "Log Insight";

    public static final String VROPS_LOG_INSIGHT_RESOURCE_NAME = "Log Insight Server";
    /**
     * Removing the spaces from "Log Insight" gives the adapter kind "LogInsight" and the resource
     * kind "LogInsightLogServer"; the host and auth kinds below are built the same way, as
     * "LogInsightLogServerHost" and "LogInsightAuth".
     */
    public static final String VROPS_LI_ADAPTER_KIND_KEY = LOG_PRODUCT_NAME.replaceAll(" ", "");
    public static final String VROPS_LI_RESOURCE_KIND_KEY = LOG_PRODUCT_NAME.replaceAll(" ", "") + "LogServer";

    public static final int VROPS_LI_MONITORING_INTERVAL = 5;
    public static final String VROPS_LI_RESOURCE_DESCRIPTION = "Log Insight Http Post Adapter";
    public static final String VROPS_LI_SOURCE_ADAPTER = LOG_PRODUCT_NAME;

    public static final String VROPS_LI_HOST_RESOURCE_KIND_KEY = LOG_PRODUCT_NAME.replaceAll(" ", "") + "LogServerHost";
    public static final String VROPS_LI_AUTH_RESOURCE_KIND_KEY = LOG_PRODUCT_NAME.replaceAll(" ", "") + "Auth";
    public static final String VROPS_LI_AUTH_RESOURCE_NAME = "Log Insight Server Authentication";


    /**
     * Static and public, so every adapter instance shares one value and any class can overwrite
     * it; getLogInsightAdapterState reads this same field. It starts as uninitialized.
     */
    public static LogInsightAdapterState logInsightAdapterState = LogInsightAdapterState.uninitialized;

    /**
     * Keys of the identifier maps built by getLogInsightHostResource and
     * getLogInsightAuthResource.
     */
    public static final String IP_IDENTIFIER = "HOST";
    public static final String AUTH_HEADER = "AUTHHEADER";
    public static final String AUTH_API_ID = "AUTHID";
    public static final String AUTH_API_KEY = "AUTHKEY";

    /**
     * Joined with vropsConfig.getLocation() to name the integration user; a location of "abc"
     * gives "VCOPS_abc".
     */
    public static final String RBAC_USER_PREFIX = "VCOPS_";
    public static final String POWERED_ON_NAME = "PoweredOn:all";
    public static final String POWERED_ON_ADAPTER_KIND = "VMWARE";
    public static final String POWERED_ON_RESOURCE_KIND = "VM Entity Status";

    protected static final String JSON_SUBJECT_KEY = "subject";
    protected static final String JSON_DETAILS_KEY = "details";


    public static final String PRIVILEGE_RESOURCE_READ = "administration.resource.read";
    public static final String PRIVILEGE_RESOURCE_CREATE = "administration.resource.create";
    public static final String PRIVILEGE_RESOURCE_DELETE = "administration.resource.delete";
    public static final String PRIVILEGE_RESOURCE_RELATIONSHIP_MANAGE = "administration.resource.resourcerelationship_manage";
    public static final String PRIVILEGE_API_RESOURCE_DELETE = "administration.api.delete_resource";
    public static final String PRIVILEGE_RESOURCE_KIND_CREATE = "administration.resourcekind.create";
    public static final String PRIVILEGE_RESOURCE_KIND_EDIT = "administration.resourcekind.edit";
    public static final String PRIVILEGE_API_ACCESS = "administration.api_access";

    public static final String PRIVILEGE_API_READ_ACCESS = "administration.api.read_access";

    protected VropsConfig vropsConfig;
    private LogUiConfig logUiConfig;
    private AuthenticationConfig authConfig;
    private LoadBalancerConfig lbConfig;

    /**
     * Always returns the REST implementation, whatever the config holds.
     */
    public static VropsAdapter factory(VropsConfig config, LogUiConfig uiConfig,
            AuthenticationConfig authConfig, LoadBalancerConfig lbConfig, DistributedConfig distributedConfig) {
        return new VropsAdapterRestApi(config, uiConfig, authConfig, lbConfig, distributedConfig);
    }

    public enum LogInsightAdapterState {
        uninitialized,
        connectionError,
        adapterMissing,
        multipleAdapters,
        registeredAdapter,
        registeredHost,
        registeredAuth,
        registeredCorrectHost
    }

    private ApiServerConfig apiServerConfig = new ApiServerConfig();

    /**
     * May be null; getLoginsightUrl checks for this before it uses the field.
     */
    private DistributedConfig distributedConfig = null;

    public VropsAdapter(VropsConfig config, LogUiConfig uiConfig,
            AuthenticationConfig authConfig, LoadBalancerConfig lbConfig,
            DistributedConfig distributedConfig) {
        this.vropsConfig = config;
        this.logUiConfig = uiConfig;
        this.authConfig = authConfig;
        this.lbConfig = lbConfig;
        this.distributedConfig = distributedConfig;
    }

    public VropsConfig getVropsConfig() {
        return vropsConfig;
    }

    public abstract NotificationEventResponse
            addNotificationEvent(VropsResource resource, String title, String message, boolean urgent,
                    int priority) throws NotFoundException, MoreThanOneRecordException, VropsSuiteApiException;

    public abstract VropsResource[] lookupResourceByName(String name) throws Exception;

    /**
     * Lookup vR Ops resource
     *
     * @param name Name filter
     * @param exact true if exact match search should be used, otherwise false
     * @param page page index
     * @param pageSize maximum number of records
     * @return array of records
     * @throws Exception
     */
    public abstract VropsResource[] lookupResources(String name, boolean exact, int page, int pageSize) throws Exception;

    /**
     * Chooses the host in this order: the configured target, then the master daemon host from the
     * distributed config, then the URL that NetUtils builds from the UI and load balancer config.
     * If a MalformedURLException is thrown, it is logged and the empty string is returned, so
     * callers must handle "".
     */
    public String getLoginsightUrl() {
        String url = "";
        try {
            String target = vropsConfig.getTarget();

            if (StringUtils.empty(target) && distributedConfig != null) {
                try {
                    // Used only when no target is configured. A DistributedConfigException leaves
                    // target empty, so the next check falls back to the UI and load balancer based
                    // URL.
                    target = distributedConfig.getMasterDaemon().getHost();
                } catch (DistributedConfigException e) {
                    // No distributed configuration, ignore
                }
            }

            if (StringUtils.empty(target)) {
                url = NetUtils.getLogInsightUrl(logUiConfig, lbConfig, false, false);
            } else {
                // An explicit target is always paired with the secure web UI port. The load
                // balancer config is not used on this path.
                url = NetUtils.getLogInsightUrl(logUiConfig.getWebuiSecurePort(), target, false, false);
            }
        } catch (MalformedURLException ex) {
            logger.error("Cannot get the Log Insight URL due to configuration garbage: ", ex);
        }

        return url;
    }

    public abstract LogInsightAdapterState checkAndRetrieveRegistrationState();

    public abstract boolean isThisRegisteredResource();

    public abstract void registerLogInsight() throws Exception;

    public abstract void unregisterLogInsightAdapter() throws Exception;

    protected abstract void registerLogInsightAdapter() throws ParsingException, NotFoundException;

    protected abstract void registerLogInsightHost() throws ParsingException, NotFoundException;

    protected abstract void registerLogInsightAuth()
            throws CassandraException, RBACException, ParsingException, NotFoundException;

    protected abstract VropsSuiteApiResource lookupLogInsightAdapter() throws NotFoundException, MoreThanOneRecordException;

    protected abstract VropsSuiteApiResource lookupLogInsightHost() throws NotFoundException, MoreThanOneRecordException;

    protected abstract VropsSuiteApiResource lookupLogInsightAuth()
            throws CassandraException, RBACException, NotFoundException, MoreThanOneRecordException;

    public abstract boolean isRestApiSupported();

    public abstract int testConnection() throws CustomCertificateException;

    public abstract List<String> getIntegrationPrivileges() throws Exception;


    // Notification Events
    public abstract NotificationEventResponse addNotificationEvent(String title, String message, String details,
            boolean urgent, int priority) throws VropsSuiteApiException;

    /**
     * Scans every user returned by getAllUsers(true) and returns the first one whose name exactly
     * matches the prefixed location. Only when none matches does it build a new user with a
     * 64-character password from SecureRandom, the capabilities below, the internal flag and a
     * generated API key, and return it.
     */
    protected RBACUser getUserForIntegration() throws CassandraException, RBACException {
        String vropsUserName = RBAC_USER_PREFIX + vropsConfig.getLocation();

        RBACUserDAO rbacUserDAO = new RBACUserDAO();
        List<RBACUser> users = rbacUserDAO.getAllUsers(true);
        for (RBACUser user : users) {
            // The null check skips users with no name. The comparison is case-sensitive, so
            // "vcops_abc" does not match "VCOPS_abc" and would cause a second user to be built.
            if (user.getUserName() != null && user.getUserName().equals(vropsUserName)) { return user; }
        }

        // Random password for the internal integration user
        User vropsUser = new User(AuthenticationMethod.DEFAULT, vropsUserName,
                RandomStringUtils.random(64, 0, 0, false, false, null, new SecureRandom()),
                "", "", "", null, UserAuthStatus.ACTIVE);
        RBACUser vropsRbacUser = rbacUserDAO.convertUser(vropsUser, false);

        // The capabilities come from the sets that getNewCapabilities expands from four base
        // capabilities, plus VIEW and EDIT on the VROPS_INTEGRATION permission.
        TinySet<Capability> vropsRbacUserCapabilities = new TinySet<>();
        vropsRbacUserCapabilities.addAll(Capability.getNewCapabilities(Capability.fromId("INVENTORY")));
        vropsRbacUserCapabilities.addAll(Capability.getNewCapabilities(Capability.analytics));
        vropsRbacUserCapabilities.addAll(Capability.getNewCapabilities(Capability.dashboard));
        vropsRbacUserCapabilities.addAll(Capability.getNewCapabilities(Capability.editShared));

        vropsRbacUserCapabilities.add(Capability.fromPermission("VROPS_INTEGRATION", Capability.Access.VIEW));
        vropsRbacUserCapabilities.add(Capability.fromPermission("VROPS_INTEGRATION", Capability.Access.EDIT));

        vropsRbacUser.addCapabilities(vropsRbacUserCapabilities);
        vropsRbacUser.setInternal(true);
        // The API key is generated before returning, so a newly built user already has the id and
        // key that getLogInsightAuthResource reads.
        vropsRbacUser.generateApiKey();
        return vropsRbacUser;
    }

    /**
     * The adapter resource has a fixed name and no identifiers, so it does not depend on this
     * server's URL. The host and auth resources do carry the URL.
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
        // identifiers holds the values and identifiersUnique holds, under the same keys, the
        // string "true" or "false" for each one. Each key added to one map must also be added to
        // the other.
        TreeMap<String, String> identifiers = new TreeMap<>();
        TreeMap<String, String> identifiersUnique = new TreeMap<>();

        // If the URL cannot be resolved it is "", so the name falls back to the bare constant and
        // HOST holds an empty string.
        String logInsightUrl = getLoginsightUrl();

        identifiers.put(IP_IDENTIFIER, logInsightUrl);
        identifiersUnique.put(IP_IDENTIFIER, Boolean.toString(true));
        // The URL is appended with no separator, so the URL "<url>" gives the name "Log Insight
        // Server<url>".
        VropsResource logInsightAdapter = new VropsResource(VROPS_LOG_INSIGHT_RESOURCE_NAME + logInsightUrl,
                VROPS_LI_ADAPTER_KIND_KEY, VROPS_LI_HOST_RESOURCE_KIND_KEY, identifiers, identifiersUnique);
        logInsightAdapter.setDescription(VROPS_LI_RESOURCE_DESCRIPTION);
        logInsightAdapter.setSourceAdapter(VROPS_LI_SOURCE_ADAPTER);
        logInsightAdapter.setMonitoringInterval(VROPS_LI_MONITORING_INTERVAL);

        return logInsightAdapter;
    }

    /**
     * Only HOST is marked unique. The header name, API id and API key are plain identifiers that
     * carry the credentials. Each call runs getUserForIntegration, so when no matching user exists
     * yet, every call builds a fresh user with a new key.
     */
    protected VropsResource getLogInsightAuthResource() throws CassandraException, RBACException {
        TreeMap<String, String> identifiers = new TreeMap<>();
        TreeMap<String, String> identifiersUnique = new TreeMap<>();

        String logInsightUrl = getLoginsightUrl();

        identifiers.put(IP_IDENTIFIER, logInsightUrl);
        identifiersUnique.put(IP_IDENTIFIER, Boolean.toString(true));

        RBACUser vropsUser = getUserForIntegration();

        // The value stored under AUTHHEADER is the literal header name "x-li-api-id".
        identifiers.put(AUTH_HEADER, "x-li-api-id");
        identifiersUnique.put(AUTH_HEADER, Boolean.toString(false));

        identifiers.put(AUTH_API_ID, vropsUser.getApiId());
        identifiersUnique.put(AUTH_API_ID, Boolean.toString(false));
        // A null API key is replaced with the literal "DefaultKey", so the AUTHKEY identifier is
        // never null.
        identifiers.put(AUTH_API_KEY, vropsUser.getApiKey() != null ? vropsUser.getApiKey() : "DefaultKey");
        identifiersUnique.put(AUTH_API_KEY, Boolean.toString(false));

        VropsResource logInsightAdapter = new VropsResource(VROPS_LI_AUTH_RESOURCE_NAME + logInsightUrl,
                VROPS_LI_ADAPTER_KIND_KEY, VROPS_LI_AUTH_RESOURCE_KIND_KEY, identifiers, identifiersUnique);
        logInsightAdapter.setDescription(VROPS_LI_RESOURCE_DESCRIPTION);
        logInsightAdapter.setSourceAdapter(VROPS_LI_SOURCE_ADAPTER);
        logInsightAdapter.setMonitoringInterval(VROPS_LI_MONITORING_INTERVAL);

        return logInsightAdapter;
    }

    /**
     * Reads the static field, so it gives the same result from any instance.
     */
    public LogInsightAdapterState getLogInsightAdapterState() {
        return logInsightAdapterState;
    }


}
