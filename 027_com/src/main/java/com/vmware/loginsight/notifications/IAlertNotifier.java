/*
 * Sends alert notifications, fire-and-forget or with a result, and exposes current configuration
 * sections.
 */
package com.vmware.loginsight.notifications;

import com.vmware.loginsight.config.IConfigSectionHandler;

import java.util.List;

public interface IAlertNotifier {

    void sendAlertNotification(EventAlert alert);
    AlertNotificationResult sendAlertNotification(AlertNotification alertNotification);
    List<IConfigSectionHandler> currentConfigurations();

}
