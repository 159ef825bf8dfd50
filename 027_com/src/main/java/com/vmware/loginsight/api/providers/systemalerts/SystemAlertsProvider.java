/*
 * Serves system alert definitions from the alerts configuration through a lazily created shared
 * instance. It can list them, look one up by id, toggle one alert, or toggle a batch. Each call
 * fetches AlertsConfig anew through getAlertsConfig, and each response pairs an alert with the
 * admin email receivers and webhook URLs. Status changes go into the fetched config object and are
 * then persisted with saveConfig.
 */
package com.vmware.loginsight.api.providers.systemalerts;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.v2.providers.alerts.AlertBatchUpdateRequest;
import com.vmware.loginsight.api.v2.providers.alerts.SystemAlertsResponse;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SystemAlertsConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.SystemAlertStatusRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

public class SystemAlertsProvider {
	private static final Logger logger = CustomLogger.getLogger(SystemAlertsProvider.class);
	private static String defaultInternalErrorMessage = "Failed to process request.";
	private static SystemAlertsProvider _instance = null;

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public synchronized static SystemAlertsProvider getInstance() {
		if (SystemAlertsProvider._instance == null) {
			SystemAlertsProvider._instance = new SystemAlertsProvider();
		}
		return SystemAlertsProvider._instance;
	}

	/**
	 * Builds one response per configured alert, in config order. An empty alert list gives an
	 * empty result.
	 */
	public List<SystemAlertsResponse> getSystemAlerts() throws ApiProvidersException {
		List<SystemAlertsResponse> alertList = new ArrayList<SystemAlertsResponse>();
		AlertsConfig alertsConfig = getAlertsConfig();
		List<SystemAlertsConfig> allSystemAlerts = alertsConfig.getAllSystemAlerts();
		String emails = alertsConfig.getAdminAlertReceivers();
		String webhooks = alertsConfig.getAdminAlertWebhooksUrls();

		for (SystemAlertsConfig sysAlert : allSystemAlerts) {
			SystemAlertsResponse alertResponse = new SystemAlertsResponse(sysAlert, emails, webhooks);
			alertList.add(alertResponse);
		}
		return alertList;
	}

	/**
	 * Only MissingConfigurationException is translated, into INTERNAL_ERROR with the generic
	 * message. Being protected, subclasses can supply a different config source.
	 */
	protected AlertsConfig getAlertsConfig() throws ApiProvidersException {
		try {
			return APIConfigManager.getInstance().getAlertsConfig();
		} catch (MissingConfigurationException ex) {
			throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, defaultInternalErrorMessage);
		}
	}

	public SystemAlertsResponse getSpecificSystemAlert(String alertId) throws ApiProvidersException {
		AlertsConfig alertsConfig = getAlertsConfig();
		List<SystemAlertsConfig> allSystemAlerts = alertsConfig.getAllSystemAlerts();
		String emails = alertsConfig.getAdminAlertReceivers();
		String webhooks = alertsConfig.getAdminAlertWebhooksUrls();

		for (SystemAlertsConfig sysAlert : allSystemAlerts) {
			// Matching is exact string equality against the stored id. A null alertId never
			// matches and falls through to NOT_FOUND.
			if (sysAlert.getSysAlertId().equals(alertId)) {
				return new SystemAlertsResponse(sysAlert, emails, webhooks);
			}
		}

		throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, HttpResponseCode.NOT_FOUND.getErrorMessage());
	}

	public SystemAlertsResponse editSystemAlert(String alertId, SystemAlertStatusRequest record) throws ApiProvidersException {
		boolean enabled = record.getSysAlertStatus();
		AlertsConfig alertsConfig = getAlertsConfig();
		List<SystemAlertsConfig> allSystemAlerts = alertsConfig.getAllSystemAlerts();
		String emails = alertsConfig.getAdminAlertReceivers();
		String webhooks = alertsConfig.getAdminAlertWebhooksUrls();

		for (SystemAlertsConfig sysAlert : allSystemAlerts) {
			if (sysAlert.getSysAlertId().equals(alertId)) {

				// Return without re-writting the config.
				if (alertsConfig.getAlertStatus(sysAlert.getSysAlertName()) == enabled) {
					return new SystemAlertsResponse(sysAlert, emails, webhooks);
				} else {
					// Need to update config.
					alertsConfig.changeNotificationStatus(sysAlert.getSysAlertName(), enabled);
					SystemAlertsResponse alertResponse = new SystemAlertsResponse(sysAlert, emails, webhooks);
					// If saving throws, the ApiProvidersException reaches the caller after
					// alertsConfig has already been changed in memory.
					saveConfig(alertsConfig);
					return alertResponse;
				}
			}
		}

		throw new ApiProvidersException(HttpResponseCode.NOT_FOUND, HttpResponseCode.NOT_FOUND.getErrorMessage());
	}

	public List<String> batchUpdate(AlertBatchUpdateRequest req) throws ApiProvidersException {
		List<String> updatedAlertIds = new ArrayList<String>();
		AlertsConfig alertsConfig = getAlertsConfig();
		List<SystemAlertsConfig> allSystemAlerts = alertsConfig.getAllSystemAlerts();
		// Null ids return an empty list without saving.
		if (req.getIds() == null) {
			return updatedAlertIds;
		}

		// Update the status
		if (req.getEnabled() != null) {
			for (UUID alertId : req.getIds()) {
				for (SystemAlertsConfig systemAlert : allSystemAlerts) {
					// UUID.toString yields lowercase hex, so stored ids must use that form to
					// match. Unknown ids are skipped silently, and duplicates repeat in the
					// result: ids [A, A, X] with only A configured give [A, A].
					if (systemAlert.getSysAlertId().equals(alertId.toString())) {
						alertsConfig.changeNotificationStatus(systemAlert.getSysAlertName(), req.getEnabled());
						updatedAlertIds.add(systemAlert.getSysAlertId());
						break;
					}
				}
			}
		}
		saveConfig(alertsConfig);
		return updatedAlertIds;
	}

	protected AlertsConfig loadConfig() throws ApiProvidersException {
		return ApiProvidersHelper.loadConfig(AlertsConfig.class);
	}

	/**
	 * Every write in this class goes through this method.
	 */
	protected void saveConfig(IConfigSectionHandler newConfig) throws ApiProvidersException {
		ApiProvidersHelper.saveConfig(newConfig);
	}
}
