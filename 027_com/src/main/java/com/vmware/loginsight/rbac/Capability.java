/*
 * Defines a fixed catalogue of role-based permissions and builds it once in the static
 * initializer. Each Capability pairs a permission name with an access level. Capabilities built
 * with a section id also file themselves into registeredPermissions, grouped by section and then
 * by permission name. registerCapability puts each one into a concurrent map keyed by its id, such
 * as VIEW_ALERTS or EDIT_ALERTS. The lookups by id, by permission and access, by section or by
 * access level all read that id map, and the preset bundles for default users, content creators
 * and view administrators are built from those lookups.
 */
package com.vmware.loginsight.rbac;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The model class for permission.
 *
 */
public class Capability {

    /**
     * Pairs a permission name with an access level. Each Capability holds one, and the static
     * lookups filter on its two fields. The fields are public and mutable, so a change made
     * through a rule returned by getAccessRule alters the capability it came from.
     */
    public static class AccessRule {
        public String permission;
        public Access access;

        /**
         * The default rule is an empty permission with NONE access.
         */
        public AccessRule() {
            permission = "";
            access = Access.NONE;
        }

        /**
         * Copies both fields from accRule, so a null argument throws NullPointerException.
         */
        public AccessRule(AccessRule accRule) {
            permission = accRule.permission;
            access = accRule.access;
        }

        /**
         * Stores both arguments as given. Capability's four-argument constructor passes a null
         * access here.
         */
        public AccessRule(String per, Access acc) {
            permission = per;
            access = acc;
        }

        /**
         * Two rules are equal only when permission and access both match and both objects have the
         * same runtime class. EqualsBuilder treats two null fields as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof AccessRule)) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            // The instanceof test above still admits subclasses; this check rejects them, so a
            // subclass instance never equals a plain AccessRule.
            if (obj.getClass() != getClass()) {
                return false;
            }

            AccessRule another = (AccessRule) obj;
            return new EqualsBuilder().append(permission, another.permission).append(access, another.access)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            // Hashes the same two fields that equals compares, so equal rules always produce equal
            // hash codes.
            return new HashCodeBuilder(19, 31).append(permission).append(access).toHashCode();
        }

        @Override
        public String toString() {
            // Formats the access name, an underscore, the permission and a closing angle bracket,
            // so VIEW with ALERTS gives VIEW_ALERTS>. It calls access.name(), so it needs a
            // non-null access.
            return String.format("%s_%s>", access.name(), permission);
        }

    }

    /**
     * With NONE, or a null access, a capability id is the bare permission name. VIEW and EDIT are
     * prefixed onto the name by getCapabilityId.
     */
    public static enum Access {
        VIEW,
        EDIT,
        NONE
    }

    /**
     * Ids of capabilities built without a section or access level. The four-argument constructor
     * uses the same string as both id and permission name.
     */
    public static final String VIEW_ADMIN = "VIEW_ADMIN";
    public static final String EDIT_ADMIN = "EDIT_ADMIN";

    /**
     * Ids of the same kind for three capabilities that form a chain of requirements in the static
     * initializer.
     */
    public static final String EDIT_SHARED = "EDIT_SHARED";
    public static final String ANALYTICS = "ANALYTICS";
    public static final String DASHBOARD = "DASHBOARD";

    /**
     * Blank finals, each assigned exactly once in the static initializer. editAdmin requires
     * viewAdmin.
     */
    public static final Capability viewAdmin;
    public static final Capability editAdmin;

    /**
     * analytics requires dashboard, and editShared requires analytics. The chain is not flattened,
     * so editShared's getRequired holds analytics only, not dashboard.
     */
    public static final Capability analytics;
    public static final Capability dashboard;

    public static final Capability editShared;

    /**
     * Permission names. getCapabilityId pairs each with an access level to form a registry id:
     * ALERTS with EDIT becomes EDIT_ALERTS. INVENTORY, STATISTICS and INTERNAL are built with
     * NONE, so their ids stay the bare names.
     */
    public static final String INVENTORY = "INVENTORY";
    public static final String STATISTICS = "STATISTICS";
    public static final String INTERNAL = "INTERNAL";
    public static final String ACCESS_CONTROL = "ACCESS_CONTROL";
    public static final String VSPHERE_INTEGRATION = "VSPHERE_INTEGRATION";
    public static final String CONTENT_PACKS = "CONTENT_PACKS";
    public static final String ALERTS = "ALERTS";
    public static final String CONTENT_PACK_DASHBOARDS = "CONTENT_PACK_DASHBOARDS";
    public static final String USER_DASHBOARDS = "USER_DASHBOARDS";
    public static final String SHARED_DASHBOARDS = "SHARED_DASHBOARDS";
    public static final String INTERACTIVE_ANALYTICS = "INTERACTIVE_ANALYTICS";
    public static final String FORWARDING = "FORWARDING";
    public static final String PARTITIONS = "PARTITIONS";
    public static final String LIMITS = "LIMITS";
    public static final String EXPORT = "EXPORT";
    public static final String SHARED_DASHBOARD_URLS = "SHARED_DASHBOARD_URLS";

