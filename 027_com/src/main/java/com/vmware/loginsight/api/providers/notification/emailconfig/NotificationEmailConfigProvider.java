/*
 * Reads and replaces the list of addresses that receive admin alert emails, which AlertsConfig
 * stores as one comma-separated string. getEmailConfig loads the config and lets
 * NotificationEmailConfigResponse split that string into a list. setEmailConfig validates the
 * request, removes duplicate addresses, joins them with commas, saves them through saveEmailConfig
 * and writes an audit entry naming the user. A missing configuration is logged and turned into an
 * internal-error API exception with a generic message.
 */
package com.vmware.loginsight.api.providers.notification.emailconfig;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.HashSet;

import org.apache.logging.log4j.Logger;

public class NotificationEmailConfigProvider {
    private static final Logger logger = CustomLogger.getLogger(NotificationEmailConfigProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();
    
    private final static String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";
    
    private static NotificationEmailConfigProvider instance = null;

    /**
     * Lazily creates the one shared instance while holding the class lock.
     */
    public static synchronized NotificationEmailConfigProvider getInstance() {
        if (instance == null) {
            instance = new NotificationEmailConfigProvider();
        }
        return instance;
    }
    
    public NotificationEmailConfigResponse getEmailConfig() throws ApiProvidersException {
        AlertsConfig alertsConfig = null;
        try {
            alertsConfig = (AlertsConfig)APIConfigManager.getInstance().getConfiguration(AlertsConfig.class);
        } catch (MissingConfigurationException e) {
            logger.error("Unable to get system alert email configurations", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
        return new NotificationEmailConfigResponse(alertsConfig);
    }
    
    public void setEmailConfig(NotificationEmailConfigRequest request, RBACUser user) throws ApiProvidersException {
        
        request.validateRequest();
        try{
            // Copying into a HashSet drops exact duplicates but loses the client's order, so the
            // stored string may list the addresses differently; for example, [a, b, a] becomes two
            // entries in either order.
            HashSet<String> adminAlertReceiversList = new HashSet<String>(request.getAdminAlertReceiversList());
            String jointList = String.join(",", adminAlertReceiversList);
            saveEmailConfig(jointList);
            // The audit entry is written only after the save returns without throwing.
            auditLogger.logAudit("Admin alert email configuration is changed to : '" +  jointList + "'.", user);
        }catch (MissingConfigurationException e) {
            logger.error("Unable to set system alert email configurations", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }
    
    /**
     * Fetches the config afresh and replaces only the receiver string before saving it.
     */
    protected void saveEmailConfig(String adminAlertReceivers) throws MissingConfigurationException, ApiProvidersException {
        AlertsConfig alertsConfig = (AlertsConfig)APIConfigManager.getInstance().getConfiguration(AlertsConfig.class);
        alertsConfig.setAdminAlertReceivers(adminAlertReceivers);
        ApiProvidersHelper.saveConfig(alertsConfig);
    }
}
