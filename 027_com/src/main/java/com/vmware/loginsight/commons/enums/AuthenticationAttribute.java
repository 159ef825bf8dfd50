/*
 * Maps two authentication attribute constants to a lower-case matching string and a localized
 * display label; fromAttributeString turns text back into a constant, falling back to a default
 * the caller chooses.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum AuthenticationAttribute {
    SAM("sam", "sam"),
    UPN("upn", "upn");

    private String attributeString;
    private String displayName;

    private AuthenticationAttribute(String attributeString, String displayName) {
        this.attributeString = attributeString;
        this.displayName = displayName;
    }

    public String getAttributeString() {
        return attributeString;
    }

    /**
     * The label is looked up in the message bundle under the class-qualified prefix plus
     * displayName, for example a key ending ".upn".
     */
    public String getDisplayName() {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.AuthenticationAttribute." + displayName);
    }

    public static AuthenticationAttribute fromAttributeString(String attString,
            AuthenticationAttribute defaultAttribute) {
        // A null input skips the loop, and matching ignores case, so "UPN" and "upn" both give
        // UPN.
        if (attString != null) {
            for (AuthenticationAttribute authMethod : values()) {
                if (authMethod.getAttributeString().equalsIgnoreCase(attString)) {
                    return authMethod;
                }
            }
        }
        return defaultAttribute;
    }
}