    /**
     * CERTIFICATES and LICENSE are filed under management, SSL_CONFIG under configuration,
     * EXTRACTED_FIELDS under interactive_analytics, and the two integration names under
     * integrations.
     */
    public static final String CERTIFICATES = "CERTIFICATES";
    public static final String LICENSE = "LICENSE";
    public static final String VROPS_INTEGRATION = "VROPS_INTEGRATION";
    public static final String NSX_INTEGRATION = "NSX_INTEGRATION";
    public static final String SSL_CONFIG = "SSL_CONFIG";
    public static final String EXTRACTED_FIELDS = "EXTRACTED_FIELDS";

    /**
     * All four of these permissions are filed under the management section.
     */
    public static final String SYSTEM_MONITOR = "SYSTEM_MONITOR";
    public static final String CLUSTER = "CLUSTER";
    public static final String HOSTS = "HOSTS";
    public static final String AGENTS = "AGENTS";

    /**
     * The log names go under log_management, while WEBHOOK_CONFIG goes under configuration.
     */
    public static final String LOG_FILTER = "LOG_FILTER";
    public static final String LOG_MASK = "LOG_MASK";
    public static final String WEBHOOK_CONFIG = "WEBHOOK_CONFIG";

    /**
     * Most of these go under configuration. CLOUD_INTEGRATION goes under integrations and
     * SCHEDULED_REPORTS under dashboards.
     */
    public static final String GENERAL_CONFIG = "GENERAL_CONFIG";
    public static final String TIME_CONFIG = "TIME_CONFIG";
    public static final String AUTHENTICATION_CONFIG = "AUTHENTICATION_CONFIG";
    public static final String SMTP_CONFIG = "SMTP_CONFIG";
    public static final String CLOUD_INTEGRATION = "CLOUD_INTEGRATION";
    public static final String PROXY = "PROXY";
    public static final String SCHEDULED_REPORTS = "SCHEDULED_REPORTS";


    /**
     * Section ids. They are the outer keys of registeredPermissions, the values matched by
     * getCapabilitiesBySection, and the suffixes of the message key built in
     * getPermissionSectionDisplayNameFromId.
     */
    public static final String SECTION_INTEGRATIONS = "integrations";
    public static final String SECTION_DASHBOARDS = "dashboards";
    public static final String SECTION_CONTENT_PACKS = "content_packs";
    public static final String SECTION_ALERTS = "alerts";
    public static final String SECTION_LOG_MANAGEMENT = "log_management";
    public static final String SECTION_LIMITS = "limits";
    public static final String SECTION_MANAGEMENT = "management";
    public static final String SECTION_CONFIGURATION = "configuration";
    public static final String SECTION_INTERACTIVE_ANALYTICS = "interactive_analytics";

    /**
     * The no-argument constructor is private, so callers must use one of the public constructors,
     * and every one of those sets an id.
     */
    private Capability() {}

    /**
     * Holds every capability passed to registerCapability, keyed by id; a later registration with
     * the same id replaces the earlier one. As a ConcurrentHashMap it rejects null keys and values
     * and iterates in no fixed order. This field and the other static collections are declared
     * above the static block because static initializers run in text order. If they came after it,
     * the block would find them null.
     */
    private static final Map<String, Capability> registeredCapabilities = new ConcurrentHashMap<>();

    /**
     * Filled at the end of the static initializer with ids built by getCapabilityId. Neither of
     * those ids is a key in the registry.
     */
    public static final List<String> unusableCapabilityIds = new ArrayList<>();

    /**
     * Maps each permission section id to its capabilities, keyed by permission name.
     */
    public static final Map<String, Map<String, Capability>> registeredPermissions = new LinkedHashMap<>();
    
    /**
     * Returns the localized display name of a permission section.
     * @param permissionSectionId
     * @return
     */
    public static String getPermissionSectionDisplayNameFromId(String permissionSectionId) {
        // Builds the message key from the class-name prefix, the word permissionSection and the
        // section id. For example, the section alerts gives a key ending in
        // permissionSection.alerts. What comes back for a key with no message depends on I18nUtil.
        return I18nUtil.getMessage(
                "com.vmware.loginsight.rbac.Capability.permissionSection." + permissionSectionId);
        
    }

