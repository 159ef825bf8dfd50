/*
 * Represents an application user as a serializable value that combines stored account data (name,
 * auth method, domain, UPN, email, status) with a transient RBACUser that answers the permission
 * checks. Each getCanView/getCanEdit method turns a permission name and access level into a
 * Capability and passes it to getHasCapability(Capability), and the section-level checks OR those
 * results together. When no RBACUser is attached, the shared ADMIN_USER bootstrap instance is
 * granted everything, while any other user is refused and an error is logged. fromRBACUser builds
 * instances from the RBAC layer with the RBACUser already attached; the other constructors leave
 * it null until setRbacUser is called.
 */
package com.vmware.loginsight.commons.db.data;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.enums.UserUsageReportingStatus;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.Capability.Access;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

public class User implements Serializable {
	private static final long serialVersionUID = 1L;

	protected static final Logger logger = CustomLogger.getLogger(User.class);
    
    /**
     * All-zero UUID; it is also what getUuid derives for a user whose legacy id is 0.
     */
    public static final UUID SHARED_USER_UUID = new UUID(0,0);

	/**
	 * Legacy numeric key; -1 means unassigned, and getUuid then reports no identity unless uuid is
	 * set.
	 */
	private int id;
        
    private UUID uuid;
    private String userName;
	private AuthenticationMethod authMethod;
    private String domain;
    private String upn;
    private String password;
    private String email;
    private UserRole userRole;
    
    /**
     * Not serialized, so after Java deserialization this is null and capability checks fall into
     * the no-RBAC branch of getHasCapability.
     */
    private transient RBACUser rbacUser;
    
    /**
     * Explicit login name; when null or empty, getLoginName derives one from userName and domain
     * instead.
     */
    private String nullableLoginName;
    
    
    private UserAuthStatus authStatus;
    
    /**
     * Built during class initialization, after logger, through the normal constructor, so it
     * passes the DEFAULT-method name check; its id stays -1 and uuid null, so getUuid returns null
     * for it.
     */
    public static final User ADMIN_USER = new BootstrapUser("admin","");
    

    public User(AuthenticationMethod method, String userName, String pw, String em, String domain, String upn, UserRole userRole, UserAuthStatus status) {
        // A null method skips all validation, and VIDM users need neither name nor domain.
        if (method != null) {
            switch(method) {
            case DEFAULT:
                if (StringUtils.empty(userName)) {
                    throw new IllegalArgumentException("Empty user name for local user");
                }
                break;
            case ACTIVE_DIRECTORY:
                if (StringUtils.empty(domain)) {
                    throw new IllegalArgumentException("Empty domain for Active Directory user");
                }
                if (StringUtils.empty(userName)) {
                    throw new IllegalArgumentException("Empty SAM account name for Active Directory user");
                }
                break;
            case VIDM:
                break;
            }
        }
        // uuid and rbacUser stay null here; fromRBACUser fills both directly after calling this
        // constructor.
        this.id = -1;
        this.authMethod = method;
        this.userName = userName;
        this.password = pw;
        this.email = em;
        this.domain = domain;
        this.authStatus = status;
        // An empty or null UPN is normalized to an empty string, so equals and hashCode treat
        // those two inputs alike.
        if (StringUtils.empty(upn)) {
            this.upn = "";
        } else {
            this.upn = upn;
        }
        this.userRole = userRole;
    }

    /**
     * Copies every field of other.
     */
    public User(User other) {
        // This includes the transient rbacUser and the login-name override, so the copy answers
        // capability checks the same way as the original.
        this.id = other.id;
        this.authMethod = other.authMethod;
        this.userName = other.userName;
        this.password = other.password;
        this.email = other.email;
        this.domain = other.domain;
        this.upn = other.upn;
        this.userRole = other.userRole;
        this.authStatus = other.authStatus;
        this.uuid = other.uuid;
        this.rbacUser = other.rbacUser;
        this.nullableLoginName = other.nullableLoginName;
    }
        
