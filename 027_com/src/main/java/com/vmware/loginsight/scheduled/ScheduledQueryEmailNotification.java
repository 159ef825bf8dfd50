/*
 * Renders a scheduled-query alert as an e-mail body and subject from the state set up by the base
 * class. getMessage puts together a greeting, a hit count line, the messages, any overflow note,
 * the alert's notes and recommendation, an optional snooze line, and links to the results and the
 * alert page. The results link can first be replaced by a short link stored through the shared
 * DAO. getSubjectString either prefixes the alert name with a count line or uses the name alone,
 * depending on configuration.
 */
package com.vmware.loginsight.scheduled;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.URI;

import org.apache.logging.log4j.Logger;

public class ScheduledQueryEmailNotification extends ScheduledQueryAlertNotification
{
    private static final Logger logger = CustomLogger.getLogger(ScheduledQueryEmailNotification.class);

    /**
     * Each message is fitted to 4096 characters, and the whole subject to 80.
     */
    public final static int MAX_MESSAGE_LENGTH = 4096;
    public final static int MAX_SUBJECT_LENGTH = 80;

    public ScheduledQueryEmailNotification(NotificationProvider provider)
    {
        super(provider);
    }

    public ScheduledQueryEmailNotification(NotificationProvider provider, Alert alert,
            ScheduledQuerySearch.ProcessResult processResult,
            String url, String editUrl, AlertsConfig alertsConfig)
    {
        super(provider, alert, processResult, url, editUrl, alertsConfig);
    }

    @Override
    public String getMessage()
    {
        // Test notifications skip everything below and return only the generic test text with the
        // alert name, notes and recommendation.
        if (this.isTestNotification()) {
            return getTestNotificationInfo("alert", alertName, info, recommendation);
        }

        StringBuilder sb = new StringBuilder();

        sb.append("Hi,\n");
        sb.append("\n");
        // The configured name, when non-empty, replaces the alert name in the body only. The
        // subject still uses alertName.
        String emailAlertName = alertName;
        if (alertConfigName != null && !alertConfigName.isEmpty()) {
            emailAlertName = alertConfigName;
        }
        // With 3 hits and more pending this reads "found the following 3+ " plus the event label,
        // ending in ":". With 0 hits "the following " is left out and the line ends in ".".
        sb.append("VMware Aria Operations for Logs").append(" found ").append(numHits > 0 ? "the following " : "")
        .append(constructNumHitsString(numHits, hasMoreResults)).append(" ")
        .append(constructMessageString(numHits, alertType)).append(" matching the criteria for alert \"")
        .append(StringUtils.escapeHtml(emailAlertName)).append("\"").append(numHits > 0 ? ":" : ".").append("\n");
        sb.append("\n");

        for (String msg : messages) {
            // Messages of rate-based and new-event-type alerts are HTML-escaped and wrapped in a
            // pre block that keeps their layout. Other types are only fitted to length and
            // appended as they are.
            if (alertType == AlertType.RATE_BASED || alertType == AlertType.NEW_EVENT_TYPE) {
                // pre-formatted for monospace font
                sb.append("<pre style='white-space: pre-wrap;'>");
                sb.append(StringUtils.escapeHtml(StringUtils.fitLength(msg, MAX_MESSAGE_LENGTH, true)));
                sb.append("</pre>");
                sb.append("\n");
            } else {
                sb.append(StringUtils.fitLength(msg, MAX_MESSAGE_LENGTH, true));
            }
        }
        sb.append("\n");
        // Grouped results get an extra blank line after the message block.
        if ((alertType == AlertType.RATE_BASED_WITH_GROUPS)) {
            sb.append("\n");
        }

        if (hasMoreResults) {
            sb.append("... and more. We only show the first ").append(10)
            .append(" results in this e-mail.\n");
            sb.append("\n");
        }

        if (StringUtils.notEmpty(info)) {
            sb.append("Additional notes for this alert:\n");
            sb.append(info);
            sb.append("\n\n");
        }

        if (StringUtils.notEmpty(recommendation)) {
            sb.append("Recommendation for this alert:\n");
            sb.append(recommendation);
            sb.append("\n\n");
        }

        // searchPeriod is in milliseconds: 300,000 gives 5 minutes, and 90,000 truncates to 1.
        // Only counts above 1 use the plural unit.
        if (!alertsConfig.getDisableAlertsSnoozing()) {
            int minutes = (int) (searchPeriod / 60000);
            String minuteStr = (minutes > 1) ?
                    I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.minutes") :
                    I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.minute");
                    String formatMinute = I18nUtil
                            .getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.formatMinute", minutes,
                                    minuteStr);
                    sb.append(formatMinute);
        }

        String shortUrl = url;

        if (alertsConfig.getUseShortUrls() && StringUtils.notEmpty(url)) {
            String path = "";

            try {
                URI uri = new URI(url);

                String uriServer = uri.getScheme() + "://" + uri.getAuthority();

                // e.g. get '/#/results?search...' from 'https://server/#/results?search...'
                path = url.substring(uriServer.length());

                String shortPath = shortUrlDAO.shortenUrl(path, SHORT_URL_TTL_SECS);

                shortUrl = uriServer + SHORT_URL_PATH_PREFIX + shortPath;
            } catch (Exception e) {
                logger.warn("Error getting short URL for alert email. URL=" + path, e);
            }
        }

        // Both links are HTML-escaped before they go into the localized text.
        String formatSearchResult = I18nUtil
                .getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.formatSearchResult",
                        StringUtils.escapeHtml(shortUrl));
        sb.append(formatSearchResult);

        if (StringUtils.notEmpty(editUrl)) {
            String formatAlertPage = I18nUtil
                    .getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.formatAlertPage",
                            StringUtils.escapeHtml(editUrl));
            sb.append(formatAlertPage);
        }

        return sb.toString();
    }

    @SuppressWarnings("checkstyle:linelength")
    public String getSubjectString()
    {
        // The old style recounts hits from messages and prefixes a localized count line to the
        // name. Otherwise the subject is just the alert name fitted to 80 characters.
        if (alertsConfig.getUseOldEmailSubject()) {
            String formatSubjectLead = null;
            if (this.isTestNotification()) {
                formatSubjectLead = I18nUtil
                        .getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.formatSubjectLeadTest",
                                "VMware Aria Operations for Logs");
            } else {
                int numHits = getNumHits(messages, alertType);
                String numHitsStr = constructNumHitsString(numHits, hasMoreResults);
                String messageStr = constructMessageString(numHits, alertType);
                formatSubjectLead = I18nUtil
                        .getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.formatSubjectLead",
                                "VMware Aria Operations for Logs", numHitsStr, messageStr);
            }
            // The trailing space separates the lead from the name and counts toward the limit.
            formatSubjectLead += " ";

            // The alert name gets whatever the lead leaves of the 80 characters. For example, a
            // 30-character lead plus its space leaves 49.
            int maxAlertLength = MAX_SUBJECT_LENGTH - formatSubjectLead.length();
            return formatSubjectLead + StringUtils.fitLength(alertName, maxAlertLength, true);
        } else {
            return StringUtils.fitLength(alertName, MAX_SUBJECT_LENGTH, true);
        }
    }
}