    static {
        // viewAdmin is built before editAdmin because editAdmin's requirement set holds a
        // reference to it. For the same reason dashboard comes before analytics, and analytics
        // before editShared. These four-argument capabilities have no section and a null access.
        viewAdmin = new Capability(VIEW_ADMIN, "displayNameViewAdmin", "descriptionViewAdmin", null);
        editAdmin = new Capability(EDIT_ADMIN, "displayNameEditAdmin", "descriptionEditAdmin", new TinySet<>(viewAdmin));

        dashboard = new Capability(DASHBOARD, "displayNameDashboard", "descriptionDashboard", null);
        analytics = new Capability(ANALYTICS, "displayNameAnalytics", "descriptionAnalytics", new TinySet<>(dashboard));
        editShared = new Capability(EDIT_SHARED, "displayNameEditShared", "descriptionEditShared",
                new TinySet<>(analytics));


        // Built with NONE access and no section, so their ids are the bare names and
        // getCapabilitiesBySection never returns them.
        Capability inventory = new Capability(INVENTORY, Access.NONE, "displayNameInventory", "descriptionInventory",
                null);
        Capability statistics = new Capability(STATISTICS, Access.NONE, "displayNameStatistics", "descriptionStatistics",
                null);
        // These two strings are plain text rather than message-key suffixes. getDisplayName and
        // getDescription still append them unchanged to the key prefix.
        Capability internal = new Capability(INTERNAL, Access.NONE, "Internal", "Internal use only",
                null);

        // Construction alone does not register a capability; only registered ones are found by
        // fromId and the other lookups.
        registerCapability(viewAdmin);
        registerCapability(editAdmin);
        registerCapability(analytics);
        registerCapability(dashboard);
        registerCapability(editShared);
        registerCapability(inventory);
        registerCapability(statistics);
        registerCapability(internal);
        // From here on every capability is built with a section, so each constructor call also
        // files itself into registeredPermissions. The order of these constructor calls, not of
        // the registerCapability calls below, sets the section and permission order there.
        // Management is created first, so it becomes the first section key.
        Capability viewSystemMonitor = new Capability(SECTION_MANAGEMENT, SYSTEM_MONITOR, Access.VIEW,
                "displayNameSystemMonitor", "descriptionSystemMonitor", null);
        // This EDIT capability shares its permission name with the VIEW one above, so it replaces
        // that entry in the section's inner map. In each VIEW/EDIT pair the one built last, here
        // the EDIT, is the entry that stays.
        Capability editSystemMonitor = new Capability(SECTION_MANAGEMENT, SYSTEM_MONITOR, Access.EDIT,
                "displayNameSystemMonitor", "descriptionSystemMonitor", null);
                
        Capability viewCluster = new Capability(SECTION_MANAGEMENT, CLUSTER, Access.VIEW,
                "displayNameCluster", "descriptionCluster", null);
        Capability editCluster = new Capability(SECTION_MANAGEMENT, CLUSTER, Access.EDIT,
                "displayNameCluster", "descriptionCluster", null);
        
        Capability viewAccessControl = new Capability(SECTION_MANAGEMENT, ACCESS_CONTROL, Access.VIEW,
                "displayNameAccessControl", "descriptionAccessControl", null);
        Capability editAccessControl = new Capability(SECTION_MANAGEMENT, ACCESS_CONTROL, Access.EDIT,
                "displayNameAccessControl", "descriptionAccessControl", null);
        
        Capability viewHosts = new Capability(SECTION_MANAGEMENT, HOSTS, Access.VIEW,
                "displayNameHosts", "descriptionHosts", null);
        Capability editHosts = new Capability(SECTION_MANAGEMENT, HOSTS, Access.EDIT,
                "displayNameHosts", "descriptionHosts", null);
        
        Capability viewAgents = new Capability(SECTION_MANAGEMENT, AGENTS, Access.VIEW,
                "displayNameAgents", "descriptionAgents", null);
        Capability editAgents = new Capability(SECTION_MANAGEMENT, AGENTS, Access.EDIT,
                "displayNameAgents", "descriptionAgents", null);

        Capability viewCertificates = new Capability(SECTION_MANAGEMENT, CERTIFICATES, Access.VIEW,
                "displayNameCertificates", "descriptionCertificates", null);
        Capability editCertificates = new Capability(SECTION_MANAGEMENT, CERTIFICATES, Access.EDIT,
                "displayNameCertificates", "descriptionCertificates", null);

        Capability viewLicense = new Capability(SECTION_MANAGEMENT, LICENSE, Access.VIEW,
                "displayNameLicense", "descriptionLicense", null);
        Capability editLicense = new Capability(SECTION_MANAGEMENT, LICENSE, Access.EDIT,
                "displayNameLicense", "descriptionLicense", null);
        
        Capability viewGeneralConfig = new Capability(SECTION_CONFIGURATION, GENERAL_CONFIG, Access.VIEW,
                "displayNameGeneralConfig", "descriptionGeneralConfig", null);
        Capability editGeneralConfig = new Capability(SECTION_CONFIGURATION, GENERAL_CONFIG, Access.EDIT,
                "displayNameGeneralConfig", "descriptionGeneralConfig", null);
        
        Capability viewAuthenticationConfig = new Capability(SECTION_CONFIGURATION, AUTHENTICATION_CONFIG,
                Access.VIEW, "displayNameAuthenticationConfig", "descriptionAuthenticationConfig", null);
        Capability editAuthenticationConfig = new Capability(SECTION_CONFIGURATION, AUTHENTICATION_CONFIG,
                Access.EDIT, "displayNameAuthenticationConfig", "descriptionAuthenticationConfig", null);
        
        Capability viewTimeConfig = new Capability(SECTION_CONFIGURATION, TIME_CONFIG, Access.VIEW,
                "displayNameTimeConfig", "descriptionTimeConfig", null);
        Capability editTimeConfig = new Capability(SECTION_CONFIGURATION, TIME_CONFIG, Access.EDIT,
                "displayNameTimeConfig", "descriptionTimeConfig", null);

        Capability viewWebHookConfig = new Capability(SECTION_CONFIGURATION, WEBHOOK_CONFIG,
                Access.VIEW, "displayNameWebHookConfig", "descriptionWebHookConfig", null);
        Capability editWebHookConfig = new Capability(SECTION_CONFIGURATION, WEBHOOK_CONFIG,
                Access.EDIT, "displayNameWebHookConfig", "descriptionWebHookConfig", null);

        Capability viewSmtpConfig = new Capability(SECTION_CONFIGURATION, SMTP_CONFIG, Access.VIEW,
                "displayNameSmtpConfig", "descriptionSmtpConfig", null);
        Capability editSmtpConfig = new Capability(SECTION_CONFIGURATION, SMTP_CONFIG, Access.EDIT,
                "displayNameSmtpConfig", "descriptionSmtpConfig", null);
        
        Capability viewSsl = new Capability(SECTION_CONFIGURATION, SSL_CONFIG, Access.VIEW,
                "displayNameSsl", "descriptionSsl", null);
        Capability editSsl = new Capability(SECTION_CONFIGURATION, SSL_CONFIG, Access.EDIT,
                "displayNameSsl", "descriptionSsl", null);
        
        Capability viewProxy = new Capability(SECTION_CONFIGURATION, PROXY, Access.VIEW, "displayNameProxy", "descriptionProxy", null);
        Capability editProxy = new Capability(SECTION_CONFIGURATION, PROXY, Access.EDIT, "displayNameProxy", "descriptionProxy", null);
              
        Capability viewLogMask = new Capability(SECTION_LOG_MANAGEMENT, LOG_MASK, Access.VIEW, "displayNameLogMask",
                "descriptionLogMask", null);
        Capability editLogMask = new Capability(SECTION_LOG_MANAGEMENT, LOG_MASK, Access.EDIT, "displayNameLogMask",
                "descriptionLogMask", null);
        
        Capability viewLogFilter = new Capability(SECTION_LOG_MANAGEMENT, LOG_FILTER, Access.VIEW,
                "displayNameLogFilter", "descriptionLogFilter", null);
        Capability editLogFilter = new Capability(SECTION_LOG_MANAGEMENT, LOG_FILTER, Access.EDIT,
                "displayNameLogFilter", "descriptionLogFilter", null);
        Capability viewEventForwarding = new Capability(SECTION_LOG_MANAGEMENT, FORWARDING, Access.VIEW,
                "displayNameEventForwarding", "descriptionEventForwarding", null);
        Capability editEventForwarding = new Capability(SECTION_LOG_MANAGEMENT, FORWARDING, Access.EDIT,
                "displayNameEventForwarding", "descriptionEventForwarding", null);
        Capability viewPartitions = new Capability(SECTION_LOG_MANAGEMENT, PARTITIONS, Access.VIEW,
                "displayNamePartitions", "descriptionPartitions", null);
        Capability editPartitions = new Capability(SECTION_LOG_MANAGEMENT, PARTITIONS, Access.EDIT,
                "displayNamePartitions", "descriptionPartitions", null);

        Capability viewLimits = new Capability(SECTION_LIMITS, LIMITS, Access.VIEW,
                "displayNameLimits", "descriptionLimits", null);
        Capability editLimits = new Capability(SECTION_LIMITS, LIMITS, Access.EDIT,
                "displayNameLimits", "descriptionLimits", null);

        Capability viewVsphereIntegration = new Capability(SECTION_INTEGRATIONS, VSPHERE_INTEGRATION, Access.VIEW,
                "displayNameVsphereIntegration", "descriptionVsphereIntegration", null);
        Capability editVsphereIntegration = new Capability(SECTION_INTEGRATIONS, VSPHERE_INTEGRATION, Access.EDIT,
                "displayNameVsphereIntegration", "descriptionVsphereIntegration", null);
        
        Capability viewVropsIntegration = new Capability(SECTION_INTEGRATIONS, VROPS_INTEGRATION, Access.VIEW,
                "displayNameVropsIntegration", "descriptionVropsIntegration", null);
        Capability editVropsIntegration = new Capability(SECTION_INTEGRATIONS, VROPS_INTEGRATION, Access.EDIT,
                "displayNameVropsIntegration", "descriptionVropsIntegration", null);

        Capability viewNsxIntegration = new Capability(SECTION_INTEGRATIONS, NSX_INTEGRATION, Access.VIEW,
                "displayNameNsxIntegration", "descriptionNsxIntegration", null);
        Capability editNsxIntegration = new Capability(SECTION_INTEGRATIONS, NSX_INTEGRATION, Access.EDIT,
                "displayNameNsxIntegration", "descriptionNsxIntegration", null);
        Capability viewCloudIntegration = new Capability(SECTION_INTEGRATIONS, CLOUD_INTEGRATION, Access.VIEW,
                "displayNameCloudIntegration", "descriptionCloudIntegration", null);
        Capability editCloudIntegration = new Capability(SECTION_INTEGRATIONS, CLOUD_INTEGRATION, Access.EDIT,
                "displayNameCloudIntegration", "descriptionCloudIntegration", null);

        Capability viewContentPacks = new Capability(SECTION_CONTENT_PACKS, CONTENT_PACKS, Access.VIEW,
                "displayNameContentPacks", "descriptionContentPacks", null);
        Capability editContentPacks = new Capability(SECTION_CONTENT_PACKS, CONTENT_PACKS, Access.EDIT,
                "displayNameContentPacks", "descriptionContentPacks", null);

        Capability viewAlerts = new Capability(SECTION_ALERTS, ALERTS, Access.VIEW, "displayNameAlerts",
                "descriptionAlerts", null);
        Capability editAlerts = new Capability(SECTION_ALERTS, ALERTS, Access.EDIT, "displayNameAlerts",
                "descriptionAlerts", null);

        Capability viewInteractiveAnalytics = new Capability(SECTION_INTERACTIVE_ANALYTICS, INTERACTIVE_ANALYTICS,
                Access.VIEW, "displayNameInteractiveAnalytics", "descriptionInteractiveAnalytics", null);
        Capability editInteractiveAnalytics = new Capability(SECTION_INTERACTIVE_ANALYTICS, INTERACTIVE_ANALYTICS,
                Access.EDIT, "displayNameInteractiveAnalytics", "descriptionInteractiveAnalytics", null);

        Capability viewExtractedFields = new Capability(SECTION_INTERACTIVE_ANALYTICS, EXTRACTED_FIELDS,
                Access.VIEW, "displayNameExtractedFields", "descriptionExtractedFields", null);
        Capability editExtractedFields = new Capability(SECTION_INTERACTIVE_ANALYTICS, EXTRACTED_FIELDS,
                Access.EDIT, "displayNameExtractedFields", "descriptionExtractedFields", null);
        
        Capability viewExport = new Capability(SECTION_INTERACTIVE_ANALYTICS, EXPORT, Access.VIEW,
                "displayNameExport", "descriptionExport", null);
        Capability editExport = new Capability(SECTION_INTERACTIVE_ANALYTICS, EXPORT, Access.EDIT,
                "displayNameExport", "descriptionExport", null);

        Capability viewMyDashboards = new Capability(SECTION_DASHBOARDS, USER_DASHBOARDS, Access.VIEW,
                "displayNameMyDashboards", "descriptionMyDashboards", null);
        Capability editMyDashboards = new Capability(SECTION_DASHBOARDS, USER_DASHBOARDS, Access.EDIT,
                "displayNameMyDashboards", "descriptionMyDashboards", null);

        Capability viewSharedDashboards = new Capability(SECTION_DASHBOARDS, SHARED_DASHBOARDS, Access.VIEW,
                "displayNameSharedDashboards", "descriptionSharedDashboards", null);
        Capability editSharedDashboards = new Capability(SECTION_DASHBOARDS, SHARED_DASHBOARDS, Access.EDIT,
                "displayNameSharedDashboards", "descriptionSharedDashboards", null);
        // Only a VIEW capability exists for content pack dashboards, so this VIEW instance is the
        // entry that registeredPermissions keeps for that name.
        Capability viewContentPackDashboards = new Capability(SECTION_DASHBOARDS, CONTENT_PACK_DASHBOARDS, Access.VIEW,
                "displayNameContentPackDashboards", "descriptionContentPackDashboards", null);

        Capability viewSharedDashboardUrls = new Capability(SECTION_DASHBOARDS, SHARED_DASHBOARD_URLS, Access.VIEW,
                "displayNameSharedDashboardUrls", "descriptionSharedDashboardUrls", null);
        Capability editSharedDashboardUrls = new Capability(SECTION_DASHBOARDS, SHARED_DASHBOARD_URLS, Access.EDIT,
                "displayNameSharedDashboardUrls", "descriptionSharedDashboardUrls", null);

        Capability viewScheduledReports = new Capability(SECTION_DASHBOARDS, SCHEDULED_REPORTS, Access.VIEW,
                "displayNameScheduledReport", "descriptionScheduledReports", null);
        Capability editScheduledReports = new Capability(SECTION_DASHBOARDS, SCHEDULED_REPORTS, Access.EDIT,
                "displayNameScheduledReport", "descriptionScheduledReports", null);

        // Registration order does not affect lookups, because the registry is keyed by id and has
        // no order.
        registerCapability(viewAccessControl);
        registerCapability(editAccessControl);
        
        registerCapability(viewVsphereIntegration);
        registerCapability(editVsphereIntegration);

        registerCapability(viewContentPacks);
        registerCapability(editContentPacks);

        registerCapability(viewAlerts);
        registerCapability(editAlerts);

        registerCapability(viewContentPackDashboards);
        registerCapability(viewMyDashboards);
        registerCapability(editMyDashboards);
        registerCapability(viewSharedDashboards);
        registerCapability(editSharedDashboards);

        registerCapability(viewInteractiveAnalytics);
        registerCapability(editInteractiveAnalytics);

        registerCapability(viewEventForwarding);
        registerCapability(editEventForwarding);

        registerCapability(viewPartitions);
        registerCapability(editPartitions);

        registerCapability(viewLimits);
        registerCapability(editLimits);

        registerCapability(viewExport);
        registerCapability(editExport);

        registerCapability(viewSharedDashboardUrls);
        registerCapability(editSharedDashboardUrls);

        registerCapability(viewCertificates);
        registerCapability(editCertificates);

        registerCapability(viewLicense);
        registerCapability(editLicense);

        registerCapability(viewVropsIntegration);
        registerCapability(editVropsIntegration);

        registerCapability(viewNsxIntegration);
        registerCapability(editNsxIntegration);

        registerCapability(viewCloudIntegration);
        registerCapability(editCloudIntegration);

        registerCapability(viewSsl);
        registerCapability(editSsl);
        
        registerCapability(viewProxy);
        registerCapability(editProxy);
        
        registerCapability(viewExtractedFields);
        registerCapability(editExtractedFields);
        
        // Edit is registered before view here, and also for log mask and webhook. This has no
        // effect, since entries are keyed by id.
        registerCapability(editSystemMonitor);
        registerCapability(viewSystemMonitor);
        
        registerCapability(viewCluster);
        registerCapability(editCluster);

        registerCapability(viewHosts);
        registerCapability(editHosts);

        registerCapability(viewAgents);
        registerCapability(editAgents);

        registerCapability(viewLogFilter);
        registerCapability(editLogFilter);

        registerCapability(viewGeneralConfig);
        registerCapability(editGeneralConfig);

        registerCapability(viewTimeConfig);
        registerCapability(editTimeConfig);

        registerCapability(viewAuthenticationConfig);
        registerCapability(editAuthenticationConfig);

        registerCapability(viewSmtpConfig);
        registerCapability(editSmtpConfig);
        
        registerCapability(editLogMask);
        registerCapability(viewLogMask);

        registerCapability(editWebHookConfig);
        registerCapability(viewWebHookConfig);
        
        registerCapability(viewScheduledReports);
        registerCapability(editScheduledReports);
        
        // EDIT gives EDIT_CONTENT_PACK_DASHBOARDS, a pairing never constructed above. With NONE,
        // getCapabilityId returns the bare EXTRACTED_FIELDS, while only the VIEW_ and EDIT_
        // prefixed ids exist for that permission.
        unusableCapabilityIds.add(getCapabilityId(CONTENT_PACK_DASHBOARDS, Access.EDIT));
        unusableCapabilityIds.add(getCapabilityId(EXTRACTED_FIELDS, Access.NONE));

    }

