/*
 * Builds a serializable list of admin-alert webhook URLs from the space-separated string in the
 * alerts configuration.
 */
package com.vmware.loginsight.api.providers.notification.webhookconfig;

import com.vmware.loginsight.config.AlertsConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NotificationWebhookConfigResponse implements Serializable
{
    private static final long serialVersionUID = 6928533646310614648L;

    private List<String> URLs;

    public NotificationWebhookConfigResponse(AlertsConfig alertsConfig)
    {
        this.URLs = new ArrayList<String>();
        String adminAlertReceivers = alertsConfig.getAdminAlertWebhooksUrls();
        // Null or empty input keeps the empty ArrayList; an all-space string passes this check and
        // yields one empty entry.
        if (adminAlertReceivers != null && adminAlertReceivers.length() > 0)
        {
            adminAlertReceivers = adminAlertReceivers.trim();
            // Collapsing runs of spaces makes "  a   b " split into [a, b] with no blank items.
            adminAlertReceivers = adminAlertReceivers.replaceAll(" +", " ");
            // Arrays.asList returns a fixed-size list, so entries cannot be added or removed.
            this.URLs = Arrays.asList(adminAlertReceivers.split(" "));
        }
    }

    public List<String> getAdminAlertWebhooksUrls()
    {
        return URLs;
    }

    public void setAdminAlertWebhooksUrls(List<String> adminAlertWebhooksUrls)
    {
        this.URLs = adminAlertWebhooksUrls;
    }
}
