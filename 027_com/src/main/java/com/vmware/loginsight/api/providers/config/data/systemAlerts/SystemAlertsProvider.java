/*
 * Reads and writes the alert settings section, translating between AlertsConfig and the flat
 * SystemAlertsRequest bean. getAlertsRequest loads the current section through APIConfigManager
 * and copies each value into a new request. setAlertsConfig(SystemAlertsRequest) goes the other
 * way: it builds a fresh AlertsConfig and hands it to setConfig, which renders that one section as
 * configuration XML and sends it to the local daemon over RPC. Failures become
 * ApiProvidersException with an internal-error code and a generic message, except in the
 * request-based setter, which lets any exception escape.
 */
package com.vmware.loginsight.api.providers.config.data.systemAlerts;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;

import java.io.Reader;
import java.util.Arrays;

public class SystemAlertsProvider {
    
    /**
     * Generic text used in every ApiProvidersException raised here; the underlying exception's
     * message is not passed on.
     */
    private static String defaultInternalErrorMessage = "Failed to process request.";
    /**
     * Created lazily and assigned only inside the synchronized getInstance, so concurrent first
     * calls share one object.
     */
    private static SystemAlertsProvider _instance = null;
    
    public static synchronized SystemAlertsProvider getInstance() {
        if (_instance == null) {
            _instance = new SystemAlertsProvider();
        }
        return _instance;
    }   
    
    /**
     * A new request is built on every call, and getAlertsConfig turns a missing alerts section
     * into ApiProvidersException before any field is copied.
     */
    public SystemAlertsRequest getAlertsRequest() throws ApiProvidersException {
        AlertsConfig alertsConfig = getAlertsConfig();
        SystemAlertsRequest request = new SystemAlertsRequest();
        
        request.setAdminAlertReceivers(alertsConfig.getAdminAlertReceivers());
        request.setAdminAlertWebhooksUrls(alertsConfig.getAdminAlertWebhooksUrls());
        request.setAlertOnAlertsRunningBehindScheduleThresholdMinutes(alertsConfig.getAlertOnAlertsRunningBehindScheduleThresholdMinutes());
        request.setAlertsHistoryTtlDays(alertsConfig.getAlertsHistoryTtlDays());
        request.setAutoDisableSlowAlertsIterationsTreshold(alertsConfig.getAutoDisableSlowAlertsIterationsTreshold());
        request.setAutoDisableSlowAlertsTresholdMillis(alertsConfig.getAutoDisableSlowAlertsTresholdMillis());
        request.setDisabledNotifications(alertsConfig.getDisabledNotifications());
        request.setLogAlerts(alertsConfig.getLogAlerts());
        request.setMaxEventTypesRetentionDays(alertsConfig.getMaxEventTypesRetentionDays());
        request.setMaxResultsPerAlert(alertsConfig.getMaxResultsPerAlert());
        request.setNewEventTypeAlertsEnabled(alertsConfig.getNewEventTypeAlertsEnabled());
        request.setNewEventTypeCompareMinutes(alertsConfig.getNewEventTypeCompareMinutes());
        request.setRetentionNotificationThresholdSec(alertsConfig.getRetentionNotificationThresholdSec());
        // getRntWithUnit returns a pair, and it is called twice: once to take the value (first)
        // and once to take the unit (second).
        request.setRntValue(alertsConfig.getRntWithUnit().first);
        request.setRntUnit(alertsConfig.getRntWithUnit().second);
        request.setScheduledQueryDbSyncIntervalSeconds(alertsConfig.getScheduledQueryDbSyncIntervalSeconds());
        request.setSuspendAlerts(alertsConfig.getSuspendAlerts());
        request.setSystemAlertDefaultDuplicateSuppressionSeconds(alertsConfig.getSystemAlertDefaultDuplicateSuppressionSeconds());
        request.setUseOldEmailSubject(alertsConfig.getUseOldEmailSubject());
        request.setUseShortUrls(alertsConfig.getUseShortUrls());
        request.setWebhookSendTimeoutMillis(alertsConfig.getWebhookSendTimeoutMillis());
        
        return request;
    }
    
