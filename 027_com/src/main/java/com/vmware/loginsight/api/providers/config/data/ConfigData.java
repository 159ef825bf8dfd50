/*
 * Serializable holder for one full configuration snapshot. exportConfig fills each section from
 * the current settings of its subsystem. importConfig fills it by parsing JSON from the uploaded
 * archive and then reads each section back to apply it. A section that is never set, or is absent
 * from the JSON, stays null. Setters keep the references they are given, so a caller that later
 * changes a passed list changes this object too.
 */
package com.vmware.loginsight.api.providers.config.data;

import com.vmware.loginsight.api.providers.agent.AgentsGroupRequest;
import com.vmware.loginsight.api.providers.config.data.systemAlerts.SystemAlertsRequest;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderResponse;
import com.vmware.loginsight.api.providers.phonehome.PhoneHomeRequest;
import com.vmware.loginsight.api.providers.smtp.SMTPRequest;
import com.vmware.loginsight.api.providers.time.TimeRequest;
import com.vmware.loginsight.api.providers.uiConfig.BrowserSessionRequest;
import com.vmware.loginsight.api.providers.uiConfig.LanguageRequest;

import java.io.Serializable;
import java.util.List;

/**
 * Config data POJO definition
 */
public class ConfigData implements Serializable {

    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
     * to deserialize.
     */
    private static final long serialVersionUID = 892406196521003426L;

    private TimeRequest ntpConfig;

    /**
     * Forwarders are held as response objects; importConfig converts each one back into a request
     * before adding it.
     */
    private List<EventForwarderResponse> eventForwarderConfig;

    private PhoneHomeRequest phoneHomeConfig;

    private SMTPRequest smtpConfig;

    private BrowserSessionRequest browserSessionConfig;

    private LanguageRequest languageConfig;

    private SystemAlertsRequest alertsConfig;

    /**
     * Agent groups in request form, built by exportConfig from the serialized group list and added
     * one by one by importConfig.
     */
    private List<AgentsGroupRequest> agentsGroupConfig;

    public TimeRequest getNtpConfig() {
        return ntpConfig;
    }

    public void setNtpConfig(TimeRequest ntpConfig) {
        this.ntpConfig = ntpConfig;
    }

    public List<EventForwarderResponse> getEventForwarderConfig() {
        return eventForwarderConfig;
    }

    public void setEventForwarderConfig(List<EventForwarderResponse> eventForwarderConfig) {
        this.eventForwarderConfig = eventForwarderConfig;
    }

    public PhoneHomeRequest getPhoneHomeConfig() {
        return phoneHomeConfig;
    }

    public void setPhoneHomeConfig(PhoneHomeRequest phoneHomeConfig) {
        this.phoneHomeConfig = phoneHomeConfig;
    }

    public SMTPRequest getSmtpConfig() {
        return smtpConfig;
    }

    public void setSmtpConfig(SMTPRequest smtpConfig) {
        this.smtpConfig = smtpConfig;
    }

    public BrowserSessionRequest getBrowserSessionConfig() {
        return browserSessionConfig;
    }

    public void setBrowserSessionConfig(BrowserSessionRequest browserSessionConfig) {
        this.browserSessionConfig = browserSessionConfig;
    }

    public LanguageRequest getLanguageConfig() {
        return languageConfig;
    }

    public void setLanguageConfig(LanguageRequest languageConfig) {
        this.languageConfig = languageConfig;
    }

    public SystemAlertsRequest getAlertsConfig() {
        return alertsConfig;
    }

    public void setAlertsConfig(SystemAlertsRequest alertsConfig) {
        this.alertsConfig = alertsConfig;
    }

    public List<AgentsGroupRequest> getAgentsGroupConfig() {
        return agentsGroupConfig;
    }

    public void setAgentsGroupConfig(List<AgentsGroupRequest> agentsGroupConfig) {
        this.agentsGroupConfig = agentsGroupConfig;
    }
}
