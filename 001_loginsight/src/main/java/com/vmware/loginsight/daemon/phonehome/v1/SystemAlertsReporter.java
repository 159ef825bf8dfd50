/*
 * Phone-home reporter that summarises alert delivery settings. On each collect it reads
 * AlertsConfig from the holder's current configurations. It emits one record saying whether a
 * custom email receiver and a custom webhook receiver are set, and how many notifications are
 * disabled.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ConfigurationHolder;

import java.util.ArrayList;
import java.util.List;

public class SystemAlertsReporter extends JsonReporter {
    public final static String IS_EMAIL_PROVIDED = "is_email_provided";
    public final static String IS_WEBHOOK_PROVIDED = "is_webhook_provided";
    public final static String NUMBER_OF_DISABLED_SYSTEM_ALERTS = "number_of_disabled_system_alerts";

    /**
     * Kept as given rather than read once, so every collect sees whatever configurations are
     * current at that moment.
     */
    private final ConfigurationHolder configurationHolder;

    public SystemAlertsReporter(ConfigurationHolder configurations) {
        this.configurationHolder = configurations;
    }


    @Override
    protected List<ObjectNode> collect() {
        List<ObjectNode> report = new ArrayList<>();

        // If no AlertsConfig is returned, the calls below throw, and collect fails without
        // producing a record.
        final AlertsConfig alertsConfig = ConfigurationHolder.getConfiguration(configurationHolder.currentConfigurations(), AlertsConfig.class);
        // Passes three keys, each followed by its value; the count is the size of the disabled
        // notifications collection, so none disabled reports 0.
        report.add(createData(IS_EMAIL_PROVIDED, alertsConfig.isCustomAlertReceiver(),
                IS_WEBHOOK_PROVIDED, alertsConfig.isCustomWebhookReceiver(),
                NUMBER_OF_DISABLED_SYSTEM_ALERTS, alertsConfig.getDisabledNotifications().size()));

        logger.info(getReporterName() + "successfully collect data for sending super collider");
        return report;
    }


    @Override
    public String getReporterName() {
        return "li_system_alerts";
    }
}