    /**
     * Every AlertsConfig field is taken from the request, so values the caller never set are still
     * written. For example, an unset maxResultsPerAlert goes in as 0, an unset boolean as false,
     * and the rnt pair as 1 and MONTHS. Exceptions from setConfig reach the caller unwrapped.
     */
    public void setAlertsConfig(SystemAlertsRequest request) throws Exception {
        AlertsConfig alertsConfig = new AlertsConfig();
        
        alertsConfig.setAdminAlertReceivers(request.getAdminAlertReceivers());
        alertsConfig.setAdminAlertWebhooksUrls(request.getAdminAlertWebhooksUrls());
        alertsConfig.setAlertOnAlertsRunningBehindScheduleThresholdMinutes(request.getAlertOnAlertsRunningBehindScheduleThresholdMinutes());
        alertsConfig.setAlertsHistoryTtlDays(request.getAlertsHistoryTtlDays());
        alertsConfig.setAutoDisableSlowAlertsIterationsTreshold(request.getAutoDisableSlowAlertsIterationsTreshold());
        alertsConfig.setAutoDisableSlowAlertsTresholdMillis(request.getAutoDisableSlowAlertsTresholdMillis());
        alertsConfig.setDisabledNotifications(request.getDisabledNotifications());
        alertsConfig.setLogAlerts(request.isLogAlerts());
        alertsConfig.setMaxEventTypesRetentionDays(request.getMaxEventTypesRetentionDays());
        alertsConfig.setMaxResultsPerAlert(request.getMaxResultsPerAlert());
        alertsConfig.setNewEventTypeAlertsEnabled(request.isNewEventTypeAlertsEnabled());
        alertsConfig.setNewEventTypeCompareMinutes(request.getNewEventTypeCompareMinutes());
        alertsConfig.setRetentionNotificationThresholdSec(request.getRetentionNotificationThresholdSec());
        // Value and unit go in through one setter, mirroring the pair read back in
        // getAlertsRequest.
        alertsConfig.setRntWithUnit(request.getRntValue(), request.getRntUnit());
        alertsConfig.setScheduledQueryDbSyncIntervalSeconds(request.getScheduledQueryDbSyncIntervalSeconds());
        alertsConfig.setSuspendAlerts(request.isSuspendAlerts());
        alertsConfig.setSystemAlertDefaultDuplicateSuppressionSeconds(request.getSystemAlertDefaultDuplicateSuppressionSeconds());
        alertsConfig.setUseOldEmailSubject(request.isUseOldEmailSubject());
        alertsConfig.setUseShortUrls(request.isUseShortUrls());
        alertsConfig.setWebhookSendTimeoutMillis(request.getWebhookSendTimeoutMillis());

        setConfig(alertsConfig);
    }
    
    /**
     * getAlertsRequest reaches the configuration only through this overridable method; only
     * MissingConfigurationException is converted, so other runtime exceptions propagate unchanged.
     */
    protected AlertsConfig getAlertsConfig() throws ApiProvidersException {
        try {
            return APIConfigManager.getInstance().getAlertsConfig();
        } catch (MissingConfigurationException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }
    }
    
    /**
     * Shared by both setters; neither of them inspects the returned SetConfigResult.
     */
    private static SetConfigResult setConfig(IConfigSectionHandler config) throws Exception {
        // The section is wrapped in a one-element list, and the null is cast to Reader so the call
        // binds to the overload taking a Reader. The generation is the fixed value -42 on every
        // call and is not read from the current configuration.
        SetConfigRequest setConfigRequest = new SetConfigRequest()
                .setConfigBlob(ConfigWriter.generateConfigXml(Arrays.asList(config), (Reader) null, true))
                .setConfigGeneration(-42);
        
        // The request goes through the local client stub of the shared pool; this class writes
        // nothing itself.
        return DaemonCommandsClientPools.getInstance().getLocalClientStub().setConfig(setConfigRequest);
    }
    
    /**
     * Wraps any Exception from setConfig, checked or runtime, so callers of this overload see only
     * an internal-error ApiProvidersException.
     */
    protected void setAlertsConfig(AlertsConfig config) throws ApiProvidersException  {
        try {
            setConfig(config);           
        } catch (Exception ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
        }       
    }
}
