/*
 * Lists the three supported provider types. The display name builds a message key for I18nUtil, so
 * CUSTOM's localized label comes from the key ending in "providerType.custom".
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.i18n.I18nUtil;

/**
 * Enum class for supported log provider types
 */
public enum LogProviderTypeEnum {
    GLOBAL_PROTECT("globalProtect"),
    CLEAR_PASS("clearPass"),
    CUSTOM("custom");

    private final String displayName;

    LogProviderTypeEnum(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return I18nUtil.getMessage("com.vmware.loginsight.config.LogProviderTypeEnum.providerType." + displayName);
    }
}