    /**
     * Keys the entry by getId(). A null capability throws NullPointerException, and a repeated id
     * replaces the earlier entry. The method is protected, so subclasses can add to the registry.
     */
    protected static void registerCapability(Capability capability) {
        registeredCapabilities.put(capability.getId(), capability);
    }

    /**
     * Returns null for an unknown id. A null id throws NullPointerException, because
     * ConcurrentHashMap does not accept null keys.
     */
    public static Capability fromId(String id) {
        return registeredCapabilities.get(id);
    }

    /**
     * Builds the key inline the way getCapabilityId does, relying on the enum's default toString
     * being its name. (ALERTS, VIEW) looks up VIEW_ALERTS. (INVENTORY, NONE) or a null access
     * looks up INVENTORY. (VIEW_ADMIN, null) finds viewAdmin.
     */
    public static Capability fromPermission(String permission, Access access) {
        return access == null || access == Access.NONE ? registeredCapabilities.get(permission)
                : registeredCapabilities.get(access + "_" + permission);
    }

    /**
     * The single rule for forming ids, used by the section and access constructors: (LIMITS, EDIT)
     * gives EDIT_LIMITS, and (STATISTICS, NONE) gives STATISTICS.
     */
    public static String getCapabilityId(String permission, Access access) {
        return access == null || access == Access.NONE ? permission : access.name() + "_" + permission;
    }

