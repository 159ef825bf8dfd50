/*
 * Holds one system alert's settings, taken from a SystemAlertsConfig, together with its email and
 * webhook recipients. The config-based constructor copies the id, enabled flag, frequency and
 * description unchanged, but passes the name through sanitizeAlertName, which setSysAlertName also
 * uses. Frequency and description have getters but no setters.
 */
package com.vmware.loginsight.api.v2.providers.alerts;

import com.vmware.loginsight.config.SystemAlertsConfig;

public class SystemAlertsResponse {
	private String alertId;
	private String alertName;
	private boolean enabled;
	private AlertRecipients recipients;
	private int frequency;
	private String alertDescription;

	/**
	 * Leaves every field at its default, so name and recipients stay null until set.
	 */
	public SystemAlertsResponse() {
	}

	public SystemAlertsResponse(SystemAlertsConfig alertsConfig, String emails, String webhooks) {
		this.alertId = alertsConfig.getSysAlertId();
		this.alertName = sanitizeAlertName(alertsConfig.getSysAlertName());
		this.enabled = alertsConfig.getSysAlertEnabled();
		this.frequency = alertsConfig.getSysAlertFrequency();
		this.alertDescription = alertsConfig.getSysAlertDescription();

		// Recipients come from the separate email and webhook strings, not from the config object.
		AlertRecipients recipients = new AlertRecipients(emails, webhooks);
		setSysAlertRecipients(recipients);
	}

	public String getSysAlertId() {
		return alertId;
	}

	public void setSysAlertId(String id) {
		this.alertId = id;
	}

	public String getSysAlertName() {
		return alertName;
	}

	public void setSysAlertName(String name) {
		this.alertName = sanitizeAlertName(name);
	}

	public boolean getSysAlertEnabled() {
		return enabled;
	}

	public void setSysAlertEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public AlertRecipients getSysAlertRecipients() {
		return recipients;
	}

	public void setSysAlertRecipients(AlertRecipients recipients) {
		this.recipients = recipients;
	}

	public int getSysAlertFrequency() {
		return frequency;
	}

	public String getSysAlertDescription() {
		return alertDescription;
	}

	// Strips backslashes and ".*" sequences from the name.
	protected String sanitizeAlertName(String name) {
		// A null name throws NullPointerException here, so the constructor needs a config whose
		// name is non-null. Backslashes are removed first, so a.\*b becomes a.*b and then ab.
		name = name.replace("\\", "");
		name = name.replace(".*", "");
		return name;
	}
}
