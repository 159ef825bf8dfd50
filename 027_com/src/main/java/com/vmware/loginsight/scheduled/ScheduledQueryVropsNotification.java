/*
 * Renders a scheduled-query alert as a JSON string with a subject and an array of detail sections
 * for an external receiver. getMessage calls constructSubject and constructDetails.
 * constructDetails gathers the header, body, footer, description and recommendation sections in
 * that order and leaves out any that come back null. Each section is an object with a name, a type
 * (TEXT or JSON) and a string value. For test notifications the header, body and footer are
 * omitted. Rate-based and new-event-type messages go out as plain text lines, while other alert
 * types send their grouped columns as a JSON table of records.
 */
package com.vmware.loginsight.scheduled;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.HitOperator;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class ScheduledQueryVropsNotification extends ScheduledQueryAlertNotification
{
    private static final Logger logger = CustomLogger.getLogger(ScheduledQueryVropsNotification.class);

    /**
     * These are the two top-level keys of the message: "subject" holds a plain string and
     * "details" holds the section array.
     */
    protected static final String JSON_SUBJECT_KEY = "subject";
    protected static final String JSON_DETAILS_KEY = "details";

    /**
     * Every section uses these three keys. A JSON-typed section still stores its value as
     * serialized text, not as a nested node.
     */
    protected static final String JSON_SECTION_NAME_KEY = "key";
    protected static final String JSON_SECTION_TYPE_KEY = "type";
    protected static final String JSON_SECTION_VALUE_KEY = "value";
    protected static final String JSON_SECTION_TYPE_JSON = "JSON";
    protected static final String JSON_SECTION_TYPE_TEXT = "TEXT";

    protected static final String JSON_DESCRIPTION_SECTION_NAME = "DESCRIPTION";

    protected static final String JSON_HEADER_SECTION_NAME = "HEADER";

    protected static final String JSON_BODY_SECTION_NAME = "BODY";
    protected static final String JSON_BODY_SECTION_COLUMNS_KEY = "columns";
    protected static final String JSON_BODY_SECTION_CONTENT_KEY = "content";

    protected static final String JSON_FOOTER_SECTION_NAME = "FOOTER";

    protected static final String JSON_RECOMMENDATION_SECTION_NAME = "RECOMMENDATION";
    protected static final String JSON_RECOMMENDATION_SECTION_CONTENT_KEY = "content";
    // A single recommendation is sent, under this name:
    protected static final String JSON_RECOMMENDATION_NAME_1_KEY = "name";

    /**
     * Creates an empty vRops notification object
     * @param provider
     */
    public ScheduledQueryVropsNotification(NotificationProvider provider)
    {
        super(provider);
    }

    /**
     * Creates a new vRops notification object
     * @param provider
     * @param alert
     * @param processResult
     * @param url
     * @param editUrl
     * @param alertsConfig
     */
    public ScheduledQueryVropsNotification(NotificationProvider provider, Alert alert,
            ScheduledQuerySearch.ProcessResult processResult,
            String url, String editUrl, AlertsConfig alertsConfig)
    {
        super(provider, alert, processResult, url, editUrl, alertsConfig);
    }

    @Override
    public String getMessage()
    {
        ObjectNode jsonResult = JsonUtils.newObject();

        jsonResult.put(JSON_SUBJECT_KEY, constructSubject());
        // set is used here because details is a node, while the subject is a plain string and goes
        // in with put.
        jsonResult.set(JSON_DETAILS_KEY, constructDetails());

        return jsonResult.toString();
    }

    /**
     * A test notification gets a sentence naming the alert in quotes. A normal one gets the
     * product name, a colon and the alert name.
     */
    protected String constructSubject()
    {
        StringBuilder sbResult = new StringBuilder();

        if (this.isTestNotification()) {
            sbResult.append("VMware Aria Operations for Logs" + ": This is a test notification for alert \"" + alertName
                    + "\".");
        } else {
            sbResult.append("VMware Aria Operations for Logs" + ": " + alertName);
        }

        return sbResult.toString();
    }

    /**
     * The array keeps the fixed order header, body, footer, description, recommendation. A test
     * notification can only contain the description and recommendation.
     */
    protected JsonNode constructDetails()
    {
        ArrayNode jsonResult = JsonUtils.newArray();

        JsonNode header = constructHeader();
        JsonNode body = constructBody();
        JsonNode footer = constructFooter();
        JsonNode description = constructDescription();
        JsonNode recommendation = constructRecommendation();

        if (header != null) {
            jsonResult.add(header);
        }

        if (body != null) {
            jsonResult.add(body);
        }

        if (footer != null) {
            jsonResult.add(footer);
        }

        if (description != null) {
            jsonResult.add(description);
        }

        if (recommendation != null) {
            jsonResult.add(recommendation);
        }

        return jsonResult;
    }

    @SuppressWarnings("checkstyle:linelength")
    protected JsonNode constructHeader()
    {
        if (this.isTestNotification()) {
            // test notifications carry no header
            return null;
        }

        StringBuilder sbResult = new StringBuilder();

        // The count is recomputed from messages rather than read from numHits, so grouped results
        // drop their two extra rows here too.
        int numHits = getNumHits(messages, alertType);
        String numHitsStr = constructNumHitsString(numHits, hasMoreResults);
        String messageStr = constructMessageString(numHits, alertType);

        sbResult.append(numHitsStr + " " + messageStr + " matching the criteria for the alert:");

        ObjectNode jsonResult = null;

        // A fixed phrase is always appended above, so this is never empty and every non-test
        // notification gets a header.
        if (sbResult.length() != 0) {
            jsonResult = JsonUtils.newObject();

            jsonResult.put(JSON_SECTION_NAME_KEY, JSON_HEADER_SECTION_NAME);
            jsonResult.put(JSON_SECTION_TYPE_KEY, JSON_SECTION_TYPE_TEXT);
            jsonResult.put(JSON_SECTION_VALUE_KEY, sbResult.toString());
        }

        return jsonResult;
    }

    protected JsonNode constructBody()
    {
        if (this.isTestNotification()) {
            // test notifications carry no body
            return null;
        }

        // These two alert types carry one preformatted string per message. Every other type goes
        // through the grouped column table.
        boolean messagesRateBased = alertType == AlertType.RATE_BASED || alertType == AlertType.NEW_EVENT_TYPE;
        ObjectNode jsonResult = null;

        if (messagesRateBased) {
            StringBuilder sbValue = new StringBuilder();

            // The messages are joined with newlines, and the trailing newline is then trimmed
            // away. An empty list leaves the builder empty, so no body section is made.
            messages.forEach(message -> {
                sbValue.append(message);
                sbValue.append("\n");
            });

            if (sbValue.length() != 0) {
                jsonResult = JsonUtils.newObject();

                jsonResult.put(JSON_SECTION_NAME_KEY, JSON_BODY_SECTION_NAME);
                jsonResult.put(JSON_SECTION_TYPE_KEY, JSON_SECTION_TYPE_TEXT);
                jsonResult.put(JSON_SECTION_VALUE_KEY, sbValue.toString().trim());
            }
        } else {
            ArrayNode jsonColumns = JsonUtils.newArray();
            ArrayNode jsonContent = JsonUtils.newArray();

            // The table has as many rows as the shortest column. For example, columns with 3 and 2
            // values give 2 records.
            int recordCount = Integer.MAX_VALUE;

            for (Pair<String, ArrayList<String>> column : groupMessages) {
                jsonColumns.add(column.first);
                recordCount = Math.min(column.second.size(), recordCount);
            }

            // With no columns the minimum stays at MAX_VALUE, no records are built and the body is
            // omitted.
            if (recordCount != Integer.MAX_VALUE) {
                for (int i = 0; i < recordCount; i++) {
                    ObjectNode record = JsonUtils.newObject();

                    for (Pair<String, ArrayList<String>> column : groupMessages) {
                        // Each record maps column name to that column's i-th value. If two columns
                        // share a name, the later one overwrites the earlier in the record.
                        record.put(column.first, column.second.get(i));
                    }

                    jsonContent.add(record);
                }
            }

            ObjectNode jsonValueNode = JsonUtils.newObject();

            jsonValueNode.set(JSON_BODY_SECTION_COLUMNS_KEY, jsonColumns);
            jsonValueNode.set(JSON_BODY_SECTION_CONTENT_KEY, jsonContent);

            // The body is sent only when at least one record exists. Its value is the serialized
            // object holding both the column list and the records.
            if (jsonContent.size() != 0) {
                jsonResult = JsonUtils.newObject();

                jsonResult.put(JSON_SECTION_NAME_KEY, JSON_BODY_SECTION_NAME);
                jsonResult.put(JSON_SECTION_TYPE_KEY, JSON_SECTION_TYPE_JSON);
                jsonResult.put(JSON_SECTION_VALUE_KEY, jsonValueNode.toString());
            }
        }

        return jsonResult;
    }

    protected JsonNode constructFooter()
    {
        if (this.isTestNotification()) {
            // test notifications carry no footer
            return null;
        }

        StringBuilder sbResult = new StringBuilder();

        // The overflow note is placed before the period text and the links.
        if (hasMoreResults) {
            sbResult.append("... and more. We only show the first ")
            .append(10)
            .append(" results here.\n");
            sbResult.append("\n");
        }

        // skip period message for rate-based "greater than" alerts
        if (alertType != AlertType.RATE_BASED || hitOperator != HitOperator.GREATER_THAN) {
            // toMinutes truncates, so 90,000 ms gives 1 minute and anything under 60,000 ms gives
            // 0. Both use the singular unit.
            long minutes = TimeUnit.MILLISECONDS.toMinutes(searchPeriod);
            String minuteStr = (minutes > 1) ? I18nUtil.getMessage(
                    "com.vmware.loginsight.scheduled.ScheduledQueryVropsNotification.minutes")
                    : I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryVropsNotification.minute");
            String formatMinute = I18nUtil.getMessage(
                    "com.vmware"
                    + ".loginsight.scheduled.ScheduledQueryVropsNotification.formatMinute",
                    minutes, minuteStr);
            sbResult.append(formatMinute);
        }

        String shortUrl = url;

        // Shortening works as in the e-mail notification: the scheme and authority are kept, the
        // rest is stored for 31 days, and the full URL is kept on any exception.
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
                logger.warn("Error getting short URL for alert message. URL=" + path, e);
            }
        }
        // Unlike the e-mail body, the links are inserted without HTML escaping because this
        // section is plain text.
        String formatSearchResult = I18nUtil.getMessage(
                "com.vmware.loginsight.scheduled.ScheduledQueryVropsNotification.formatSearchResult",
                "VMware Aria Operations for Logs", shortUrl);
        sbResult.append(formatSearchResult);

        if (StringUtils.notEmpty(editUrl)) {
            String formatAlertPage = I18nUtil.getMessage(
                    "com.vmware.loginsight.scheduled.ScheduledQueryVropsNotification.formatAlertPage",
                    editUrl);
            sbResult.append(formatAlertPage);
        }

        ObjectNode jsonResult = null;

        // The footer section is only added when something was appended.
        if (sbResult.length() != 0) {
            jsonResult = JsonUtils.newObject();

            jsonResult.put(JSON_SECTION_NAME_KEY, JSON_FOOTER_SECTION_NAME);
            jsonResult.put(JSON_SECTION_TYPE_KEY, JSON_SECTION_TYPE_TEXT);
            jsonResult.put(JSON_SECTION_VALUE_KEY, sbResult.toString());
        }

        return jsonResult;
    }

    /**
     * The alert's info becomes the description section. Null or empty info means the section is
     * left out.
     */
    protected JsonNode constructDescription()
    {
        StringBuilder sbResult = new StringBuilder();

        if (StringUtils.notEmpty(info)) {
            sbResult.append(info);
        }

        ObjectNode jsonResult = null;

        if (sbResult.length() != 0) {
            jsonResult = JsonUtils.newObject();

            jsonResult.put(JSON_SECTION_NAME_KEY, JSON_DESCRIPTION_SECTION_NAME);
            jsonResult.put(JSON_SECTION_TYPE_KEY, JSON_SECTION_TYPE_TEXT);
            jsonResult.put(JSON_SECTION_VALUE_KEY, sbResult.toString());
        }

        return jsonResult;
    }

    protected JsonNode constructRecommendation()
    {
        // The recommendation is wrapped as a one-element array of objects under "content", holding
        // the single name entry.
        ObjectNode jsonRecommendation = JsonUtils.newObject();
        jsonRecommendation.put(JSON_RECOMMENDATION_NAME_1_KEY, recommendation);

        ArrayNode jsonRecommendations = JsonUtils.newArray();
        jsonRecommendations.add(jsonRecommendation);

        ObjectNode jsonValueNode = JsonUtils.newObject();
        jsonValueNode.set(JSON_RECOMMENDATION_SECTION_CONTENT_KEY, jsonRecommendations);

        ObjectNode jsonResult = null;

        // The array always holds exactly one entry, so in practice this section is sent only when
        // the recommendation text is non-empty.
        if (jsonRecommendations.size() != 0 && StringUtils.notEmpty(recommendation)) {
            jsonResult = JsonUtils.newObject();

            jsonResult.put(JSON_SECTION_NAME_KEY, JSON_RECOMMENDATION_SECTION_NAME);
            jsonResult.put(JSON_SECTION_TYPE_KEY, JSON_SECTION_TYPE_JSON);
            jsonResult.put(JSON_SECTION_VALUE_KEY, jsonValueNode.toString());
        }

        return jsonResult;
    }
}
