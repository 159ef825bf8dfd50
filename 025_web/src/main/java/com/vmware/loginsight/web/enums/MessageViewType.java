/*
 * Lists the message view choices; each one maps to a localized display name, which is looked up by
 * appending its short id to a fixed message-key prefix.
 */
package com.vmware.loginsight.web.enums;

import com.vmware.loginsight.i18n.I18nUtil;

public enum MessageViewType {

    EVENTS("events"),
    FIELD_TABLE("fieldTable"),
    SUMMARY("summary"),
    COMPARE_QUERY("compareQuery"),
    ;


    private final String displayNameId;

    MessageViewType(final String displayNameId) {
        this.displayNameId = displayNameId;
    }

    public String getDisplayName() {
        return I18nUtil.getMessage("com.vmware.loginsight.web.enums.messageViewType." + displayNameId);
    }
}
