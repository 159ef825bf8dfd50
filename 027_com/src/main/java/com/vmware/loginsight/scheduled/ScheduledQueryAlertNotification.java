/*
 * Builds the shared state for a scheduled-query alert notification from an alert definition and
 * the result of its search, and lets that state be stored in a notification as JSON and read back.
 * The full constructor copies the alert's settings and, when a search result is given, its message
 * lists, overflow flag and hit count. saveFields and loadFields write and read one fixed set of
 * keys. The static helpers turn a message list into a hit count and a count into display text, and
 * the subclasses use them when rendering.
 */
package com.vmware.loginsight.scheduled;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.alerts.AlertMessage;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.HitOperator;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.database.dao.ShortUrlDAO;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public abstract class ScheduledQueryAlertNotification extends Notification
{
    private static final Logger logger = CustomLogger.getLogger(ScheduledQueryAlertNotification.class);

    /**
     * One static DAO is shared by every instance of every subclass, and they use it to shorten
     * result links.
     */
    protected static final ShortUrlDAO shortUrlDAO = new ShortUrlDAO();
    /**
     * Short links live 31 days: 31 × 86,400 = 2,678,400 seconds.
     */
    protected static final int SHORT_URL_TTL_SECS = (int) TimeUnit.DAYS.toSeconds(31);
    protected static final String SHORT_URL_PATH_PREFIX = "/s/";

    /**
     * saveFields and loadFields both use these keys, so renaming one stops stored notifications
     * from loading.
     */
    public static final String ALERT_TYPE_KEY = "AlertType";
    public static final String ALERT_NAME_KEY = "AlertName";
    public static final String SEARCH_PERIOD_KEY = "SearchPeriod";
    public static final String HIT_OPERATOR_KEY = "HitOperator";
    public static final String MESSAGES_KEY = "messages";
    public static final String HAS_MORE_RESULTS_KEY = "HasMoreResults";
    public static final String URL_KEY = "Url";
    public static final String EDIT_URL_KEY = "EditUrl";
    public static final String INFO_KEY = "Info";
    public static final String RECOMMENDATION_KEY = "Recommendation";
    public static final String NUM_HITS_KEY = "NumHits";

    protected AlertType alertType;
    protected String alertName;
    protected String alertConfigName;
    protected long searchPeriod;
    protected HitOperator hitOperator;
    /**
     * The lists and URLs start empty, so a subclass can iterate and test them when only the
     * provider constructor ran or no search result was given.
     */
    protected List<String> messages = new ArrayList<>();
    protected List<Pair<String, ArrayList<String>>> groupMessages = new ArrayList<>();
    protected boolean hasMoreResults;
    protected String url = "";
    protected String editUrl = "";
    protected String info;
    protected String recommendation;
    protected int numHits;
    protected List<AlertMessage> alertMessages = new ArrayList<AlertMessage>();

    protected AlertsConfig alertsConfig;

    public ScheduledQueryAlertNotification(NotificationProvider provider)
    {
        super(provider);
    }

    /**
     * When processResult is null, messages and groupMessages stay empty, hasMoreResults is false
     * and numHits is 0. Otherwise the result's lists are assigned directly, not copied.
     */
    public ScheduledQueryAlertNotification(NotificationProvider provider, Alert alert,
            ScheduledQuerySearch.ProcessResult processResult,
            String url, String editUrl, AlertsConfig alertsConfig)
    {
        super(provider);
        this.alertType = alert.getAlertType();
        this.alertName = alert.getName();
        this.alertConfigName = alert.getConfigName();
        this.searchPeriod = alert.getSearchPeriod();
        this.hitOperator = alert.getHitOperator();
        if (null != processResult) {
            this.messages = processResult.messageSummaries;
            this.groupMessages = processResult.groupMessageSummary;
            this.hasMoreResults = processResult.displayResultsOverflow;
            this.alertMessages = processResult.messageData;
            // This must run after messages and alertType are set, because the count depends on
            // both.
            this.numHits = getNumHits(this.messages, this.alertType);
        }
        this.url = url;
        this.editUrl = editUrl;
        this.info = alert.getInfo();
        this.recommendation = alert.getRecommendation();
        this.alertsConfig = alertsConfig;
    }

    @Override
    protected ObjectNode saveFields()
    {
        // alertConfigName, groupMessages, alertMessages and alertsConfig are not written here, so
        // loadFields cannot restore them.
        ObjectNode node = JsonUtils.newObject();
        node.put(ALERT_NAME_KEY, alertName);
        node.put(ALERT_TYPE_KEY, alertType.name());
        node.put(SEARCH_PERIOD_KEY, searchPeriod);
        node.put(HIT_OPERATOR_KEY, hitOperator.name());
        ArrayNode arr = JsonUtils.newArray();
        for (String message : messages) {
            arr.add(message);
        }
        node.put(MESSAGES_KEY, arr);
        node.put(HAS_MORE_RESULTS_KEY, hasMoreResults);
        node.put(URL_KEY, url);
        node.put(EDIT_URL_KEY, editUrl);
        node.put(INFO_KEY, info);
        node.put(RECOMMENDATION_KEY, recommendation);
        node.put(NUM_HITS_KEY, numHits);

        return node;
    }

    @Override
    protected void loadFields(ObjectNode json)
    {
        // Enum valueOf throws on a name that is not a constant, so stored type and operator names
        // must match the current enums exactly.
        this.alertType = AlertType.valueOf(JsonUtils.getString(json, ALERT_TYPE_KEY));
        this.alertName = JsonUtils.getString(json, ALERT_NAME_KEY);
        this.searchPeriod = JsonUtils.getLong(json, SEARCH_PERIOD_KEY);
        this.hitOperator = HitOperator.valueOf(JsonUtils.getString(json, HIT_OPERATOR_KEY));

        ArrayNode messageData = JsonUtils.getArray(json, MESSAGES_KEY);
        // This anonymous ArrayList subclass fills itself in an instance initializer. It adds each
        // array element's textValue, which Jackson returns as null for non-text nodes.
        this.messages = new ArrayList<String>() {
            {
                for (JsonNode msgNode : messageData) {
                    add(msgNode.textValue());
                }
            }
        };

        this.hasMoreResults = JsonUtils.getBool(json, HAS_MORE_RESULTS_KEY);
        this.url = JsonUtils.getString(json, URL_KEY);
        this.editUrl = JsonUtils.getString(json, EDIT_URL_KEY);
        this.info = JsonUtils.getString(json, INFO_KEY);
        this.recommendation = JsonUtils.getString(json, RECOMMENDATION_KEY);
        this.numHits = JsonUtils.getInt(json, NUM_HITS_KEY);
    }

    /**
     * A null list counts as 0 hits. Grouped rate-based results hold two rows that are not hits, so
     * 5 message rows give 3. Other types count every row.
     */
    protected static int getNumHits(List<String> messages, AlertType alertType)
    {
        if (null == messages) {
            return 0;
        }
        int numHits = messages.size();
        if (alertType == AlertType.RATE_BASED_WITH_GROUPS) {
            // grouped results: subtract two rows
            numHits -= 1;
            numHits -= 1;
        }
        return numHits;
    }

    /**
     * For example, 7 hits with more results pending gives "7+", and 0 with none pending gives "0".
     */
    protected static String constructNumHitsString(int numHits, boolean hasMoreResults)
    {
        return Integer.toString(numHits) + (hasMoreResults ? "+" : "");
    }

    /**
     * The singular or plural event label is chosen first. Grouped rate-based alerts then replace
     * it with the group label, so a count of 1 reads as one group.
     */
    protected static String constructMessageString(int numHits, AlertType alertType)
    {
        String messageStr = (numHits == 1) ?
                I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.event") :
                I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.events");
        if (alertType == AlertType.RATE_BASED_WITH_GROUPS) {
            messageStr = (numHits == 1) ?
                    I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.group") :
                    I18nUtil.getMessage("com.vmware.loginsight.scheduled.ScheduledQueryEmailNotification.groups");
        }
        return messageStr;
    }
}
