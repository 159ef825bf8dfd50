/*
 * Outgoing view of a stored log provider, copied field by field from a LogProviderConfig. Unlike
 * the patch request, it also carries the id and name and keeps type as the enum. The no-argument
 * constructor and the setters allow building one directly.
 */
package com.vmware.loginsight.api.providers.nsx;

import com.vmware.loginsight.config.LogProviderConfig;
import com.vmware.loginsight.config.LogProviderTypeEnum;

public class LogProviderResponse {
    private String name;
    private String id;
    /**
     * Stored as the enum rather than a string, unlike the create request, so it holds a parsed
     * constant or null.
     */
    private LogProviderTypeEnum type;
    private String usernamePattern;
    private String ipAddressPattern;
    private String domainPattern;
    private String eventTypePattern;
    private String sources;

    /**
     * Leaves every field null, including id and type, until the setters fill them.
     */
    public LogProviderResponse() {

    }

    /**
     * Copies all eight values from the config as they are, with no defaults or checks. Sources
     * takes the config's joined source IP string, the same form the patch request uses, so this
     * response and a patch built from the same config agree on patterns and sources.
     */
    public LogProviderResponse(LogProviderConfig config) {
        this.id = config.getId();
        this.name = config.getName();
        this.type = config.getType();
        this.usernamePattern = config.getUsernamePattern();
        this.ipAddressPattern = config.getIpAddressPattern();
        this.domainPattern = config.getDomainPattern();
        this.eventTypePattern = config.getEventTypePattern();
        this.sources = config.getSourceIPString();
    }

    public LogProviderTypeEnum getType() {
        return type;
    }

    public void setType(LogProviderTypeEnum type) {
        this.type = type;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSources(String sources) {
        this.sources = sources;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
