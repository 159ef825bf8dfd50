/*
 * Holds the stored vIDM settings, filled by setters with no checks, plus a nested holder for the
 * live connection state. Unset fields keep their Java defaults: null for the strings, false for
 * both flags and 0 for the port.
 */
package com.vmware.loginsight.api.providers.vidm;

import com.vmware.loginsight.aaa.vidm.commons.Constants;

/**
 * The stored vIDM settings as the API shows them. Only enabled is set when the integration is off.
 */
public class VIDMResponse {

    private boolean enabled;
    private String hostname;
    /**
     * The port is a plain int, so when the settings are left unset it reads as 0 rather than null.
     */
    private int port;
    private String tenant;
    private String redirectURL;
    private boolean ssoImitateAdUserLogin;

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

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }

    public boolean isSsoImitateAdUserLogin() {
        return ssoImitateAdUserLogin;
    }

    public void setSsoImitateAdUserLogin(boolean ssoImitateAdUserLogin) {
        this.ssoImitateAdUserLogin = ssoImitateAdUserLogin;
    }

    /**
     * The live vIDM connection state: {"state": ...}.
     */
    public static class VIDMStateResponse {

        /**
         * The state stays null until setState is called; its values come from
         * Constants.VIDMConnectionState.
         */
        private Constants.VIDMConnectionState state;

        public Constants.VIDMConnectionState getState() {
            return state;
        }

        public void setState(Constants.VIDMConnectionState state) {
            this.state = state;
        }
    }
}
