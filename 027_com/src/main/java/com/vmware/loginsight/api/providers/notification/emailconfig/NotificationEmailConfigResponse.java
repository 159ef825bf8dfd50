/*
 * Holds the admin alert email addresses returned to a client, built from AlertsConfig by splitting
 * its stored receiver string on commas.
 */
package com.vmware.loginsight.api.providers.notification.emailconfig;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.AlertsConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NotificationEmailConfigResponse implements Serializable {

    private static final long serialVersionUID = 1819132867198291200L;

    private List<String> emails = new ArrayList<String>();


    public NotificationEmailConfigResponse(AlertsConfig alertsConfig) {
        String adminAlertReceivers = alertsConfig.getAdminAlertReceivers();
        // This replaces the empty list set by the field initializer, so the result for an empty or
        // null stored string depends on how splitToList handles it.
        this.emails = StringUtils.splitToList(adminAlertReceivers, ",");
    }

    public List<String> getAdminAlertReceivers() {
        return emails;
    }

    public void setAdminAlertReceivers(List<String> adminAlertReceivers) {
        this.emails = adminAlertReceivers;
    }

}
