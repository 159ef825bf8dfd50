/*
 * Holds one log provider's username, IP address, domain and event type patterns plus its source
 * IPs. It is built only through the nested Builder, which derives the id from the name and checks
 * required fields in build(). Source IPs are kept both as the raw comma-separated string and as a
 * set of trimmed entries, and setSourceIPs updates both together. The public setters reject empty
 * values; equals and hashCode cover every field.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class LogProviderConfig {

    private String name;
    private String id;
    private String usernamePattern;
    private String ipAddressPattern;
    private String domainPattern;
    private String eventTypePattern;
    private Set<String> sourceIPs;
    private String sourceIPString;
    private LogProviderTypeEnum type;

    /**
     * Private so that instances come only from Builder.build, which has already rejected empty
     * source IPs before they are split here.
     */
    private LogProviderConfig(Builder builder){
        this.name = builder.name;
        this.id = builder.id;
        this.usernamePattern = builder.usernamePattern;
        this.ipAddressPattern = builder.ipAddressPattern;
        this.domainPattern = builder.domainPattern;
        this.eventTypePattern = builder.eventTypePattern;
        this.sourceIPs = getSetFromString(builder.sourceIPs);
        this.sourceIPString = builder.sourceIPs;
        this.type = builder.type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Throws IllegalArgumentException whenever StringUtils.empty reports the value empty; the
     * message embeds the rejected value.
     */
    private static void validateMandatoryConfigField(String config) {
        if(StringUtils.empty(config)){
            throw new IllegalArgumentException("Configuration for " + config + " "
                    +"cannot be null or empty.");
        }
    }

    /**
     * Validation runs before either field changes, so a rejected value leaves both the set and the
     * raw string as they were.
     */
    public void setSourceIPs(String sourceIPs) {
        validateMandatoryConfigField(sourceIPs);
        this.sourceIPs = getSetFromString(sourceIPs);
        this.sourceIPString = sourceIPs;
    }

    public static Set<String> getSetFromString(String values) {
        return Pattern.compile(",").splitAsStream(values).map(String::trim).collect(Collectors.toSet());
    }

    public void setUsernamePattern(String usernamePattern) {
        validateMandatoryConfigField(usernamePattern);
        this.usernamePattern = usernamePattern;
    }

    public void setIpAddressPattern(String ipAddressPattern) {
        validateMandatoryConfigField(ipAddressPattern);
        this.ipAddressPattern = ipAddressPattern;
    }

    public void setDomainPattern(String domainPattern) {
        validateMandatoryConfigField(domainPattern);
        this.domainPattern = domainPattern;
    }

    public void setEventTypePattern(String eventTypePattern) {
        validateMandatoryConfigField(eventTypePattern);
        this.eventTypePattern = eventTypePattern;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass means a subclass instance is never equal to a LogProviderConfig.
        if (o == null || getClass() != o.getClass()) return false;
        LogProviderConfig that = (LogProviderConfig) o;
        return Objects.equals(name, that.name) &&
                Objects.equals(id, that.id) &&
                Objects.equals(usernamePattern, that.usernamePattern) &&
                Objects.equals(ipAddressPattern, that.ipAddressPattern) &&
                Objects.equals(domainPattern, that.domainPattern) &&
                Objects.equals(eventTypePattern, that.eventTypePattern) &&
                Objects.equals(sourceIPs, that.sourceIPs) &&
                Objects.equals(sourceIPString, that.sourceIPString) &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, id, usernamePattern, ipAddressPattern, domainPattern, eventTypePattern, sourceIPs,
                sourceIPString, type);
    }

    public String getUsernamePattern() {
        return usernamePattern;
    }

    public String getIpAddressPattern() {
        return ipAddressPattern;
    }

    public String getDomainPattern() {
        return domainPattern;
    }

    public String getEventTypePattern() {
        return eventTypePattern;
    }

    public Set<String> getSourceIPs() {
        return sourceIPs;
    }

    public String getSourceIPString() {
        return sourceIPString;
    }

    public LogProviderTypeEnum getType() {
        return type;
    }

    public static class Builder {
        private String name;
        private String id;
        private String usernamePattern;
        private String ipAddressPattern;
        private String domainPattern;
        private String eventTypePattern;
        private String sourceIPs;
        private LogProviderTypeEnum type;

        public LogProviderConfig.Builder setName(String name) {
            this.name = name;
            // The id is a deterministic name-based UUID of the default-charset bytes, so the same
            // name always gives the same id; a null name throws here.
            this.id = UUID.nameUUIDFromBytes(name.getBytes()).toString();
            return this;
        }

        public LogProviderConfig.Builder setType(LogProviderTypeEnum type) {
            this.type = type;
            return this;
        }

        public LogProviderConfig.Builder setSourceIPs(String sourceIPs) {
            this.sourceIPs = sourceIPs;
            return this;
        }

        public LogProviderConfig.Builder setUsernamePattern(String usernamePattern) {
            this.usernamePattern = usernamePattern;
            return this;
        }

        public LogProviderConfig.Builder setIpAddressPattern(String ipAddressPattern) {
            this.ipAddressPattern = ipAddressPattern;
            return this;
        }

        public LogProviderConfig.Builder setDomainPattern(String domainPattern) {
            this.domainPattern = domainPattern;
            return this;
        }

        public LogProviderConfig.Builder setEventTypePattern(String eventTypePattern) {
            this.eventTypePattern = eventTypePattern;
            return this;
        }

        public LogProviderConfig build() {
            // Name, IP address, username and domain patterns and source IPs are always required;
            // type is not checked.
            if (StringUtils.empty(this.name)
                    || StringUtils.empty(this.ipAddressPattern)
                    || StringUtils.empty(this.usernamePattern)
                    || StringUtils.empty(this.domainPattern)
                    || StringUtils.empty(this.sourceIPs))
                throw new IllegalArgumentException("Configuration for one of requires fields is null or empty.");
            // The event type pattern is optional only for CUSTOM. A null type counts as not
            // CUSTOM, so GLOBAL_PROTECT or no type without this pattern throws.
            if (LogProviderTypeEnum.CUSTOM != this.type && (StringUtils.empty(this.eventTypePattern)))
                throw new IllegalArgumentException("Configuration for one of requires fields is null or empty.");
            return new LogProviderConfig(this);
        }
    }
}