    /**
     * authMethod stays null, so toString reports an unknown authentication and none of the
     * getIs*User checks match.
     */
    public User() {
        this.id = -1;
        this.userName = "";
        this.domain = "";
        this.upn = "";
        this.authStatus = UserAuthStatus.PENDING_PASSWORD_CHANGE;
    }
    
    public boolean getHasCapabilityWithName(String perm) {
        // A null name is refused up front rather than passed to Capability.fromId.
        if (perm == null) {
            return false;
        }
        Capability capability = Capability.fromId(perm);
        return getHasCapability(capability);
    }
    
    public boolean getHasInternalCapability() {
        // Asks for the INTERNAL permission at Access.NONE rather than VIEW or EDIT.
        return getHasCapability("INTERNAL", Access.NONE);
    }

    public boolean getCanEditCustomDashboards() {
        return getCanEditUserDashboards() || getCanEditSharedDashboards();
    }

    public boolean getCanViewUserDashboards() {
        return getHasCapability("USER_DASHBOARDS", Access.VIEW);
    }

    public boolean getCanEditUserDashboards() {
        return getHasCapability("USER_DASHBOARDS", Access.EDIT);
    }
    
    public boolean getCanViewSharedDashboards() {
        return getHasCapability("SHARED_DASHBOARDS", Access.VIEW);
    }

    public boolean getCanEditSharedDashboards() {
        return getHasCapability("SHARED_DASHBOARDS", Access.EDIT);
    }
    
    public boolean getCanViewContentPackDashboards() {
        return getHasCapability("CONTENT_PACK_DASHBOARDS", Access.VIEW);
    }

    public boolean getCanViewDashboards() {
        // Uses non-short-circuit |, so all three checks run (and may each log) even after one has
        // already returned true; the result is the same as with ||.
        return getCanViewUserDashboards() | getCanViewSharedDashboards() | getCanViewContentPackDashboards();
    }

    public boolean getCanViewInteractiveAnalytics() {
        return getHasCapability("INTERACTIVE_ANALYTICS", Access.VIEW);
    }

    public boolean getCanEditInteractiveAnalytics() {
        return getHasCapability("INTERACTIVE_ANALYTICS", Access.EDIT);
    }

    public boolean getCanViewContentPacks() {
        return getHasCapability("CONTENT_PACKS", Access.VIEW);
    }

    public boolean getCanEditContentPacks() {
        return getHasCapability("CONTENT_PACKS", Access.EDIT);
    }

    public boolean getCanViewExtractedFields() {
        return getHasCapability("EXTRACTED_FIELDS", Access.VIEW);
    }

    public boolean getCanEditExtractedFields() {
        return getHasCapability("EXTRACTED_FIELDS", Access.EDIT);
    }

    public boolean getCanViewSystemMonitor() {
        return getHasCapability("SYSTEM_MONITOR", Access.VIEW);
    }

    public boolean getCanEditSystemMonitor() {
        return getHasCapability("SYSTEM_MONITOR", Access.EDIT);
    }

    public boolean getCanViewCluster() {
        return getHasCapability("CLUSTER", Access.VIEW);
    }

    public boolean getCanEditCluster() {
        return getHasCapability("CLUSTER", Access.EDIT);
    }

    public boolean getCanViewAccessControl() {
        return getHasCapability("ACCESS_CONTROL", Access.VIEW);
    }

    public boolean getCanEditAccessControl() {
        return getHasCapability("ACCESS_CONTROL", Access.EDIT);
    }

    public boolean getCanViewAlerts() {
        return getHasCapability("ALERTS", Access.VIEW);
    }

    public boolean getCanEditAlerts() {
        return getHasCapability("ALERTS", Access.EDIT);
    }

    public boolean getCanViewHosts() {
        return getHasCapability("HOSTS", Access.VIEW);
    }

    public boolean getCanEditHosts() {
        return getHasCapability("HOSTS", Access.EDIT);
    }

    public boolean getCanViewAgents() {
        return getHasCapability("AGENTS", Access.VIEW);
    }

    public boolean getCanEditAgents() {
        return getHasCapability("AGENTS", Access.EDIT);
    }
    public boolean getCanViewProxies() {
        return getHasCapability("PROXY", Access.VIEW);
    }

