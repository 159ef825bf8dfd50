/*
 * Mutable body for changing an existing log provider, holding the username, IP address, domain and
 * event-type patterns plus a sources string. It has no name, type or id field, so only these five
 * values travel through it.
 */
package com.vmware.loginsight.api.providers.nsx;

import com.vmware.loginsight.config.LogProviderConfig;

public class LogProviderPatchRequest{
    private String usernamePattern;
    private String ipAddressPattern;
    private String domainPattern;
    private String eventTypePattern;
    private String sources;

    /**
     * Leaves every field null so the object can be filled field by field through the setters.
     */
    public LogProviderPatchRequest() {

    }

    /**
     * Copies each pattern exactly as stored in the config, with no defaults applied, so a null
     * pattern there stays null here; sources takes the config's source IP string form.
     */
    public LogProviderPatchRequest(LogProviderConfig config) {
        this.usernamePattern = config.getUsernamePattern();
        this.ipAddressPattern = config.getIpAddressPattern();
        this.domainPattern = config.getDomainPattern();
        this.eventTypePattern = config.getEventTypePattern();
        this.sources = config.getSourceIPString();
    }

    public String getUsernamePattern() {
        return usernamePattern;
    }

    public void setUsernamePattern(String usernamePattern) {
        this.usernamePattern = usernamePattern;
    }

    public String getIpAddressPattern() {
        return ipAddressPattern;
    }

    public void setIpAddressPattern(String ipAddressPattern) {
        this.ipAddressPattern = ipAddressPattern;
    }

    public String getDomainPattern() {
        return domainPattern;
    }

    public void setDomainPattern(String domainPattern) {
        this.domainPattern = domainPattern;
    }

    public String getEventTypePattern() {
        return eventTypePattern;
    }

    public void setEventTypePattern(String eventTypePattern) {
        this.eventTypePattern = eventTypePattern;
    }

    public String getSources() {
        return sources;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }
}
