/*
 * Each of the four authentication methods carries a numeric code, a lowercase attribute string and
 * a message-key suffix. Callers look a method up by attribute string, with a fallback they choose,
 * or by number, with DEFAULT as the fallback. Display names come from I18nUtil.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.List;

public enum AuthenticationMethod {
    DEFAULT(0, "default", "default"),
    ACTIVE_DIRECTORY(1, "active-directory", "activeDirectory"),
    VIDM(2, "vidm", "vIDM"),
    VIDB(3, "vidb", "vIDB");

    /**
     * The numeric code; fromValue repeats these numbers by hand, so a new constant needs a
     * matching case there as well.
     */
    private int value;
    private String attributeString;
    /**
     * Not shown as is: it is the suffix of a message key, so VIDM looks up
     * "com.vmware.loginsight.commons.enums.AuthenticationMethod.vIDM".
     */
    private String displayName;

    AuthenticationMethod(int value, String attributeString, String displayName) {
        this.value = value;
        this.attributeString = attributeString;
        this.displayName = displayName;
    }

    public String getAttributeString() {
        return attributeString;
    }

    /**
     * Directly calls {@link #name()}.
     */
    @Override
    public String toString() {
        return name();
    }

    /**
     * Gets human-readable name for UI display.
     *
     * @return A human-readable name.
     */
    public String getDisplayName() {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.AuthenticationMethod." + displayName);
    }

    public int getValue() {
        return value;
    }

    /**
     * The match ignores case, so "Active-Directory" returns ACTIVE_DIRECTORY; a null or unmatched
     * string returns defaultMethod, which may itself be null.
     */
    public static AuthenticationMethod fromAttributeString(String attString, AuthenticationMethod defaultMethod) {
        if (attString != null) {
            for (AuthenticationMethod authMethod : AuthenticationMethod.values()) {
                if (authMethod.getAttributeString().equalsIgnoreCase(attString)) {
                    return authMethod;

                }
            }
        }
        return defaultMethod;
    }

    /**
     * Code 0 and any unlisted number, such as -1 or 7, yield DEFAULT.
     */
    public static AuthenticationMethod fromValue(int value) {
        switch (value) {
            case 1:
                return ACTIVE_DIRECTORY;
            case 2:
                return VIDM;
            case 3:
                return VIDB;
            default:
                return DEFAULT;
        }
    }

    /**
     * Returns constant names in declaration order ("DEFAULT", "ACTIVE_DIRECTORY", ...), not
     * attribute strings.
     */
    public static List<String> getValueNames() {
        List<String> names = new ArrayList<String>(values().length);
        for (AuthenticationMethod authenticationMethod : values()) {
            names.add(authenticationMethod.name());
        }
        return names;
    }
}
