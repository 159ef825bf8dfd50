/*
 * Login outcomes with localized labels: FAIL resolves the key suffix "fail", while both success
 * constants share the suffix "success" and override getDisplayName to pass the matching UserRole
 * label as a message argument.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.commons.db.data.UserRole;
import com.vmware.loginsight.i18n.I18nUtil;

public enum AuthenticationResult {
    FAIL("fail"),
    SUCCESS_AS_ADMIN_USER("success") {
        @Override
        public String getDisplayName() {
            return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.AuthenticationResult.success",
                    UserRole.ADMIN_USER.getLabel());
        }
    },
    SUCCESS_AS_NORMAL_USER("success") {
        @Override
        public String getDisplayName() {
            return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.AuthenticationResult.success",
                    UserRole.NORMAL_USER.getLabel());
        }
    };

    private final String displayName;

    AuthenticationResult(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Only FAIL uses this body, because both success constants override it.
     */
    public String getDisplayName() {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.AuthenticationResult." + displayName);
    }
}