    public boolean getCanEditProxies() {
        return getHasCapability("PROXY", Access.EDIT);
    }
    
    public boolean getCanViewEventForwarding() {
        return getHasCapability("FORWARDING", Access.VIEW);
    }

    public boolean getCanEditEventForwarding() {
        return getHasCapability("FORWARDING", Access.EDIT);
    }
    
    public boolean getCanViewLogManagement() {
    	// True when any of the five log-management areas is viewable, e.g. a user with only
    	// LOG_MASK view passes.
    	return  (getCanViewPartitions() || getCanViewLogMask() || getCanViewLogFilter() ||
    			getCanViewEventForwarding() || getCanViewCloudIntegration());
    }

    public boolean getCanEditLogManagement() {
    	return (getCanEditPartitions() || getCanEditLogMask() || getCanEditLogFilter() || 
    			getCanEditEventForwarding() || getCanEditCloudIntegration());
    }
    
    public boolean getCanViewPartitions() {
        return getHasCapability("PARTITIONS", Access.VIEW);
    }

    public boolean getCanEditPartitions() {
        return getHasCapability("PARTITIONS", Access.EDIT);
    }
    
    public boolean getCanViewLogFilter() {
        return getHasCapability("LOG_FILTER", Access.VIEW);
    }

    public boolean getCanEditLogFilter() {
        return getHasCapability("LOG_FILTER", Access.EDIT);
    }
    
    public boolean getCanViewLogMask() {
        return getHasCapability("LOG_MASK", Access.VIEW);
    }

    public boolean getCanEditLogMask() {
        return getHasCapability("LOG_MASK", Access.EDIT);
    }

    public boolean getCanViewExport() {
        return getHasCapability("EXPORT", Access.VIEW);
    }

    public boolean getCanEditExport() {
        return getHasCapability("EXPORT", Access.EDIT);
    }
    
    public boolean getCanViewSharedDashboardURLs() {
        return getHasCapability("SHARED_DASHBOARD_URLS", Access.VIEW);
    }

    public boolean getCanEditSharedDashboardURLs() {
        return getHasCapability("SHARED_DASHBOARD_URLS", Access.EDIT);
    }

    public boolean getCanViewScheduledReports() {
        return getHasCapability("SCHEDULED_REPORTS", Access.VIEW);
    }

    public boolean getCanEditScheduledReports() {
        return getHasCapability("SCHEDULED_REPORTS", Access.EDIT);
    }
    
    public boolean getCanViewCertificates() {
        return getHasCapability("CERTIFICATES", Access.VIEW);
    }

    public boolean getCanEditCertificates() {
        return getHasCapability("CERTIFICATES", Access.EDIT);
    }

    public boolean getCanViewLicense() {
        return getHasCapability("LICENSE", Access.VIEW);
    }

    public boolean getCanEditLicense() {
        return getHasCapability("LICENSE", Access.EDIT);
    }

    public boolean getCanViewManagementSection() {
        // Log management is not part of this view check, although the edit counterpart below
        // includes it.
        return getCanViewSystemMonitor() || getCanViewCluster() ||
        		getCanViewAccessControl() || 
        		getCanViewSharedDashboardURLs() || getCanViewHosts() || getCanViewAgents() ||
        		getCanViewExport() || getCanViewCertificates() || getCanViewLicense();
    }

    public boolean getCanEditManagementSection() {
        // Unlike the view check above, any log-management edit right (partitions, mask, filter,
        // forwarding or cloud integration) also counts here.
        return getCanEditSystemMonitor() || getCanEditCluster() ||
        		getCanEditAccessControl() || getCanEditSharedDashboardURLs() ||
        		getCanEditHosts() || getCanEditAgents() || getCanEditLogManagement() ||
        		getCanEditExport() || getCanEditCertificates() || getCanEditLicense();
    }

    public boolean getCanViewVSphere() {
        return getHasCapability("VSPHERE_INTEGRATION", Access.VIEW);
    }