    /**
     * Wraps the varargs in a fixed-size list and delegates to the collection form.
     */
    public static Set<Capability> fromIds(String... id) {
        return fromIds(Arrays.asList(id));
    }

    /**
     * Resolves each id through fromId, so an unknown id adds a null element, which HashSet accepts
     * once. Duplicate ids collapse. For example, VIEW_ALERTS, VIEW_ALERTS and an unknown id give
     * the VIEW_ALERTS capability plus null.
     */
    public static Set<Capability> fromIds(Collection<String> ids) {
        Set<Capability> capabilities = new HashSet<>(ids.size());
        for (String id : ids) {
            capabilities.add(fromId(id));
        }
        return capabilities;
    }

    /**
     * Returns the map's live values view, not a copy. Later registrations show up in it, and
     * removing through it removes from the registry.
     */
    public static Collection<Capability> getAllCapabilities() {
        return registeredCapabilities.values();
    }

    /**
     * Joins the ids with commas and no spaces, adding a comma before every id but the first. The
     * order follows the concurrent map's iteration, not registration order, and an empty registry
     * gives an empty string.
     */
    public static String getAllCapabilitiesAsCsv() {
        StringBuilder permissionsCSV = new StringBuilder();
        for (String permID : registeredCapabilities.keySet()) {
            if (permissionsCSV.length() > 0) {
                permissionsCSV.append(",");
            }
            permissionsCSV.append(permID);
        }

        return permissionsCSV.toString();
    }

