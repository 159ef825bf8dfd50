/*
 * Reads all stored webhooks, counts them in total and by destination application, adds the number
 * of webhooks used by alerts, and returns these six numbers as one JSON record for the phone-home
 * report. Each destination is lowercased and checked for substrings in a fixed order, so the first
 * match decides its bucket. A failed webhook read is logged rather than thrown, and the report is
 * still built.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.database.dao.WebhookDAO;

import java.util.ArrayList;
import java.util.List;

public class WebhookConfigurationReporter extends JsonReporter {

    public static final String NUMBER_OF_WEBHOOKS = "number_of_webhooks";
    public static final String NUMBER_OF_USED_WEBHOOKS = "number_of_used_webhooks";
    public static final String NUMBER_OF_SLACK_WEBHOOKS = "number_of_slack_webhooks";
    public static final String NUMBER_OF_CUSTOM_WEBHOOKS = "number_of_custom_webhooks";
    public static final String NUMBER_OF_VRO_WEBHOOKS = "number_of_vro_webhooks";
    public static final String NUMBER_OF_PAGER_DUTY_WEBHOOKS = "number_of_pager_duty_webhooks";

    @Override
    protected List<ObjectNode> collect() {

        List<ObjectNode> report = new ArrayList<>();
        WebhookDAO daoWeb = new WebhookDAO();
        // Because the list starts empty, a failed read means the loop body never runs and every
        // webhook count stays 0.
        List<Webhook> allWebhooks = new ArrayList<>();


        try {
            allWebhooks = daoWeb.getAllWebhooks();
        } catch (CassandraException e) {
            logger.error("Failed when try getAllWebhooks from cassandra", e);
        }

        int numberOfWebhooks = 0;
        int numberOfSlackWebhooks =0;
        int numberOfPagerDutyWebhooks =0;
        int numberOfCustomWebhooks = 0;
        int numberOfVroWebhooks = 0;
        int numberOfUsedWebhooks =0;

        for( Webhook webhook : allWebhooks){
            if (webhook == null){
                continue;
            }
            numberOfWebhooks ++;
            // Matching ignores case and tests slack, pagerduty, custom, then vro; "vRO-Custom"
            // becomes "vro-custom" and is counted as custom, while a destination that matches none
            // of these counts only toward the total.
            String destApp = webhook.getDestinationApp().toLowerCase();

            if (destApp.contains("slack")){
                numberOfSlackWebhooks++;
            } else if (destApp.contains("pagerduty")) {
                numberOfPagerDutyWebhooks++;
            } else if (destApp.contains("custom")){
                numberOfCustomWebhooks++;
            } else if (destApp.contains("vro")){
                numberOfVroWebhooks++;
            }
        }

        // The used count comes from alert data rather than from the webhook list, so it is still
        // queried after a failed webhook read.
        AlertDAO alertDAO = new AlertDAO();
        numberOfUsedWebhooks = alertDAO.getUsedWebhooksCount();

        report.add(
                createData(
                NUMBER_OF_WEBHOOKS, numberOfWebhooks,
                        NUMBER_OF_SLACK_WEBHOOKS, numberOfSlackWebhooks,
                        NUMBER_OF_PAGER_DUTY_WEBHOOKS, numberOfPagerDutyWebhooks,
                        NUMBER_OF_CUSTOM_WEBHOOKS, numberOfCustomWebhooks,
                        NUMBER_OF_VRO_WEBHOOKS, numberOfVroWebhooks,
                        NUMBER_OF_USED_WEBHOOKS, numberOfUsedWebhooks)
        );

        logger.info(getReporterName() + "successfully collect data for sending super collider");
        return report;
    }

    @Override
    public String getReporterName() {return "li_webhook_configuration";}
}