    public boolean getCanEditVSphere() {
        return getHasCapability("VSPHERE_INTEGRATION", Access.EDIT);
    }

    public boolean getCanViewVRealizeOperations() {
        return getHasCapability("VROPS_INTEGRATION", Access.VIEW);
    }

    public boolean getCanEditVRealizeOperations() {
        return getHasCapability("VROPS_INTEGRATION", Access.EDIT);
    }

    public boolean getCanEditNsx() {
    	return getHasCapability("NSX_INTEGRATION", Access.EDIT);
    }
    
    public boolean getCanViewNsx() {
    	return getHasCapability("NSX_INTEGRATION", Access.VIEW);
    }
  
    public boolean getCanViewCloudIntegration() {
    	return getHasCapability("CLOUD_INTEGRATION", Access.VIEW);
    }
    
    public boolean getCanEditCloudIntegration() {
    	return getHasCapability("CLOUD_INTEGRATION", Access.EDIT);
    }
    
    public boolean getCanViewIntegrationSection() {
    	return getCanViewVSphere() || getCanViewVRealizeOperations() || getCanViewNsx() || getCanViewCloudIntegration();
    }

    public boolean getCanEditIntegrationSection() {
    	return getCanEditVSphere() || getCanEditVRealizeOperations() || getCanEditNsx() || getCanEditCloudIntegration();
    }

    public boolean getCanViewGeneral() {
        return getHasCapability("GENERAL_CONFIG", Access.VIEW);
    }

    public boolean getCanEditGeneral() {
        return getHasCapability("GENERAL_CONFIG", Access.EDIT);
    }

    public boolean getCanViewTime() {
        return getHasCapability("TIME_CONFIG", Access.VIEW);
    }

    public boolean getCanEditTime() {
        return getHasCapability("TIME_CONFIG", Access.EDIT);
    }

    public boolean getCanViewAuthentication() {
        return getHasCapability("AUTHENTICATION_CONFIG", Access.VIEW);
    }

    public boolean getCanEditAuthentication() {
        return getHasCapability("AUTHENTICATION_CONFIG", Access.EDIT);
    }

    public boolean getCanViewWebhookConfig() {
        return getHasCapability("WEBHOOK_CONFIG", Access.VIEW);
    }

    public boolean getCanEditWebhookConfig() {
        return getHasCapability("WEBHOOK_CONFIG", Access.EDIT);
    }

    public boolean getCanViewSMTP() {
        return getHasCapability("SMTP_CONFIG", Access.VIEW);
    }

    public boolean getCanEditSMTP() {
        return getHasCapability("SMTP_CONFIG", Access.EDIT);
    }

    public boolean getCanViewSSL() {
        return getHasCapability("SSL_CONFIG", Access.VIEW);
    }

    public boolean getCanEditSSL() {
        return getHasCapability("SSL_CONFIG", Access.EDIT);
    }

    public boolean getCanViewConfigurationSection() {
        return getCanViewGeneral() || getCanViewTime() || getCanViewAuthentication()
                || getCanViewSMTP() || getCanViewSSL();
    }

    public boolean getCanViewAlertsSection() {
        // GENERAL_CONFIG view alone is enough to reach the alerts section, as is webhook view
        // without any ALERTS right.
        return getCanViewAlerts() || getCanViewGeneral() || getCanViewWebhookConfig();
    }

    public boolean getCanEditConfigurationSection() {
        // Webhook edit counts toward this section, while webhook view does not count toward
        // getCanViewConfigurationSection.
        return getCanEditGeneral() || getCanEditTime() || getCanEditAuthentication()
                || getCanEditSMTP() || getCanEditWebhookConfig() || getCanEditSSL();
    }

    public boolean getCanViewAdministration() {
        // Top-level check composed of the three section checks, each of which is itself an OR over
        // individual capabilities.
        return getCanViewManagementSection() || getCanViewIntegrationSection()
                || getCanViewConfigurationSection();
    }

    public boolean getCanEditAdministration() {
        return getCanEditManagementSection() || getCanEditIntegrationSection()
                || getCanEditConfigurationSection();
    }

