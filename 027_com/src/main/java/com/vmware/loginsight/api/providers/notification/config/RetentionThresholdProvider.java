/*
 * Reads and writes the retention notification setting kept in the alerts configuration.
 * getConfiguration copies the enabled flag and the interval with its unit from AlertsConfig into a
 * RetentionThresholdRespose. setConfiguration validates the request first, then either stores the
 * interval and unit or zeroes the threshold, and saves the config through ApiProvidersHelper. Both
 * paths fetch AlertsConfig through getAlertsConfig, which turns a missing configuration into an
 * internal-error API exception.
 */
package com.vmware.loginsight.api.providers.notification.config;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.RntUnit;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.MissingConfigurationException;

public class RetentionThresholdProvider {
    
    private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";
    
    private static RetentionThresholdProvider instance = null;

    /**
     * Lazily creates the one shared instance; synchronized so that concurrent first calls cannot
     * build two.
     */
    public static synchronized RetentionThresholdProvider getInstance() {
        if (instance == null) {
            instance = new RetentionThresholdProvider();
        }
        return instance;
    }
    
    /**
     * Being protected, this can be overridden to supply another AlertsConfig; the caught cause is
     * not passed on.
     */
    protected AlertsConfig getAlertsConfig() throws ApiProvidersException {
        try {
            return APIConfigManager.getInstance().getAlertsConfig();
        }catch (MissingConfigurationException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }
    
    public RetentionThresholdRespose getConfiguration() throws ApiProvidersException {
        RetentionThresholdRespose response = new RetentionThresholdRespose();
        AlertsConfig alertsConfig = getAlertsConfig();
        response.setSendNotification(alertsConfig.getRetentionNotificationEnabled());
        Pair<Integer, RntUnit> pair = alertsConfig.getRntWithUnit();
        response.setDataInterval(pair.getFirst());
        response.setIntervalUnit(pair.getSecond());
        return response;
    }
    
    public void setConfiguration(RetentionThresholdRequest request) throws ApiProvidersException {
        request.validateRequest();
        AlertsConfig alertsConfig = getAlertsConfig();
        // Turning notification off is stored as a zero-second threshold, so any interval and unit
        // in the request are ignored.
        if (request.isSendNotification()) {
            alertsConfig.setRntWithUnit(request.getDataInterval(), request.getIntervalUnit());
        } else {
            alertsConfig.setRetentionNotificationThresholdSec(0);
        }
        ApiProvidersHelper.saveConfig(alertsConfig);
    }
}
