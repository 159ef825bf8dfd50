/*
 * Two scheduling choices whose labels come from the message bundle, using the class-qualified
 * prefix plus the lower-case name.
 */
package com.vmware.loginsight.commons.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum ScheduleType {
    TIME("time"),
    MANUALLY("manually");

    private final String displayName;

    private ScheduleType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.enums.ScheduleType." + displayName);
    }
}
