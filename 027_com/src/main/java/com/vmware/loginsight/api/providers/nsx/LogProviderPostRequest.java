/*
 * Holds a request to create a log provider, checks it, and turns it into a LogProviderConfig. The
 * expected order is validateRequest first, then getLogProviderConfigObject. Validation gathers
 * every field error and throws one BAD_REQUEST exception. Conversion parses type with valueOf and
 * fills any empty pattern with the default for GLOBAL_PROTECT or CLEAR_PASS. For any other type,
 * such as CUSTOM, an empty IP, username or domain pattern raises BAD_REQUEST, while an empty
 * event-type pattern becomes the empty string.
 */
package com.vmware.loginsight.api.providers.nsx;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.LogProviderConfig;
import com.vmware.loginsight.config.LogProviderTypeEnum;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class LogProviderPostRequest {
    private String name;
    /**
     * Kept as the raw enum constant name and parsed only in getLogProviderConfigObject, so a value
     * here may not yet be a valid type.
     */
    private String type;
    private String usernamePattern;
    private String ipAddressPattern;
    private String domainPattern;
    private String eventTypePattern;
    /**
     * Passed unchanged to the builder's setSourceIPs; no parsing of its format happens in this
     * class.
     */
    private String sources;

    /**
     * Fallback patterns, used only when the matching request field is empty. Each one has exactly
     * one capture group. In Java source "\\\\" becomes the regex \\, which matches one literal
     * backslash, so for the text \alice, this pattern captures alice.
     */
    public static final String DEFAULT_GLOBAL_PROTECT_USERNAME_PATTERN = "\\\\(\\w+)\\,";
    public static final String DEFAULT_GLOBAL_PROTECT_IP_ADDRESS_PATTERN = "\\,(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\,";
    public static final String DEFAULT_GLOBAL_PROTECT_DOMAIN_PATTERN = "\\,(\\w+)\\\\";
    public static final String DEFAULT_GLOBAL_PROTECT_EVENT_TYPE_PATTERN = "USERID\\,(\\w+)\\,";
    public static final String DEFAULT_CLEAR_PASS_USERNAME_PATTERN = "Username=(\\w+)";
    public static final String DEFAULT_CLEAR_PASS_IP_ADDRESS_PATTERN = "Address=(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})";
    public static final String DEFAULT_CLEAR_PASS_DOMAIN_PATTERN = "SOF6\\s+(\\w+)";
    public static final String DEFAULT_CLEAR_PASS_EVENT_TYPE_PATTERN = "Auth.(\\w+)-Status=";

    public String getType() {
        return type;
    }

    public void setType(String type) {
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

    /**
     * valueOf throws for a null type or for a name that matches no constant exactly, including
     * case. That exception is not an ApiProvidersException, so type must already have passed the
     * set check in validateRequest.
     */
    public LogProviderConfig getLogProviderConfigObject() throws ApiProvidersException {
        LogProviderConfig.Builder builder = new LogProviderConfig.Builder();
        LogProviderTypeEnum typeEnum = LogProviderTypeEnum.valueOf(type);
        // The arguments are evaluated in chain order, so a CUSTOM request missing all three
        // patterns fails on ipAddressPattern first, and build is never reached.
        builder.setSourceIPs(this.sources)
               .setType(typeEnum)
               .setName(this.name)
               .setIpAddressPattern(getIpAddressPattern(this.ipAddressPattern, typeEnum))
               .setUsernamePattern(getUsernamePattern(this.usernamePattern, typeEnum))
               .setDomainPattern(getDomainPattern(this.domainPattern, typeEnum))
               .setEventTypePattern(getEventTypePattern(this.eventTypePattern, typeEnum));
        return builder.build();
    }

    /**
     * Any value that StringUtils.empty does not treat as empty is returned untouched. Otherwise
     * the type selects the default. For example, CLEAR_PASS with null yields
     * DEFAULT_CLEAR_PASS_IP_ADDRESS_PATTERN. The parameter shadows the field, so the field itself
     * is never changed.
     */
    private String getIpAddressPattern(String ipAddressPattern, LogProviderTypeEnum type)
            throws ApiProvidersException {
        if (!StringUtils.empty(ipAddressPattern)) {
            return ipAddressPattern;
        }
        switch (type) {
        case GLOBAL_PROTECT:
            ipAddressPattern = DEFAULT_GLOBAL_PROTECT_IP_ADDRESS_PATTERN;
            break;
        case CLEAR_PASS:
            ipAddressPattern = DEFAULT_CLEAR_PASS_IP_ADDRESS_PATTERN;
            break;
        default:
            // The error list is null here because only a single field is at fault; the message
            // names that field.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, null,
                    "ipAddressPattern cannot be null or empty for custom type.");
        }
        return ipAddressPattern;
    }

    /**
     * Works the same way as getIpAddressPattern, using the domain defaults and raising a
     * domain-specific error for other types.
     */
    private String getDomainPattern(String domainPattern, LogProviderTypeEnum type)
            throws ApiProvidersException {
        if (!StringUtils.empty(domainPattern)) {
            return domainPattern;
        }
        switch (type) {
        case GLOBAL_PROTECT:
            domainPattern = DEFAULT_GLOBAL_PROTECT_DOMAIN_PATTERN;
            break;
        case CLEAR_PASS:
            domainPattern = DEFAULT_CLEAR_PASS_DOMAIN_PATTERN;
            break;
        default:
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, null,
                    "domainPattern cannot be null or empty for custom type.");
        }
        return domainPattern;
    }

    /**
     * Works the same way as getIpAddressPattern, using the username defaults.
     */
    private String getUsernamePattern(String usernamePattern, LogProviderTypeEnum type)
            throws ApiProvidersException {
        if (!StringUtils.empty(usernamePattern)) {
            return usernamePattern;
        }
        switch (type) {
        case GLOBAL_PROTECT:
            usernamePattern = DEFAULT_GLOBAL_PROTECT_USERNAME_PATTERN;
            break;
        case CLEAR_PASS:
            usernamePattern = DEFAULT_CLEAR_PASS_USERNAME_PATTERN;
            break;
        default:
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, null,
                    "usernamePattern cannot be null or empty for custom type.");
        }
        return usernamePattern;
    }

    /**
     * This method never throws: for other types an empty value becomes "", which makes the
     * event-type pattern optional there.
     */
    private String getEventTypePattern(String eventTypePattern, LogProviderTypeEnum type) {
        if (!StringUtils.empty(eventTypePattern)) {
            return eventTypePattern;
        }
        switch (type) {
        case GLOBAL_PROTECT:
            eventTypePattern = DEFAULT_GLOBAL_PROTECT_EVENT_TYPE_PATTERN;
            break;
        case CLEAR_PASS:
            eventTypePattern = DEFAULT_CLEAR_PASS_EVENT_TYPE_PATTERN;
            break;
        default:
            eventTypePattern = "";
        }
        return eventTypePattern;
    }

    /**
     * The allowed types are the toString values of every enum constant, so adding a constant
     * widens what is accepted. The three patterns are marked required only when type equals
     * CUSTOM.
     */
    public void validateRequest() throws ApiProvidersException {
        List<String> supportedTypes = Arrays.stream(LogProviderTypeEnum.values())
                .map(Enum::toString)
                .collect(Collectors.toList());
        ValidationErrors errors = new ValidationErrors().isInSet("type", supportedTypes, true, false)
                                                        .required("name")
                                                        .required("sources");
        if (LogProviderTypeEnum.CUSTOM.toString().equals(type)) {
            errors.required("ipAddressPattern").required("usernamePattern").required("domainPattern");
        }
        errors.validate(this);
        // These checks run for every type. A null pattern passes, but a whitespace-only pattern
        // such as "   " is rejected even for GLOBAL_PROTECT, which would otherwise receive a
        // default. eventTypePattern is not checked.
        validatePattern("ipAddressPattern", ipAddressPattern, errors, true);
        validatePattern("usernamePattern", usernamePattern, errors, true);
        validatePattern("domainPattern", domainPattern, errors, true);
        // Errors from both steps are gathered before anything is thrown, so the caller receives
        // the complete list in one exception.
        if (errors.getErrors().size() > 0) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), "Some fields have incorrect values");
        }
    }

    /**
     * Every call passes isRequired as true; with false, the method would add nothing.
     */
    private void validatePattern(String name, String value, ValidationErrors errors, boolean isRequired) {
        if (value != null && value.trim().isEmpty() && isRequired) {
            errors.addError(name, CommonErrors.FieldErrors.FIELD_VALUE_DOESNT_MATCH_PATTERN, name + " cannot be empty", null);
        }
    }
}
