/*
 * Two time-sync modes, each with a matching string and a localized label; fromAttributeString
 * recovers a constant from text.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum NtpMode {
    NTP("ntp", "ntp"),
    HOST("host", "host");

    private String attributeString;
    private String displayName;

    private NtpMode(String attributeString, String displayName) {
        this.attributeString = attributeString;
        this.displayName = displayName;
    }

    public String getAttributeString() {
        return attributeString;
    }

    public String getDisplayName() {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.NtpMode." + displayName);
    }

    /**
     * Scans all modes without regard to case, so "HOST" gives HOST. Null or unrecognized input
     * yields defaultType, which may itself be null.
     */
    public static NtpMode fromAttributeString(String attString, NtpMode defaultType) {
        for (NtpMode ntpMode : NtpMode.values()) {
            if (ntpMode.getAttributeString().equalsIgnoreCase(attString)) {
                return ntpMode;
            }
        }
        return defaultType;
    }
}