    public boolean getHasCapability(String capabilityName) {
        // Capability.fromId is called directly here, so unlike getHasCapabilityWithName there is
        // no null guard on the name.
        return getHasCapability(Capability.fromId(capabilityName));
    }
    
    public boolean getHasCapability(String perm, Access access) {
        return getHasCapability(Capability.fromPermission(perm, access));
    }

    /**
     * All capability checks end here; the result depends on whether an RBACUser is attached and
     * whether this is the bootstrap admin.
     */
    public boolean getHasCapability(Capability capability) {
        if (rbacUser == null) {
            // Only the bootstrap ADMIN_USER gets the blanket grant; each such grant is logged at
            // info level.
            if (isDefaultStartUser()) {
                logger.info("Allowing " + capability.getId() + " for default ADMIN_USER");
                return true;

            } else {
                logger.error("User has uninitialized rbacUser");
                return false;
            }
        } else {
            // Any exception from the RBAC layer is logged and treated as a denial, so a failing
            // lookup never grants access.
            try {
                return rbacUser.hasCapability(capability);
            }
            catch(Exception e) {
                logger.error("Error checking RBAC capability", e);
                return false;
            }
        }
    }

    @Deprecated
    public int getId() {
        return id;
    }

    /**
     * Returns the UUID, or one derived from the legacy id when no UUID is set.
     */
    public UUID getUuid() {
        if (uuid != null) {
            return uuid;
        }
        // Example: id 42 with no uuid gives new UUID(0, 42), i.e.
        // 00000000-0000-0000-0000-00000000002a; id 0 would give SHARED_USER_UUID.
        if (getId() == -1) {
            return null;
        }
        return new UUID(0, getId());
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    @Deprecated
    public void setId(int id) { this.id = id; }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String uname) {
        this.userName = uname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String pw) {
        this.password = pw;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String em) {
        this.email = em;
    }

    @Deprecated
    public UserRole getUserRole() {
        return userRole;
    }

    @Deprecated
    public void setUserRole(UserRole role) {
        this.userRole = role;
    }
    
    public AuthenticationMethod getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(AuthenticationMethod am) {
        this.authMethod = am;
    }

    public boolean getIsLocalUser() {
        return authMethod == AuthenticationMethod.DEFAULT;
    }

    public boolean getIsAdUser() {
        return authMethod == AuthenticationMethod.ACTIVE_DIRECTORY;
    }

    public boolean getIsVIDMUser() {
        return authMethod == AuthenticationMethod.VIDM;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String d) {
        this.domain = d;
    }

    public String getUpn() {
        return upn;
    }
    
    public void setUpn(String u) {
        this.upn = u;
    }
    
    public UserAuthStatus getAuthStatus() {
        return authStatus;
    }

    public boolean getIsUserPendingRegistration() {
    	// Calls equals on the status itself, so a user built with a null status throws
    	// NullPointerException here.
    	return getAuthStatus().equals(UserAuthStatus.PENDING_PASSWORD_CHANGE);
    }
    
    public void setAuthStatus(UserAuthStatus status) {
        this.authStatus = status;
    }
    
    public UserUsageReportingStatus getUsageReportingStatus() {
        // Without an RBACUser the status is reported as PENDING, so
        // getIsUserUsageReportingStatusPending is true for unattached users.
        UserUsageReportingStatus usageReportingStatus = UserUsageReportingStatus.PENDING;
        RBACUser rbacUser = getRbacUser();
        if (rbacUser != null) {
            usageReportingStatus = rbacUser.getUsageReportingStatus();
        }
    	return usageReportingStatus;
    }
    
    public void setUsageReportingStatus(UserUsageReportingStatus usageReportingStatus) throws RBACException {
        RBACUser rbacUser = getRbacUser();
        // With no RBACUser the new status is silently dropped; nothing on this object stores it.
        if (rbacUser != null) {
            rbacUser.setUsageReportingStatus(usageReportingStatus);
        }
    }
    
    public boolean getIsUserUsageReportingStatusPending() {
        return getUsageReportingStatus().equals(UserUsageReportingStatus.PENDING);
    }
    
