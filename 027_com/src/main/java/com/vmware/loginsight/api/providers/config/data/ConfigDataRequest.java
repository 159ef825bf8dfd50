/*
 * Flags that choose which sections importConfig applies; every flag starts true, so a request that
 * sets none of them imports every section importConfig handles.
 */
package com.vmware.loginsight.api.providers.config.data;

import java.io.Serializable;

/**
 * Config data request POJO definition for exporting/importing configurations
 */
public class ConfigDataRequest implements Serializable {

    private static final long serialVersionUID = 6749948528006505925L;

    /**
     * One flag covers four updates in importConfig: system alerts, phone home, browser session and
     * language.
     */
    private Boolean includeGeneralConfig = true;

    /**
     * These flags are boxed, and importConfig unboxes each one in an if test, so no flag may be
     * null when the request reaches it.
     */
    private Boolean includeNtpConfig = true;

    private Boolean includeEventForwarderConfig = true;

    private Boolean includeSmtpConfig = true;

    private Boolean includeArchivingConfig = true;

    /**
     * Read and written through getIncludeAgentGroups and setIncludeAgentGroups, whose names differ
     * from the name of the field.
     */
    private Boolean includeAgentsGroups = true;

    public Boolean getIncludeGeneralConfig() {
        return includeGeneralConfig;
    }

    public void setIncludeGeneralConfig(Boolean includeGeneralConfig) {
        this.includeGeneralConfig = includeGeneralConfig;
    }

    public Boolean getIncludeNtpConfig() {
        return includeNtpConfig;
    }

    public void setIncludeNtpConfig(Boolean includeNtpConfig) {
        this.includeNtpConfig = includeNtpConfig;
    }

    public Boolean getIncludeEventForwarderConfig() {
        return includeEventForwarderConfig;
    }

    public void setIncludeEventForwarderConfig(Boolean includeEventForwarderConfig) {
        this.includeEventForwarderConfig = includeEventForwarderConfig;
    }

    public Boolean getIncludeSmtpConfig() {
        return includeSmtpConfig;
    }

    public void setIncludeSmtpConfig(Boolean includeSmtpConfig) {
        this.includeSmtpConfig = includeSmtpConfig;
    }

    public Boolean getIncludeArchivingConfig() {
        return includeArchivingConfig;
    }

    public void setIncludeArchivingConfig(Boolean includeArchivingConfig) {
        this.includeArchivingConfig = includeArchivingConfig;
    }

    public Boolean getIncludeAgentGroups() {
        return includeAgentsGroups;
    }

    public void setIncludeAgentGroups(Boolean includeAgentGroups) {
        this.includeAgentsGroups = includeAgentGroups;
    }
}
