/*
 * Sends an alert notification as an HTML email through the SMTP configuration given to the
 * provider, and puts a link to the installation's UI address in front of the message when that
 * address can be found. The subject and recipient are stored on each provider and written and read
 * by saveFields and loadFields under the two key constants, so a provider rebuilt from JSON gets
 * them back. setConfiguration must be called before sending, because sendNotification looks up the
 * UI, load-balancer and SMTP sections in that list.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.email.Mailer;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.lib.CustomLogger;

import javax.mail.MessagingException;

import org.apache.commons.mail.EmailException;
import org.apache.logging.log4j.Logger;

public class EmailNotificationProvider extends Notification.NotificationProvider {
    /**
     * Constants
     */
    public static final String RECIPIENT_ADDRESS_KEY = "RecipientAddress";
    public static final String SUBJECT_KEY = "Subject";

    /**
     * Static variables
     */
    private static Logger logger = CustomLogger.getLogger(EmailNotificationProvider.class);

    /**
     * Instance variables
     */
    private String subject;
    private String recipientAddress;

    /**
     * NotificationProvider.fromJSON creates providers through this parameterless constructor and
     * then fills subject and recipient with loadFields.
     */
    public EmailNotificationProvider() {
        super();
    }

    public EmailNotificationProvider(String subject, String recipientAddress) {
        super();
        this.subject = subject;
        this.recipientAddress = recipientAddress;
    }

    @Override
    @SuppressWarnings("unused")
    protected NotificationResponse sendNotification(Notification notification) throws Exception {
        logger.info("Sending email notification");
        // Stays empty when a configuration section is missing, so the body falls back to the plain
        // sentence without a link.
        String logInsightUrl = "";

        NotificationResponse response = new NotificationResponse();
        try {
            // Missing UI or load-balancer sections are only logged as a warning, and the email is
            // still sent.
            LogUiConfig uiConfig = (LogUiConfig) getConfiguration(LogUiConfig.class);
            LoadBalancerConfig lbConfig = getConfiguration(LoadBalancerConfig.class);
            logInsightUrl = NetUtils.getLogInsightUrl(uiConfig, lbConfig, true, true);
        } catch (MissingConfigurationException e) {
            logger.warn("Can't get URL of Log Insight", e);
        }
        // The URL is escaped because it goes into HTML twice, once in the href attribute and once
        // as the link text.
        String escapedServer = StringUtils.escapeHtml(logInsightUrl);
        StringBuilder body = new StringBuilder();
        body.append("This alert is about your ")
                .append("Log Insight")
                .append(" installation")
                .append(StringUtils.empty(logInsightUrl) ? "." : " on <a href='" + escapedServer + "'>" + escapedServer + "</a>").append("\n\n")
                .append(notification.getMessage());

        try {
            // The time measured covers building the Mailer and sending, and it goes into the
            // histogram only when sending returns normally.
            long timestamp = System.currentTimeMillis();
            Mailer mailer = new Mailer((SmtpConfig) getConfiguration(SmtpConfig.class));
            mailer.sendHtmlMail(recipientAddress, subject, body.toString(), true);
            AlertStats.smtpNotificationOpHistogram.update(System.currentTimeMillis() - timestamp);
            response.setSuccess(true);
            AlertStats.successfulSmtpNotificationsConter.inc();
        } catch (MessagingException | EmailException e) {
            response.setSuccess(false);
            AlertStats.failedSmtpNotificationsConter.inc();
            response.setErrorMessage(e.getMessage());
            logger.error("Failed to send notification:  message=" + notification.getMessage());
            throw e;
        }
        return response;
    }

    @Override
    protected ObjectNode saveFields() {
        ObjectNode n = JsonUtils.newObject();
        n.put(SUBJECT_KEY, subject);
        n.put(RECIPIENT_ADDRESS_KEY, recipientAddress);
        return n;
    }

    @Override
    protected void loadFields(ObjectNode json) {
        // Both fields are overwritten from the JSON, replacing any values set by the constructor.
        subject = JsonUtils.getString(json, SUBJECT_KEY);
        recipientAddress = JsonUtils.getString(json, RECIPIENT_ADDRESS_KEY);
    }

    public String getSubject() {
        return subject;
    }
    
    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getRecipientAddress() {
        return recipientAddress;
    }
}