    /**
     * Compares enum constants with ==. NONE returns INVENTORY, STATISTICS and INTERNAL, and null
     * returns the four-argument capabilities. VIEW returns every sectioned VIEW capability but not
     * viewAdmin, whose access is null.
     */
    public static Set<Capability> getAllCapabilitiesByAccess(Access access) {
        return registeredCapabilities.values().stream().filter(c -> access == c.accessRule.access)
                .collect(Collectors.toSet());
    }

    /**
     * Applies the same filter to a set the caller supplies instead of the registry. A null element
     * in that set makes the lambda throw NullPointerException.
     */
    public static Set<Capability> getCapabilitiesByAccess(Set<Capability> capabilities, Access access) {
        return capabilities.stream().filter(c -> access == c.accessRule.access).collect(Collectors.toSet());
    }
    
    /**
     * Calls equals on the argument, so a null section throws. Capabilities built without a section
     * have a null section id and never match. For example, alerts returns VIEW_ALERTS and
     * EDIT_ALERTS.
     */
    public static Set<Capability> getCapabilitiesBySection(String section) {
        return registeredCapabilities.values().stream().filter(c -> section.equals(c.permissionSectionId))
                .collect(Collectors.toSet());
    }
    
    /**
     * Matches on permission name whatever the access, so ALERTS gives both VIEW_ALERTS and
     * EDIT_ALERTS. VIEW_ADMIN matches viewAdmin, because that capability's permission is its id.
     */
    public static Set<Capability> getCapabilitiesByName(String name) {
        return registeredCapabilities.values().stream().filter(c -> name.equals(c.accessRule.permission))
                .collect(Collectors.toSet());
    }