    public boolean getIsUserUsageReportingStatusAccepted() {
        return getUsageReportingStatus().equals(UserUsageReportingStatus.ACCEPTED);
    }

    public RBACUser getRbacUser() {
        return rbacUser;
    }
    
    public void setRbacUser(RBACUser rbacUser) {
        this.rbacUser = rbacUser;
    }

    public String getCapabilitiesAsCsv() {
        // Returns an empty string when the RBAC call fails or no RBACUser is attached, except for
        // the bootstrap admin.
        String csv = "";
        if (rbacUser != null) {
            try {
                csv = rbacUser.getCapabilitiesAsCsv();
            }
            catch(Exception e) {
                logger.error("Error getting user capabilities", e);
            }
        }
        else if (isDefaultStartUser()) {
            logger.info("Allowing Edit Admin for default ADMIN_USER");
            // The bootstrap admin reports every capability, matching the blanket grant in
            // getHasCapability.
            csv = Capability.getAllCapabilitiesAsCsv();
        }
        else {
            logger.error("Uninitialized RBAC user when getting capabilities");
        }
        return csv;
    }
    
    public String getRoleIDsAsCsv() {
        String csv = "";
        if (rbacUser != null) {
            try {
                csv = rbacUser.getRoleIDsAsCsv();
            }
            catch(Exception e) {
                logger.error("Error getting user role IDs", e);
            }
        }
        else if (isDefaultStartUser()) {
            logger.info("Admin user getting role IDs");
        }
        else {
            logger.error("Uninitialized RBAC user when getting role IDs");
        }
        return csv;
    }

    public String getApiId() {
        String apiId = "";
        if (rbacUser != null) {
            // No try/catch here, unlike the sibling getters, so an exception from getApiId reaches
            // the caller.
            apiId = rbacUser.getApiId();
        }
        else if (!isDefaultStartUser()) {
            logger.error("Uninitialized RBAC user when getting apiId");
        }
        return apiId;
    }

    public String getApiKey() {
        String apiKey = "";
        if (rbacUser != null) {
            try {
                // Only RBACException is caught; other exceptions from getApiKey propagate.
                apiKey = rbacUser.getApiKey();
            } catch (RBACException e) {
                logger.error("Error getting user API Key", e);
            }
        }
        else if (!isDefaultStartUser()) {
            logger.error("Uninitialized RBAC user when getting apiKey");
        }
        return apiKey;
    }

    public String getRbacGroupsAsCsv() {
        String csv = "";
        if (rbacUser != null) {
            try {
                csv = rbacUser.getRbacGroupsAsCsv();
            }
            catch(Exception e) {
                logger.error("Error getting user RbacGroups", e);
            }
        }
        else {
            logger.error("Uninitialized RBAC user when getting RbacGroups");
        }
        return csv;
    }
    
    public Set<Capability> getCapabilities() {
        // Default result is an empty set, returned when no RBACUser is attached or the RBAC call
        // fails; BootstrapUser overrides this method.
        Set<Capability> caps = new TinySet<>();
        if (rbacUser != null) {
            try {
                caps = rbacUser.getCapabilities();
            }
            catch(Exception e) {
                logger.error("Error getting user Capabilities array", e);
            }
        }
        else {
            logger.error("Uninitialized RBAC user when getting Capabilities array");
        }
        return caps;
    }
    
    public String getLoginName() {
        // A non-empty override wins; setting it to null or an empty string brings back the derived
        // name.
        if (!StringUtils.empty(nullableLoginName)) {
            return nullableLoginName;
        }
        String name = getUserName();
        // Example: userName "ops" with domain "corp" gives "ops@corp"; with an empty or null
        // domain the bare user name is returned.
        if (StringUtils.notEmpty(domain)) {
            name += "@" + domain;
        }
        return name;
    }
    
    public void setLoginName(String loginName) {
        nullableLoginName = loginName;
    }
    
