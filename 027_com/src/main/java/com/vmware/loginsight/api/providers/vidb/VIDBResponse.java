/*
 * Plain holder for the VIDB integration settings, filled by setters and read by getters with no
 * checks.
 */
package com.vmware.loginsight.api.providers.vidb;

/**
 * The stored VIDB settings as the API shows them. Only enabled is set when the integration is off.
 */
public class VIDBResponse {

    private boolean enabled;
    private String hostname;
    /**
     * The port is boxed, so an unset port stays null and can be told apart from a real one;
     * VIDMResponse uses a plain int instead.
     */
    private Integer port;
    private String tenant;
    private String redirectUrl;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }
}