    /**
     * Three EDIT capabilities, each looked up by permission and access. If one were not
     * registered, null would go into the set.
     */
    public static Set<Capability> getContentCreatorCapabilities() {
        Set<Capability> capabilities = new HashSet<>();
        capabilities.add(fromPermission(EXTRACTED_FIELDS, Access.EDIT));
        capabilities.add(fromPermission(INTERACTIVE_ANALYTICS, Access.EDIT));
        capabilities.add(fromPermission(USER_DASHBOARDS, Access.EDIT));
        return capabilities;
    }

    /**
     * Includes the whole interactive analytics, dashboards and content packs sections at both
     * access levels, plus VIEW_ALERTS alone from alerts. It has nothing from management,
     * configuration, log management, limits or integrations.
     */
    public static Set<Capability> getDefaultUserCapabilities() {
        TinySet<Capability> capabilities = new TinySet<>();
        capabilities.addAll(getCapabilitiesBySection(SECTION_INTERACTIVE_ANALYTICS));
        capabilities.addAll(getCapabilitiesBySection(SECTION_DASHBOARDS));
        capabilities.addAll(getCapabilitiesBySection(SECTION_CONTENT_PACKS));
        capabilities.addAll(getCapabilitiesByAccess(getCapabilitiesBySection(SECTION_ALERTS), Access.VIEW));
        return capabilities;
    }

    /**
     * Every registered VIEW capability in any section, plus both access levels of the dashboards,
     * interactive analytics, content packs and alerts sections. Four-argument capabilities such as
     * viewAdmin have a null access and are left out.
     */
    public static Set<Capability> getViewAdminCapabilities() {
        TinySet<Capability> capabilities = new TinySet<>();
        capabilities.addAll(getAllCapabilitiesByAccess(Access.VIEW));
        capabilities.addAll(getCapabilitiesBySection(SECTION_DASHBOARDS));
        capabilities.addAll(getCapabilitiesBySection(SECTION_INTERACTIVE_ANALYTICS));
        capabilities.addAll(getCapabilitiesBySection(SECTION_CONTENT_PACKS));
        capabilities.addAll(getCapabilitiesBySection(SECTION_ALERTS));
        return capabilities;
    }

    /**
     * The capabilities a built-in role holds: all of them for the super admin, the view admin and
     * user sets for those roles, and the dashboards section for the dashboard user. Any other
     * group gets an empty set.
     */
    public static Set<Capability> getDefaultRoleCapabilities(RBACGroup group) {
        if (group.isSuperAdminRole()) {
            return new HashSet<>(getAllCapabilities());
        } else if (group.isViewAdminRole()) {
            return getViewAdminCapabilities();
        } else if (RBACGroup.DEFAULT_ROLE_NAME_USER.equals(group.getInternalName())) {
            return getDefaultUserCapabilities();
        } else if (RBACGroup.DEFAULT_ROLE_NAME_DASHBOARD_USER.equals(group.getInternalName())) {
            return getCapabilitiesBySection(SECTION_DASHBOARDS);
        }
        return new HashSet<>();
    }

    /**
     * The sectioned capabilities that replace one of the older capabilities: viewAdmin gives every
     * VIEW one, editAdmin every sectioned one, dashboard the dashboards section, analytics the
     * interactive analytics section and VIEW alerts, and editShared the content packs and alerts
     * sections. Any other capability gives an empty set.
     */
    public static Set<Capability> getNewCapabilities(Capability oldCapability) {
        TinySet<Capability> capabilities = new TinySet<>();
        if (viewAdmin.equals(oldCapability)) {
            capabilities.addAll(getAllCapabilitiesByAccess(Access.VIEW));
        } else if (editAdmin.equals(oldCapability)) {
            for (String section : registeredPermissions.keySet()) {
                capabilities.addAll(getCapabilitiesBySection(section));
            }
        } else if (dashboard.equals(oldCapability)) {
            capabilities.addAll(getCapabilitiesBySection(SECTION_DASHBOARDS));
        } else if (analytics.equals(oldCapability)) {
            capabilities.addAll(getCapabilitiesBySection(SECTION_INTERACTIVE_ANALYTICS));
            capabilities.addAll(getCapabilitiesByAccess(getCapabilitiesBySection(SECTION_ALERTS), Access.VIEW));
        } else if (editShared.equals(oldCapability)) {
            capabilities.addAll(getCapabilitiesBySection(SECTION_CONTENT_PACKS));
            capabilities.addAll(getCapabilitiesBySection(SECTION_ALERTS));
        }
        return capabilities;
    }

