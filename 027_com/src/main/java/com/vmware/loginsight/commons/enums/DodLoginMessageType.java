/*
 * Three login-message styles, each with a lower-case matching string and a localized label key;
 * fromAttributeString maps text back to a constant by scanning all values.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum DodLoginMessageType {
    SIMPLE_LOGIN_MESSAGE("simple_login_message", "simpleLoginMessage"),
    LOGIN_MESSAGE_WITH_CONSENT_CHECKBOX("login_message_with_consent_checkbox", "loginMessageWithConsentCheckbox"),
    CONSENT_DIALOG("consent_dialog", "consentDialog");

    private String attributeString;
    private String displayName;

    private DodLoginMessageType(String attributeString, String displayName) {
        this.attributeString = attributeString;
        this.displayName = displayName;
    }

    public String getAttributeString() {
        return attributeString;
    }

    /**
     * The key uses the camelCase displayName, which differs from the underscore attribute string.
     */
    public String getDisplayName() {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.DodLoginMessageType." + displayName);
    }

    /**
     * The comparison ignores case, so "CONSENT_DIALOG" matches. A null or unknown string makes
     * every equalsIgnoreCase call false, so the given default is returned.
     */
    public static DodLoginMessageType fromAttributeString(String attString, DodLoginMessageType defaultType) {
        for (DodLoginMessageType messageType : DodLoginMessageType.values()) {
            if (messageType.getAttributeString().equalsIgnoreCase(attString)) {
                return messageType;
            }
        }
        return defaultType;
    }
}