    /**
     * The test goes through ADMIN_USER's equals, so only the BootstrapUser itself passes.
     */
    private boolean isDefaultStartUser() {
        // Calling equals on ADMIN_USER (not on this) matters: User.equals alone would accept any
        // plain User with matching id, method, name, domain and UPN, but BootstrapUser.equals
        // first requires the argument to be a BootstrapUser.
        return User.ADMIN_USER.equals(this);
    }
    
    public String toString() {
        // Each auth method has its own label; a null method falls through to the unknown form.
        if (authMethod == AuthenticationMethod.DEFAULT) {
            return "Local User: Name=" + userName;
        } else if (authMethod == AuthenticationMethod.ACTIVE_DIRECTORY) {
            return String.format("Active Directory User: SAM=%s, Domain=%s, UPN=%s"
                    , StringUtils.safeString(userName)
                    , StringUtils.safeString(domain)
                    , StringUtils.safeString(upn)
                    );
        } else if (authMethod == AuthenticationMethod.VIDM) {
            return String.format("vIDM: SAM=%s, Domain=%s, UPN=%s"
                    , StringUtils.safeString(userName)
                    , StringUtils.safeString(domain)
                    , StringUtils.safeString(upn)
                    );
        } else {
            return "Unknown Authentication: Name=" + userName;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal users hash alike; uuid, email, password
        // and status are left out of both.
        return new HashCodeBuilder(11,31).append(this.id)
                                         .append(this.authMethod)
                                         .append(this.userName)
                                         .append(this.domain)
                                         .append(this.upn)
                                         .toHashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof User)) {
            return false;
        }
        User that = (User) obj;
        // Users from fromRBACUser all keep id -1, so two of them with the same method, name,
        // domain and UPN compare equal even when their UUIDs differ.
        return new EqualsBuilder().append(this.id, that.id)
                                  .append(this.authMethod, that.authMethod)
                                  .append(this.userName, that.userName)
                                  .append(this.domain, that.domain)
                                  .append(this.upn, that.upn)
                                  .isEquals();
    }
    
    /**
     * Bootstrap identity used only for ADMIN_USER; it is recognized through equality in
     * isDefaultStartUser rather than through an attached RBACUser.
     */
    private static class BootstrapUser extends User {
        public BootstrapUser(String username, String password) {
            // DEFAULT method with empty domain and UPN, no email or role, and ACTIVE status, so it
            // never counts as pending registration.
            super(AuthenticationMethod.DEFAULT, username, password, null, "", "", null, UserAuthStatus.ACTIVE);
        }
        
        @Override
        public Set<Capability> getCapabilities() {
            // Returns a fresh mutable set of every capability on each call, so callers cannot
            // change a shared set.
            return new HashSet<>(Capability.getAllCapabilities());
        }
        
        @Override
        public boolean equals(Object obj) {
            // Requires the argument to be a BootstrapUser before the field-by-field comparison.
            if (obj == null || !(obj instanceof BootstrapUser)) {
                return false;
            }
            return super.equals(obj);
        }
    }

    public static User fromRBACUser(RBACUser rbacUser) {
        // A null input maps to null, which fromRBACUsers passes through as a null list entry.
        if (rbacUser == null) {
            return null;
        }
        // Password and role are left null; the constructor's checks still run, so an RBAC user of
        // DEFAULT type with an empty name, or ACTIVE_DIRECTORY type with an empty domain or name,
        // throws IllegalArgumentException.
        User user = new User(rbacUser.getType(), rbacUser.getUserName(), null, rbacUser.getEmail(), 
                rbacUser.getDomain(), rbacUser.getUpn(), null, rbacUser.getAuthStatus());
        // Set after construction because the constructor takes neither the RBACUser nor the UUID;
        // the legacy id stays -1.
        user.rbacUser = rbacUser;
        user.uuid = rbacUser.getId();
        return user;
    }
    
    public static List<User> fromRBACUsers(Collection<RBACUser> rbacUsers) {
        // The output keeps the input order and has one entry per input element.
        List<User> users = new ArrayList<>(rbacUsers.size());
        for (RBACUser user : rbacUsers) {
            users.add(User.fromRBACUser(user));
        }
        return users;
    }
}