    /**
     * The ids of getNewCapabilities.
     */
    public static Set<String> getNewCapabilityIds(Capability oldCapability) {
        return getNewCapabilities(oldCapability).stream().map(Capability::getId).collect(Collectors.toSet());
    }

    /**
     * The registry key and the only basis of equals and hashCode; each constructor sets it once.
     */
    private String id;

    /**
     * Null for capabilities built with the five- or four-argument constructor.
     */
    protected String permissionSectionId;
    
    protected AccessRule accessRule;

    protected String displayNameId;
    protected String descriptionId;

    /**
     * Capabilities this one depends on, held by reference; the field may be null, and getRequired
     * is the null-free way to read it.
     */
    protected Set<Capability> required;

    /**
     * Besides setting fields, this constructor adds the instance to registeredPermissions under
     * its section and permission name. The inner key is the permission name alone, so building
     * EDIT after VIEW for one permission replaces the VIEW entry. This happens on every call,
     * whether or not the capability is registered later.
     */
    public Capability(String permissionSectionId, String permission, Access access, String displayNameId, String descriptionId,
            Set<Capability> required) {
        this.id = getCapabilityId(permission, access);
        this.permissionSectionId = permissionSectionId;
        this.accessRule = new AccessRule(permission, access);
        this.displayNameId = displayNameId;
        this.descriptionId = descriptionId;
        this.required = required;
        
        // The first time a section appears, it is appended to the outer LinkedHashMap with a new
        // inner map, which fixes its place in iteration order.
        if (!registeredPermissions.containsKey(permissionSectionId)) {
            registeredPermissions.put(permissionSectionId, new LinkedHashMap<>());
        }
        registeredPermissions.get(permissionSectionId).put(permission, this);

    }
    /**
     * Derives the id and access rule as above, but sets no section and adds no entry to
     * registeredPermissions.
     */
    public Capability(String permission, Access access, String displayNameId, String descriptionId,
            Set<Capability> required) {
        this.id = getCapabilityId(permission, access);
        this.accessRule = new AccessRule(permission, access);
        this.displayNameId = displayNameId;
        this.descriptionId = descriptionId;
        this.required = required;
    }

    /**
     * Uses the id as the permission name and leaves access null. getAllCapabilitiesByAccess finds
     * these only when asked for null.
     */
    public Capability(String id, String displayNameId, String descriptionId, Set<Capability> required) {
        this.id = id;
        this.accessRule = new AccessRule(id, null);
        this.displayNameId = displayNameId;
        this.descriptionId = descriptionId;
        this.required = required;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the stored rule itself, so its public fields can be changed through the result.
     */
    public AccessRule getAccessRule() {
        return accessRule;
    }

    /**
     * Appends displayNameId to the class-name prefix and returns what I18nUtil.getMessage gives
     * for that key. For example, displayNameAlerts gives a key ending in
     * Capability.displayNameAlerts.
     */
    public String getDisplayName() {
        return I18nUtil.getMessage("com.vmware.loginsight.rbac.Capability." + this.displayNameId);
    }

    /**
     * Builds the key the same way, from descriptionId.
     */
    public String getDescription() {
        return I18nUtil.getMessage("com.vmware.loginsight.rbac.Capability." + this.descriptionId);
    }

    /**
     * A null field yields a new empty TinySet on each call, so callers never get null. Otherwise
     * the stored set itself is returned.
     */
    public Set<Capability> getRequired() {
        if (required == null) {
            return new TinySet<>();
        }
        return required;
    }

    /**
     * internalName is the permission name, not the id, so the VIEW and EDIT capabilities of one
     * permission give the same internalName. The required array lists the ids of required
     * capabilities and is left out when there are none. editAdmin gives ["VIEW_ADMIN"], and
     * viewAdmin gets no required key.
     */
    public ObjectNode toJsonObject() {
        ObjectNode obj = JsonUtils.newObject();
        obj.put("internalName", this.accessRule.permission);
        obj.put("displayName", getDisplayName());
        obj.put("description", getDescription());
        // This local shadows the field and holds the non-null result of getRequired.
        Set<Capability> required = getRequired();
        if (required != null && !required.isEmpty()) {
            ArrayNode reqs = JsonUtils.newArray();
            for (Capability req : required) {
                reqs.add(req.getId());
            }
            obj.set("required", reqs);
        }
        return obj;
    }

    /**
     * Equality rests on the id alone. Two capabilities with the same id but different sections,
     * rules or texts compare equal, and sets of capabilities deduplicate by id.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Capability)) {
            return false;
        }

        if (obj == this) {
            return true;
        }
        // Rejects subclass instances, which the instanceof test above lets through.
        if (obj.getClass() != getClass()) {
            return false;
        }

        Capability another = (Capability) obj;
        return new EqualsBuilder().append(id, another.id).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals; 19 and 31 are the builder's initial value and
        // multiplier.
        return new HashCodeBuilder(19, 31).append(id).toHashCode();
    }

    @Override
    public String toString() {
        // getClass() is formatted through Class.toString, which puts "class " before the fully
        // qualified name. The id follows in angle brackets, so the text ends like
        // Capability<EDIT_ALERTS>.
        return String.format("%s<%s>", getClass(), getId());
    }

}
