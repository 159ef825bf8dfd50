/*
 * Runs an alert's saved query against the local log search master and turns the results into a
 * ProcessResult that drives alert triggering, email summaries and per-message data. alertSearch
 * picks a path by alert type. New-event-type alerts compare each event_type against an AlertState
 * of last-seen timestamps, which is seeded once by a historical group-by search. Rate-based alerts
 * compare the total hit count to the threshold, and grouped alerts test each group's first select
 * value and may rerun as a message search to attach raw events. Every search goes through
 * doSearch, which applies the owner's data-set constraints and client info, issues the RPC and
 * pages until no results remain. The Alert passed in is mutated (state, last hit timestamp, field
 * values), so callers see those side effects.
 */
package com.vmware.loginsight.scheduled;

import com.vmware.loginsight.alerts.AlertMessage;
import com.vmware.loginsight.alerts.AlertState;
import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.analytics.ErrorCodeUtils;
import com.vmware.loginsight.analytics.FieldConstraint;
import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterMoreResultsRequest;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.contentpack.HitOperator;
import com.vmware.loginsight.commons.contentpack.VropsPropertyMap;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogSearchMasterClientPools;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.ExtractedFieldDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.web.piql.PiqlFunction;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;
import com.vmware.loginsight.web.search.GroupByField;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.search.NumericGroupByType;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Holds only constants, a logger and three config objects; every search builds its own helper,
 * request and ProcessResult, so the only state carried between calls is what is written back onto
 * the Alert.
 */
public class ScheduledQuerySearch {
    /**
     * Caps the plain-text and column summaries at 10 entries and is the overflow threshold; the
     * grouped alert query passes MAX_DISPLAY_RESULTS + HEADER_SIZE = 11 to toGroupByQuery.
     */
    public static final int MAX_DISPLAY_RESULTS = 10;

    /**
     * The HTML header row takes one slot in messageSummaries, so buildSummaryHtml stops once the
     * list reaches 11 entries, which is the header plus 10 data rows.
     */
    public static final int HEADER_SIZE = 1;
    public static final int FOOTER_SIZE = 1;

    /**
     * These fragments are concatenated by buildSummaryHtml into a header row, one row per matching
     * group and a closing tag, each stored as its own messageSummaries entry so the list can be
     * counted against the overflow limit.
     */
    private static String SUMMARY_TABLE_HTML =
        "<table style=\"text-align:left;border:none;border-collapse:collapse;\">";

    private static String SUMMARY_HEADER_CELL_START =
        "<th style=\"padding:1px 10px 1px 5px;border:1px solid #ddd;background:#eee;font-weight:bold\">";
    private static String SUMMARY_HEADER_CELL_END = "</th>";

    private static String SUMMARY_CELL_START = "<td style=\"border:1px solid #eee;padding:1px 10px 1px 5px\">";
    private static String SUMMARY_CELL_END = "</td>";

    private static String SUMMARY_ROW_START = "<tr>";
    private static String SUMMARY_ROW_END = "</tr>";

    private static String SUMMARY_TABLE_END = "</table>";

    /**
     * 120000 ms; passed with the wait timeout to ThriftUtils.deriveClientTimeoutMillis to pick the
     * socket timeout of the client stub obtained in doSearch.
     */
    private final int RPC_TIMEOUT_FALLBACK_MILLIS = (int) TimeUnit.MINUTES.toMillis(2);
    /**
     * 60000 ms; sent as the wait argument on the first search call and on every getMoreResults
     * call.
     */
    private final long WAIT_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);

    /**
     * Stamped on every MasterSearchRequest built here, both message and group-by queries.
     */
    private final String STRATA_VERSION = Version.getDefaultInstance().version();
    private final Logger logger = CustomLogger.getLogger(ScheduledQuerySearch.class);

    // configuration
    private AuthenticationConfig authConfig;
    private ApiServerConfig apiServerConfig;
    /**
     * May be null; every read in this class falls back to defaults instead (100 results per alert,
     * a seven-day event-type lookback).
     */
    private AlertsConfig alertsConfig;

    public ScheduledQuerySearch(AuthenticationConfig authConfig, ApiServerConfig apiServerConfig, AlertsConfig alertsConfig) {
        this.authConfig = authConfig;
        this.apiServerConfig = apiServerConfig;
        this.alertsConfig = alertsConfig;
    }

    /**
     * Mutable result holder shared by every search path; fields are public and filled step by
     * step, and lastHitTimestamp uses -1 to mean no hit was recorded.
     */
    public static class ProcessResult {
        public List<String> messageSummaries;       // text summary for email, etc.
        /**
         * One pair per summary column (group-by fields first, then select fields), each pair
         * holding that column's cell values for the matching groups; filled only by buildSummary.
         */
        public List<Pair<String, ArrayList<String>>> groupMessageSummary;
        public List<AlertMessage> messageData;
        public Map<String, String> extractedFieldMap;   // internal name -> display name
        /**
         * Set when more matches exist than the summaries can show; group paths set it on reaching
         * 10 rows, message paths when totalHits exceeds 10.
         */
        public boolean displayResultsOverflow;
        public boolean triggerAlert;
        /**
         * alertSearch copies this onto the alert only when it is above -1, so a search with no hit
         * leaves the alert's previous value untouched.
         */
        public long lastHitTimestamp;
        public long queryRunTime;
        /**
         * Holds only the last page returned by the search master after paging; null until doSearch
         * fills it.
         */
        public SearchResults searchResults;

        public ProcessResult() {
            messageSummaries = new ArrayList<>();
            groupMessageSummary = new ArrayList<>();
            messageData = new ArrayList<>();
            extractedFieldMap = new HashMap<>();
            displayResultsOverflow = false;
            triggerAlert = false;
            lastHitTimestamp = -1;
            queryRunTime = 0;
            searchResults = null;
        }

        /**
         * Shallow copy: the lists, the map and searchResults are shared with the source, so adding
         * to one result's messageData also changes the other's.
         */
        public ProcessResult(ProcessResult processResult) {
            this.messageSummaries = processResult.messageSummaries;
            this.groupMessageSummary = processResult.groupMessageSummary;
            this.messageData = processResult.messageData;
            this.extractedFieldMap = processResult.extractedFieldMap;  // internal name -> display name
            this.displayResultsOverflow = processResult.displayResultsOverflow;
            this.triggerAlert = processResult.triggerAlert;
            this.lastHitTimestamp = processResult.lastHitTimestamp;
            this.queryRunTime = processResult.queryRunTime;
            this.searchResults = processResult.searchResults;

        }

        /**
         * Collects the distinct non-null values of one field across all stored messages; a HashSet
         * collapses duplicates and keeps no order, and an empty messageData gives an empty set.
         */
        public Set<Object> getFieldValues(String fieldName) {
            Set<Object> fieldValues = new HashSet<>();

            for (AlertMessage data : messageData) {
                Object fieldValue = data.getField(fieldName);
                if (fieldName.equals("source") && fieldValue == null) {
                    // fall back to the source path when no "source" field value is present
                    fieldValue = data.getField("__li_source_path");
                }
                if (fieldValue != null) {
                    fieldValues.add(fieldValue);
                }
            }

            return fieldValues;
        }
    }

    /**
     * Same as the five-argument form with testMode false, so a new-event-type alert is seeded over
     * the full lookback.
     */
    public ProcessResult alertSearch(Alert alert, long startTimeMillis, long endTimeMillis, boolean logAlerts) throws Exception {
        return alertSearch(alert, startTimeMillis, endTimeMillis, logAlerts, false);
    }

    public ProcessResult alertSearch(Alert alert, long startTimeMillis, long endTimeMillis, boolean logAlerts, boolean testMode) throws Exception {
        ProcessResult result = new ProcessResult();
        // Each branch replaces the empty result created above; an unknown type only logs, so the
        // empty result still flows through the field-value step below.
        if (alert.getAlertType() == AlertType.NEW_EVENT_TYPE) {
            logger.trace("running event type query for alert");
            result = searchEventTypeQuery(alert, startTimeMillis, endTimeMillis, testMode);
            // Only the event-type and rate-based paths copy the hit time here; the grouped path
            // sets the alert's last hit inside searchGroupByQuery using the wall clock.
            if (result.lastHitTimestamp > -1l) {
                alert.setLastHitTimestamp(result.lastHitTimestamp);
            }
        } else if (alert.getAlertType() == AlertType.RATE_BASED) {
            logger.trace("running query for alert");
            // Asks for enough messages to cover both the threshold and the summary: hit count 3
            // gives max(3, 10) = 10, hit count 50 gives 50; with logAlerts on and a per-alert
            // maximum of 100, either becomes 100.
            int maxResultsNeeded = Math.max((int) alert.getHitCount(), MAX_DISPLAY_RESULTS);
            int maxLogAlerts = 100;
            if (null != alertsConfig) {
                maxLogAlerts = alertsConfig.getMaxResultsPerAlert();
            }
            if (logAlerts && maxResultsNeeded < maxLogAlerts) {
                maxResultsNeeded = maxLogAlerts;
            }
            result = searchMessageQuery(alert, startTimeMillis, endTimeMillis, maxResultsNeeded);
            if (result.lastHitTimestamp > -1l) {
                alert.setLastHitTimestamp(result.lastHitTimestamp);
            }
        } else if (alert.getAlertType() == AlertType.RATE_BASED_WITH_GROUPS) {
            logger.trace("running group by query for alert");
            result = searchGroupByQuery(alert, startTimeMillis, endTimeMillis);
            // Expansion reruns the alert as a message query so raw events are added to the group
            // result's messageData; it is done only when the group query triggered.
            if (alertNeedsGroupExpansion(alert, result)) {
                logger.trace("expanding group by query for alert");
                result = searchGroupExpansion(alert, result, startTimeMillis, endTimeMillis);
            }
        } else {
            logger.error(String.format("unknown alert type %s", alert.getAlertType()));  // should never happen
        }

        // get any user specified field values to use later
        if (alert.getAlertTitleField() != null && !StringUtils.empty(alert.getAlertTitleField().fieldName)) {
            // For grouped alerts without expansion, messageData holds one synthetic message per
            // matching group keyed by group-by and select names, so title and description values
            // come from those rows.
            alert.setAlertTitleFieldValues(result.getFieldValues(alert.getAlertTitleField().fieldName));
        }
        if (alert.getAlertDescriptionField() != null && !StringUtils.empty(alert.getAlertDescriptionField().fieldName)) {
            alert.setAlertDescriptionFieldValues(result.getFieldValues(alert.getAlertDescriptionField().fieldName));
        }
        // replace the user fields values in the body of the email and such
        alert.checkForFieldReplacement();
        return result;
    }

    /**
     * Two phases: on the first run for an alert, a group-by search over past data seeds the
     * last-seen timestamp per event_type; then on every run the current window is scanned newest
     * first and an event counts as new when its type is unseen or was last seen more than one
     * search period earlier.
     */
    protected ProcessResult searchEventTypeQuery(Alert alert, long startTimeMillis, long endTimeMillis, boolean testMode) throws Exception {
        User owner = alert.getOwner();

        //See if we have initialized an alert yet
        if (null == alert.getAlertState()) {
            logger.info("Populating alert state for alert '" + alert.getName() + "'");
            alert.setState(new AlertState());
            //For a newly created New Event Alert, we need to populate the AlertState.putLastSeenTimestampByEventId
            //with the event types we have seen in the past.  Use the lookback period specified (or 7 days default)
            long lookback = TimeUnit.DAYS.toMillis(7L);
            if (null != alertsConfig) {
                lookback = TimeUnit.MINUTES.toMillis(alertsConfig.getNewEventTypeCompareMinutes());
            }
            // With a 5-minute period and a window from T to T+5min, the seeding range runs from T
            // minus 5 minutes minus the lookback up to T, because the end below is shifted back
            // one period; events in the current window are then not pre-seeded.
            long startTime = startTimeMillis - (alert.getSearchPeriod() + lookback);

            //The upper end of the time range is shifted to one search period ago.
            long endTime = endTimeMillis - alert.getSearchPeriod();

            //In test mode, look 1 hour in the past instead of the lookback period
            if (testMode) {
                // Test mode keeps the shifted end time but shortens the start to one hour plus one
                // search period before startTimeMillis.
                startTime = startTimeMillis - (alert.getSearchPeriod() + TimeUnit.HOURS.toMillis(1L));
            }

            LogSearchParamsHelper helper = getAlertGroupByHelper(alert, startTime, endTime);

            GroupByField eventTypefield = new GroupByField();
            eventTypefield.setInternalName("event_type");
            GroupByField timestamp = new GroupByField();
            timestamp.setInternalName("timestamp");
            // This replaces whatever group-by fields the chart query had, so each returned row is
            // [event_type, timestamp]; the loop below reads index 0 and index 1 in that order.
            helper.setGroupByFields(Arrays.asList(eventTypefield, timestamp));
            // Order groups descending for GREATER_THAN alerts, ascending otherwise
            OrderDirection eventIdHistoryOrder = alert.getHitOperator() == HitOperator.GREATER_THAN
                    ? OrderDirection.DESC
                    : OrderDirection.ASC;
            // Every group of the lookback is needed to seed the state, so the group count is not capped.
            String query = helper.toGroupByQuery(owner, eventIdHistoryOrder, Integer.MAX_VALUE).piql;
            logger.trace(String.format("group search issued %s", query));

            MasterSearchRequest req = new MasterSearchRequest().setVersion(STRATA_VERSION);
            req.setQuery(query);
            // Only groupResults is read from this search, so the message page is kept at a single
            // result.
            req.setResultsFrom(1);
            req.setResultsTo(1);

            long beforeQuery = System.currentTimeMillis();
            ProcessResult result = doSearch(alert, req);
            logger.info("Populating alert state for alert '" + alert.getName() + "' took "
                    +  (System.currentTimeMillis() - beforeQuery) + " ms");
            AlertStats.alertStateFetchingHistoricalEventIdsOpHistogram.update(System.currentTimeMillis() - beforeQuery);

            // Initialize the alert state with the latest timestamp seen for each event_type in the lookback range
            if (null != result.searchResults && null != result.searchResults.groupResults) {
                result.searchResults.groupResults.groupByValues.forEach(types -> {
                    String eventId = types.get(0);
                    // The timestamp group value is parsed as a long; a non-numeric value throws
                    // NumberFormatException out of forEach and aborts the whole alert search.
                    long eventTimestamp = Long.valueOf(types.get(1));
                    if (null == alert.getAlertState().getLastSeenTimestampByEventId().get(eventId)) {
                        alert.getAlertState().getLastSeenTimestampByEventId().put(eventId, eventTimestamp);
                    } else if (eventTimestamp > alert.getAlertState().getLastSeenTimestampByEventId().get(eventId)) {
                        alert.getAlertState().getLastSeenTimestampByEventId().put(eventId, eventTimestamp);
                    }
                });
            }
        }

        // Now go get events from the actual query specified in this alert...
        LogSearchParamsHelper helper = getLogSearchParamsHelper(alert, owner);
        // The second phase uses the caller's real window, not the shifted seeding range.
        helper.setStartTimeMillis(startTimeMillis);
        helper.setEndTimeMillis(endTimeMillis);
        // sort newest first so the most recent event_type values are processed first
        helper.setEventSortOrder(OrderDirection.DESC);
        int maxLogAlert = 100;
        if (null != alertsConfig) {
            maxLogAlert = alertsConfig.getMaxResultsPerAlert();
        }
        MasterSearchRequest req = buildSearchRequest(alert, maxLogAlert, helper);
        ProcessResult result = doSearch(alert, req);
        // totalHits counts every match in the window, while msgIds holds at most maxLogAlert
        // messages, so only that many are checked for new event types.
        long totalHits = result.searchResults.getMessageResults().getTotalHits();
        result.queryRunTime = result.searchResults.getTimeTakenMillis();

        //Extract the event_type value from each log event
        List<MessageIdTimestamp> newEventsMsgIds = new ArrayList<>();
        // This is the alert's live state map, so the puts below change the stored state directly
        // and carry into the next run.
        Map<String, Long> previouslySeenEventIds = alert.getAlertState().getLastSeenTimestampByEventId();
        // Messages without an event_type field are dropped here and never update the state.
        result.searchResults.messageResults.msgIds.stream()
                .map(message -> new Pair<>(message, message.msgContent.fields.get("event_type")))
                .filter(messageToEventType -> messageToEventType.second != null)
                .forEach(messageToEventType -> {
                    String eventType = messageToEventType.second.getValue();
                    long eventTimestamp = messageToEventType.first.msgContent.timestamp;

                    //If we have never seen before, it is new
                    if (!previouslySeenEventIds.keySet().contains(eventType)) {
                        newEventsMsgIds.add(messageToEventType.first);
                    } else {

                        //Otherwise, if it has been more than the alert search period since it was last
                        //seen, it is a new event as well
                        long timeSinceLastSeen = eventTimestamp - previouslySeenEventIds.get(eventType);
                        // With a 300000 ms period, a type last seen at 1000000 and seen again at
                        // 1400000 differs by 400000 and counts as new; at 1200000 it does not.
                        if (timeSinceLastSeen > alert.getSearchPeriod()) {
                            newEventsMsgIds.add(messageToEventType.first);
                        }
                    }

                    //Update the last seen timestamp for this event_type
                    previouslySeenEventIds.merge(eventType, eventTimestamp, Math::max);
                });

        // newEventsMsgIds keeps the descending order, so index 0 is the newest new event and
        // supplies lastHitTimestamp.
        if (!newEventsMsgIds.isEmpty()) {
            MessageIdTimestamp newestUnseenMsgId = newEventsMsgIds.get(0);
            result.lastHitTimestamp = newestUnseenMsgId.getTimestamp();
            addResultMessageFields(helper, result, newEventsMsgIds);
            result.triggerAlert = true;
            // Overflow is judged from the whole query's hit count, not from how many events were
            // new.
            result.displayResultsOverflow = totalHits > MAX_DISPLAY_RESULTS;
        }

        AlertStats.alertStateEventIdsSizeHistogram.update(previouslySeenEventIds.size());
        return result;
    }

    /**
     * Each call builds a fresh helper from the alert's chart and message queries; callers rely on
     * that because buildSearchRequest adds fields to the helper's orphaned field list.
     */
    protected LogSearchParamsHelper getLogSearchParamsHelper(Alert alert, User owner) {
        return new LogSearchParamsBuilder()
            .constructFromChartAndMessageQuery(alert.getChartQuery(), alert.getMessageQuery(), owner);
    }

    /**
     * Rate-based path: fetch up to maxResultsNeeded newest messages, compare the total hit count
     * with the threshold, and on a hit record the newest timestamp and copy the message fields
     * into the result.
     */
    protected ProcessResult searchMessageQuery(Alert alert, long startTimeMillis, long endTimeMillis, int maxResultsNeeded) throws Exception {
        User owner = alert.getOwner();
        LogSearchParamsHelper helper = getLogSearchParamsHelper(alert, owner);
        helper.setStartTimeMillis(startTimeMillis);
        helper.setEndTimeMillis(endTimeMillis);
        helper.setEventSortOrder(OrderDirection.DESC);

        MasterSearchRequest req = buildSearchRequest(alert, maxResultsNeeded, helper);
        ProcessResult result = doSearch(alert, req);
        long queryTime = result.searchResults.getTimeTakenMillis();
        long totalHits = result.searchResults.getMessageResults().getTotalHits();
        // A total of exactly 20000 is treated as capped, so the count is redone with a group-by
        // query that sums the integer value of every select result in every group, e.g. groups of
        // 12000, 9000 and 4000 give 25000; that group query can itself set the alert's last hit
        // time.
        if (totalHits == 20000L){
            // More that 20K logs matches in search query. totalHits may not be accurate.
            // Running group based query to find actual totalHits for alert query.
            logger.trace("More that 20000 results in alert query. "
                    + "Running group based query to find actual totalHits.");
            ProcessResult groupQuery = searchGroupByQuery(alert, startTimeMillis, endTimeMillis);
            queryTime += groupQuery.searchResults.getTimeTakenMillis();
            GroupSearchResults groupResults = groupQuery.searchResults.getGroupResults();
            List<List<SelectResult>> groupSelectResults = groupResults.groupSelectResults;
            totalHits = groupSelectResults.stream()
                    .mapToLong(l1 -> l1.stream().mapToLong(l2 -> l2.intValue).sum())
                    .sum();
        }
        result.queryRunTime = queryTime;

        logger.trace(String.format("query returned %d results", totalHits));
        // Strict comparison: with GREATER_THAN and hit count 5, 5 hits do not fire and 6 do.
        if (hitCondition(totalHits, alert.getHitOperator(), alert.getHitCount())) {
            logger.trace("hit alert condition");
            List<MessageIdTimestamp> msgIds = result.searchResults.getMessageResults().getMsgIds();
            // Sorted newest first, so index 0 is the latest event; a LESS_THAN alert can fire with
            // zero hits, leaving the list empty and lastHitTimestamp at -1.
            if (msgIds.size() >= 1) {
                MessageIdTimestamp newestUnseenMsgId = msgIds.get(0);
                result.lastHitTimestamp = newestUnseenMsgId.getTimestamp();
            }
            addResultMessageFields(helper, result, msgIds);
            result.triggerAlert = true;
            result.displayResultsOverflow = totalHits > (MAX_DISPLAY_RESULTS);
        }
        return result;
    }

    /**
     * Grouped path: run the group-by query, and if any group's first select value passes the
     * threshold, fill messageData, the HTML summary and the column summary from the same group
     * rows.
     */
    protected ProcessResult searchGroupByQuery(Alert alert, long startTimeMillis, long endTimeMillis) throws Exception {
        User owner = alert.getOwner();

        LogSearchParamsHelper helper = getAlertGroupByHelper(alert, startTimeMillis, endTimeMillis);

        // Order groups descending for GREATER_THAN alerts, ascending otherwise
        OrderDirection eventIdHistoryOrder = alert.getHitOperator() == HitOperator.GREATER_THAN
                ? OrderDirection.DESC
                : OrderDirection.ASC;

        String query = helper.toGroupByQuery(owner, eventIdHistoryOrder, MAX_DISPLAY_RESULTS + HEADER_SIZE).piql;
        logger.trace(String.format("group search issued %s", query));

        MasterSearchRequest req = new MasterSearchRequest().setVersion(STRATA_VERSION);
        req.setQuery(query);
        req.setResultsFrom(1);
        req.setResultsTo(1);

        ProcessResult result = doSearch(alert, req);
        result.queryRunTime = result.searchResults.getTimeTakenMillis();
        GroupSearchResults groupResults = result.searchResults.getGroupResults();
        // Number of group rows returned; each row has matching entries in groupByValues and
        // groupSelectResults at the same index.
        int numGroups = groupResults.getGroupByValuesSize();

        logger.trace(String.format("query returned %d groups", numGroups));
        if (numGroups > 0) {
            // save the group names and types
            List<String> groupByFields = decodeGroupByFields(groupResults.getGroupByFields());
            List<List<String>> groupByValues = groupResults.getGroupByValues();
            List<String> selectFields = decodeSelectFields(groupResults.getSelectFields());
            List<List<SelectResult>> selectFieldValues = groupResults.getGroupSelectResults();

            // Fires when any single group passes; the three builders below then recheck each row
            // and include only the passing ones.
            if (hitGroupByCondition(alert, groupResults, selectFieldValues)) {
                logger.trace("search group by hit alert condition");
                // The alert's last hit becomes the wall-clock time, not an event timestamp, and
                // result.lastHitTimestamp stays -1 on this path.
                alert.setLastHitTimestamp(System.currentTimeMillis());
                result.triggerAlert = true;

                // Order matters: messageData is filled first, then the HTML rows go into
                // messageSummaries, then the column lists into groupMessageSummary.
                addGroupMessageFields(startTimeMillis, helper, alert, result, numGroups, groupByFields,
                        groupByValues, selectFields, selectFieldValues);
                buildSummaryHtml(startTimeMillis, alert, result, groupResults, groupByFields, groupByValues,
                        selectFields, selectFieldValues);
                buildSummary(startTimeMillis, alert, result, groupResults, groupByFields, groupByValues,
                        selectFields, selectFieldValues);
            } else {
                logger.trace("search group by did not hit alert condition");
            }
        } else {
            logger.trace("search group by return 0 groups");
        }
        return result;
    }

    /**
     * Runs the alert as a plain message search over the same window and merges its messages into
     * the group result; the group result is returned, so its trigger flag and summaries stay while
     * searchResults is replaced and queryRunTime keeps the group query's time.
     */
    protected ProcessResult searchGroupExpansion(Alert alert, ProcessResult groupResult, long startTimeMillis, long endTimeMillis) throws Exception {
        User owner = alert.getOwner();

        LogSearchParamsHelper helper = getLogSearchParamsHelper(alert, owner);
        helper.setStartTimeMillis(startTimeMillis);
        helper.setEndTimeMillis(endTimeMillis);
        helper.setEventSortOrder(OrderDirection.DESC);

        int maxLogAlerts = 100;
        if (null != alertsConfig) {
            maxLogAlerts = alertsConfig.getMaxResultsPerAlert();
        }
        MasterSearchRequest req = buildSearchRequest(alert, maxLogAlerts, helper);
        ProcessResult result = doSearch(alert, req);
        long totalHits = result.searchResults.getMessageResults().getTotalHits();
        result.queryRunTime = result.searchResults.getTimeTakenMillis();
        logger.trace(String.format("query returned %d results", totalHits));

        List<MessageIdTimestamp> msgIds = result.searchResults.getMessageResults().getMsgIds();
        // This fills the temporary result's field map and messageData; only messageData and
        // searchResults are carried over to the group result below.
        addResultMessageFields(helper, result, msgIds);

        // Group rows stay first in messageData, followed by the raw messages from this search.
        groupResult.messageData.addAll(result.messageData);
        groupResult.searchResults = result.searchResults;

        return groupResult;
    }


    /**
     * Each extracted field chosen for the alert becomes a FieldConstraint pairing its full string
     * with a PIQL clause from its keywords and filters, and is also added to the helper's orphaned
     * fields before the message query is rendered from the helper.
     */
    protected MasterSearchRequest buildSearchRequest(Alert alert, int maxResultsNeeded, LogSearchParamsHelper helper)
        throws Exception {
        // build extracted fields
        PiqlQueryBuilder piqlQueryBuilder = new PiqlQueryBuilder();
        List<FieldConstraint> fieldsToExtract = new ArrayList<>();
        for (ExtractedField field : getExtractedFieldsForAlert(alert, helper)) {
            String constraintClause = piqlQueryBuilder.clauseFromConstraintsAndKeywords(field.getKeywordTerms(), field.getFilters());
            FieldConstraint fieldConstraint = new FieldConstraint(field.getFullString(), constraintClause);
            fieldsToExtract.add(fieldConstraint);
            // save off fields
            helper.getOrphanedFields().add(field);
        }

        String query = helper.toMessageQuery(alert.getOwner()).piql;
        logger.trace(String.format("search issued %s", query));
        MasterSearchRequest req = new MasterSearchRequest().setVersion(STRATA_VERSION);
        req.setQuery(query);
        req.setResultsFrom(1);
        // The page runs from 1 to maxResultsNeeded, which bounds how many msgIds come back even
        // when totalHits is larger.
        req.setResultsTo(maxResultsNeeded);
        req.setFieldsToExtract(fieldsToExtract);
        return req;
    }

    /**
     * Starts from the helper's unsaved extracted fields; webhook alerts add every content-pack and
     * user field, otherwise only fields named by the property maps are added, found by
     * case-insensitive display name with content-pack fields searched first.
     */
    protected List<ExtractedField> getExtractedFieldsForAlert(Alert alert, LogSearchParamsHelper helper) throws Exception {
        logger.trace("Gathering extracted fields for alert");
        List<ExtractedField> fields = helper.getAllUnsavedExtractedFields();
        logger.trace(String.format("log search helper identified %d extracted fields", fields.size()));

        ExtractedFieldDAO efDao = new ExtractedFieldDAO();
        // Both lists are loaded on every call, even when the alert uses neither webhooks nor
        // property maps.
        List <ExtractedField> contentPackExtractedFields = efDao.getExtractedFields(null, true);
        List <ExtractedField> userExtractedFields = efDao.getExtractedFieldsWithoutRefresh(alert.getOwner(), true);

        if (alert.getWebhookEnabled()) {
            // adding all extracted fields because webhook is enabled
            logger.trace("Adding all extracted fields to the alert because it has webhooks enabled");
            fields.addAll(contentPackExtractedFields);
            fields.addAll(userExtractedFields);
            return fields;
        }

        if (alert.getVropsPropertyMaps() != null && alert.getVropsPropertyMaps().size() > 0) {
            logger.trace("alert has VMware Aria Operations property map, finding extracted fields for map");
            for (VropsPropertyMap map : alert.getVropsPropertyMaps()) {
                logger.trace(String.format("Looking for extracted field named %s", map.getFieldName()));
                // look in the content pack extracted fields first, then in the user extracted fields

                boolean isFound = false;
                // The first case-insensitive match wins and ends the search for that map; a field
                // already present from the helper can be added a second time.
                for (ExtractedField f : contentPackExtractedFields) {
                    logger.trace(String.format("checking content pack extracted field %s", f.getDisplayName()));
                    if (f.getDisplayName().equalsIgnoreCase(map.getFieldName())) {
                        logger.trace(String.format("property map matches content pack extracted field %s", f.getDisplayName()));
                        fields.add(f);
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    for (ExtractedField f : userExtractedFields) {
                        logger.trace(String.format("checking user extracted field %s", f.getDisplayName()));
                        if (f.getDisplayName().equalsIgnoreCase(map.getFieldName())) {
                            logger.trace(String.format("property map matches user extracted field %s", f.getDisplayName()));
                            fields.add(f);
                            isFound = true;
                            break;
                        }
                    }
                }
                // A map naming no known field is only logged; the search still runs without that
                // field.
                if (!isFound) {
                    logger.trace(String.format("VMware Aria Operations property map extracted field %s was not found", map.getFieldName()));
                }
            }
        }


        return fields;
    }

    /**
     * Order of steps: attach owner constraints and client info, give the request a fresh token,
     * get a client stub with the derived timeout, fetch all pages, then log and record the elapsed
     * time.
     */
    protected ProcessResult doSearch(Alert alert, MasterSearchRequest req) throws Exception {
        logger.info("Running search request for alert '" + alert.getName() + "'");
        long startTime = System.currentTimeMillis();

        constrainSearchToUser(alert, req);

        req.setRequestToken(LogSearchMasterTokenGenerator.next());
        ProcessResult result = new ProcessResult();

        int rpcTimeout = ThriftUtils.deriveClientTimeoutMillis(WAIT_TIMEOUT_MILLIS, RPC_TIMEOUT_FALLBACK_MILLIS);
        LogSearchMaster.Iface stub = LogSearchMasterClientPools.getInstance().getLocalClientStub(rpcTimeout);
        getSearchResults(req, result, stub);
        long runtime = System.currentTimeMillis() - startTime;
        logger.info(String.format("Got search results for alert name '%s', alert's owner '%s' in %d milliseconds",
                alert.getName(), alert.getOwner(), runtime));
        AlertStats.alertQuerySearchOpHistogram.update(runtime);

        return result;
    }

    /**
     * Each page replaces result.searchResults, so after the loop only the final page remains;
     * errors are checked after every page, so a failure on any page throws and abandons the rest.
     */
    public void getSearchResults(MasterSearchRequest req, ProcessResult result, LogSearchMaster.Iface stub)
            throws Exception {
        result.searchResults = stub.search(req, WAIT_TIMEOUT_MILLIS);
        throwExceptionOnFailure(result);
        while (result.searchResults.moreToFollow) {
            // The follow-up request is addressed by the previous page's routing token and repeats
            // until moreToFollow is false.
            MasterMoreResultsRequest moreRequest = new MasterMoreResultsRequest(result.searchResults.routingToken, false);
            result.searchResults = stub.getMoreResults(moreRequest, WAIT_TIMEOUT_MILLIS);
            throwExceptionOnFailure(result);
        }
    }

    private void throwExceptionOnFailure(ProcessResult result) throws Exception {
        // The pair's first value says whether the errors are critical or a cancellation, and its
        // second is the message used for the thrown exception.
        Pair<Boolean, String> failure = ErrorCodeUtils.criticalErrorOrCancelled(result.searchResults.getErrors());
        if (failure.first) {
            throw new Exception(failure.second);
        }
    }

    /**
     * Adds the owner's effective data-set constraints when the owner, its directory user and a
     * non-empty data-set set all exist; otherwise the request goes out unconstrained. Client info
     * is always attached.
     */
    private void constrainSearchToUser(Alert alert, MasterSearchRequest req) throws Exception {
        // apply user constraints for the owner of the alert
        User owner = alert.getOwner();
        if (owner != null) {
            RBACUser rbacUser = new RBACUserDAO(DirectoryManager.getInstance().makeDirectoryProviders()).getUser(owner.getUuid());
            if (rbacUser != null) {
                Set<RBACDataSet> dataSets = rbacUser.getEffectiveDataSets();
                if (!dataSets.isEmpty()) {
                    req.setConstraints(RBACDataSet.serializedConstraintsFromDataSets(dataSets));
                }
            }
        }
        String userName = owner == null ? null : owner.getUserName();
        logger.trace(String.format("alert search issued for user %s", userName == null ? "unknown": userName));
        Map<String, String> userData = new HashMap<String, String>();
        userData.put("alertName", alert.getName());
        // A null alert id is sent as an empty string so the map never holds a null value.
        userData.put("alertId", alert.getId() != null ? alert.getId().toString() : "");
        ClientInfo clientInfo = new ClientInfo()
                .setOrigin(ClientOrigin.SCHEDULED_QUERY_SERVICE)
                .setUserName(userName)
                .setUserData(userData);
        req.setClientInfo(clientInfo);
    }

    /**
     * Expansion needs a triggered result and then either the Vrops flag or a complete mapping:
     * adapter kind, resource kind and combiner all non-empty plus at least one property map; with
     * only the combiner empty this returns false.
     */
    private boolean alertNeedsGroupExpansion(Alert alert, ProcessResult result) {
        // if alert will not trigger -- no expansion needed
        if (!result.triggerAlert) {
            return false;
        }

        // If alert has vROPs enabled -- expand.
        if (alert.isVropsEnabled()) {
            return true;
        }

        // does this alert contain all the VMware Aria Operations mapping fields?
        if (alert.getVropsAdapterKindKey() == null || alert.getVropsAdapterKindKey().isEmpty() ||
                alert.getVropsResourceKindKey() == null || alert.getVropsResourceKindKey().isEmpty() ||
                alert.getVropsCombiner() == null || alert.getVropsCombiner().isEmpty() ||
                alert.getVropsPropertyMaps() == null || alert.getVropsPropertyMaps().size() <= 0) {
            // missing fields, not needing a group expansion
            return false;
        }
        return true;
    }

    // add a few messages to the scheduled task result and build summary lines for the alert
    private void addResultMessageFields(LogSearchParamsHelper helper, ProcessResult result, List<MessageIdTimestamp> msgIds) {
        // The map is rebuilt from the helper on every call and replaces any map already on the
        // result.
        result.extractedFieldMap = buildFieldMap(helper);
        // The index follows msgIds positions, and a message with no content still uses up a
        // position, so the limits below count positions rather than stored messages.
        for (int i = 0; i < msgIds.size(); i++) {
            MessageIdTimestamp msgId = msgIds.get(i);
            LogMessage msg = msgId.getMsgContent();
            if (msg != null) {
                Map <String,Object> staticMessageFields = new HashMap<>();
                Map <String,Object> extractedMessageFields = new HashMap<>();
                if (msg.isSetFields()) {
                    // Static field names are lowercased; extracted field names below keep the case
                    // from the field map.
                    for (Map.Entry <String,LogField> entry : msg.getFields().entrySet()) {
                        staticMessageFields.put(entry.getKey().toLowerCase(),
                            entry.getValue().getValue());
                    }
                }
                // remap internal extracted field names to display names for regex, additional extracted and non-indexed fields
                if (msg.isSetRegexFields()) {
                    // All three kinds write into the same map, so for a shared display name the
                    // non-indexed value wins over the additional one, which wins over the regex
                    // one.
                    addToMessageFields(msg.getRegexFields(), result.extractedFieldMap, extractedMessageFields, msg.getOriginalText());
                }
                if (msg.isSetAdditionalExtractedFields()) {
                    logger.trace(String.format("adding %d additional extracted fields", msg.getAdditionalExtractedFields().size()));
                    addToMessageFields(msg.getAdditionalExtractedFields(), result.extractedFieldMap, extractedMessageFields, msg.getOriginalText());
                }
                if (msg.isSetNonIndexedFields()) {
                    addToMessageFields(msg.getNonIndexedFields(), result.extractedFieldMap, extractedMessageFields, msg.getOriginalText());
                }

                int maxLogAlerts = 100;
                if (null != alertsConfig) {
                    maxLogAlerts = alertsConfig.getMaxResultsPerAlert();
                }
                // With a maximum of 100 and 150 msgIds, messageData gets the first 100 messages
                // and messageSummaries the first 10 texts.
                if (i < maxLogAlerts) {
                    result.messageData.add(new AlertMessage(msg.getOriginalText(), staticMessageFields,
                        extractedMessageFields, Long.valueOf(msg.timestamp)));
                }

                if (i < MAX_DISPLAY_RESULTS) {
                    result.messageSummaries.add(msg.getOriginalText());
                }
            }
        }
    }

    /**
     * Adds one message-less AlertMessage per group row that passes the threshold, keyed by select
     * field labels and group-by display names and carrying the first select value.
     */
    protected void addGroupMessageFields(long startTimeMillis, LogSearchParamsHelper helper, Alert alert,
            ProcessResult result, int numGroups, List<String> groupByFields, List<List<String>> groupByValues,
            List<String> selectFields, List<List<SelectResult>> selectFieldValues) {
        Map <String,String> extractedFieldMap = buildFieldMap(helper);

        for (int i=0; i < numGroups; i++) {
            // Only the first select column decides whether a row passes; the other columns are
            // only reported.
            double value = getSelectValue(selectFieldValues, i, 0);
            if (hitCondition(value, alert.getHitOperator(), alert.getHitCount())) {

                List<String> values = groupByValues.get(i);

                Map <String,Object> messageFields = new HashMap<String,Object>();
                for (int j=0; j < selectFields.size(); j++) {
                    String name = selectFields.get(j);
                    try {
                        messageFields.put(name, StringUtils.formatRoundFloat(getSelectValue(selectFieldValues, i, j)));
                    } catch (NumberFormatException ex) {
                        // When formatRoundFloat throws NumberFormatException, the raw double is
                        // stored instead of a string.
                        messageFields.put(name, getSelectValue(selectFieldValues, i, j));
                    }
                }
                for (int j = 0; j < groupByFields.size(); j++) {
                    String name = groupByFields.get(j);

                    if (extractedFieldMap.containsKey(name)) {
                        name = extractedFieldMap.get(name);
                    }
                    // Any timestamp group column is reported as the search start time, not the
                    // row's own value.
                    if (LogStructUtility.displayNameToInternalName(name).equals("timestamp")) { //formatting times
                        messageFields.put(name, formatCellTime(String.valueOf(startTimeMillis)));
                    } else {
                        messageFields.put(name, values.get(j));
                    }
                }

                result.messageData.add(new AlertMessage(null, messageFields,
                        value));
            }
        }
    }


    //
    // additional helpers for message fields and extracted fields
    //
    private void addToMessageFields(List<MessageField> fields, Map<String, String> extractedFieldMap,
            Map<String,Object> messageFields,
            String messageText) {
        // Each field's name is mapped to its display name when known; the value is the field's
        // content if set, otherwise the slice of the message text given by start and length, and
        // fields with neither are skipped.
        for (MessageField field : fields) {
            String name = field.getName();
            if (extractedFieldMap.containsKey(name)) {
                name = extractedFieldMap.get(name);
            }
            if (field.isSetContent()) {
                logger.trace(String.format("adding to message field %s %s", name, field.getContent()));
                messageFields.put(name, field.getContent());
            } else if (field.isSetStartPosition() && field.isSetLength()) {
                // For text "user=bob id=7" with start 5 and length 3 the value is "bob"; offsets
                // beyond the text throw StringIndexOutOfBoundsException.
                String value = messageText.substring(field.getStartPosition(),
                        field.getStartPosition() + field.getLength());
                logger.trace(String.format("message field %s starts at %d and is %d long and is %s",
                		name, field. getStartPosition(), field.getLength(), value));
                messageFields.put(name, value);
            } else {
                logger.trace(String.format("message field %s has no content or start position and length",
                		name));
            }
        }
    }

    // build a field map for resolving field internal names and display names
    private Map <String,String> buildFieldMap(LogSearchParamsHelper helper) {
        // Maps internal to display names from the helper's unsaved extracted fields, then from its
        // faceting fields, so a faceting entry overrides an extracted one with the same internal
        // name.
        List<ExtractedField> extractedFields = helper.getAllUnsavedExtractedFields();
        Map<String, String> extractedFieldMap = new HashMap <String,String>();
        for (ExtractedField ef : extractedFields) {
            extractedFieldMap.put(ef.getInternalName(), ef.getDisplayName());
        }
        Set<FacetingField> facetingFields = helper.getExtractedFacetingFields();
        for (FacetingField ff : facetingFields) {
            extractedFieldMap.put(ff.getInternalName(), ff.getDisplayName());
        }
        return extractedFieldMap;
    }

    /**
     * Builds a fresh helper from the alert's queries for the given window with time grouping
     * removed, and turns a group-by-time flag into an explicit timestamp group-by field with
     * custom buckets.
     */
    protected LogSearchParamsHelper getAlertGroupByHelper(Alert alert, long startTimeMillis, long endTimeMillis) {
        LogSearchParamsHelper helper = new LogSearchParamsBuilder()
            .constructFromChartAndMessageQuery(alert.getChartQuery(), alert.getMessageQuery(), alert.getOwner());

        helper.removeTimeFromFieldGroups();
        helper.setStartTimeMillis(startTimeMillis);
        helper.setEndTimeMillis(endTimeMillis);

        // Convert a legacy group-by-time query into a custom-bucket timestamp group by field.
        if (helper.getShouldGroupByTime()) {
            helper.setShouldGroupByTime(false);
            List <Long> bucketList = new ArrayList<>();
            // The bucket list is just 0, joined to the string "0"; formattedGroupValues later
            // shows a lone "0" time value as the search start time.
            bucketList.add(0l);
            GroupByField timeGroupByField = null;
            List<GroupByField> allGroupByFields = helper.getGroupByFields();
            // A missing list is created and set on the helper first, so the timestamp field added
            // below ends up on the helper.
            if(allGroupByFields == null) {
                allGroupByFields = new ArrayList<>();
                helper.setGroupByFields(allGroupByFields);
            }
            timeGroupByField = new GroupByField();
            timeGroupByField.setInternalName("timestamp");
            timeGroupByField.setNumericGroupByType(NumericGroupByType.CUSTOM_BUCKET);
            timeGroupByField.setNumericGroupByValue(StringUtils.join(bucketList,", "));
            allGroupByFields.add(timeGroupByField);
        }
        return helper;
    }

    // decode internal group by field names to display names
    protected List<String> decodeGroupByFields(List<String> encodedFields) {
        // Names with no display mapping are kept as given.
        List<String> fields = new ArrayList<>();
        for (String s : encodedFields) {
            String decoded = s;
            Pair<String, String> p = LogStructUtility.internalNameToDisplayName(s, false);
            if (p != null) {
                decoded = p.getSecond();
            }
            fields.add(decoded);
        }
        return fields;
    }

    /**
     * Rewrites select labels for display: "AVG(item0.duration)" becomes AVG with the field's
     * display name (or "duration" if unmapped), and "COUNT(item0)" loses "(item0)"; then the
     * function name is replaced by the lowercased label from PiqlFunction.fromPiqlString, with
     * COUNT passed as the second argument. Non-matching strings are kept.
     */
    protected List<String> decodeSelectFields(List<String> encodedFields) {
        List<String> selected = new ArrayList<>();
        // The first pattern needs an uppercase function name at the start; the second pulls the
        // field name after "item0.".
        Pattern pattern = Pattern.compile("^([A-Z]+)\\((item0\\.?\\w*)\\)");
        Pattern pattern2 = Pattern.compile("item0\\.(\\w+)");
        for (String s : encodedFields) {
            Matcher m = pattern.matcher(s);
            if (m.find()) {
                Matcher m2 = pattern2.matcher(m.group(2));
                if (m2.find()) {
                    String field = m2.group(1);
                    Pair<String, String> p = LogStructUtility.internalNameToDisplayName(field, false);
                    if (p != null) {
                        field = p.getSecond();
                    }
                    s = s.replace(m.group(2), field);
                } else {
                    s = s.replace("(item0)", "");
                }
                // String.replace swaps every occurrence of the function name in the label, not
                // just the leading one.
                s = s.replace(m.group(1), PiqlFunction.fromPiqlString(m.group(1), PiqlFunction.COUNT).getLabel().toLowerCase());
            }
            selected.add(s);
        }
        return selected;
    }

    /**
     * Returns true if hit condition is satisfied
     * @param numHits the observed value
     * @param op the comparison operator
     * @param hitCount the threshold
     * @return whether numHits satisfies op against hitCount
     */
    private boolean hitCondition(double numHits, HitOperator op, double hitCount) {
        // Strict comparisons: with a threshold of 10, a value of exactly 10 passes neither
        // operator, and any other operator always yields false.
        switch (op) {
        case GREATER_THAN:
            return numHits > hitCount;
        case LESS_THAN:
            return numHits < hitCount;
        default:
            return false;
        }
    }

    /**
     * Returns true as soon as one group's first select value passes the threshold, and false when
     * there are no groups.
     */
    protected boolean hitGroupByCondition(Alert alert, GroupSearchResults groupResults,
            List<List<SelectResult>> selectFieldValues) {
        // run through each count value and see if alerts needs to be sent for anything
        int numGroups = groupResults.getGroupByValuesSize();

        // if any group value triggers alert, then we trigger the alert
        for (int i = 0; i< numGroups; i++) {
            if (hitCondition(getSelectValue(selectFieldValues,i,0), alert.getHitOperator(), alert.getHitCount())) {
                return true;
            }
        }
        return false;
    }

    // build a summary html, will be added nicely to an email
        private void buildSummaryHtml(long startTimeMillis, Alert alert, ProcessResult result, GroupSearchResults groupResults,
            List<String> groupByFields, List<List<String>> groupByValues, List<String> selectFields,
            List<List<SelectResult>> selectFieldValues) {
        // Searched in the raw group-by names from the results, not the decoded display names; -1
        // when there is no timestamp column, so no cell is formatted as a time.
        int timeCol = findTimestampColumnIndex(groupResults.getGroupByFields());
        int numGroups = groupResults.getGroupByValuesSize();

        StringBuilder sb = new StringBuilder();
        sb.append(SUMMARY_TABLE_HTML);
        // The join places a close/open pair between names, so the opening and closing tags around
        // it complete the first and last header cells.
        sb.append(SUMMARY_ROW_START)
                .append(SUMMARY_HEADER_CELL_START)
                .append(StringUtils.join(groupByFields, SUMMARY_HEADER_CELL_END + SUMMARY_HEADER_CELL_START))
                .append(SUMMARY_HEADER_CELL_END)
        // group value column name
        ;

        // joining table for headers
        sb.append(SUMMARY_HEADER_CELL_START);

        sb.append(StringUtils.join(selectFields, SUMMARY_HEADER_CELL_END + SUMMARY_HEADER_CELL_START));

        sb.append(SUMMARY_HEADER_CELL_END);
        sb.append(SUMMARY_ROW_END);
        String header = sb.toString();
        result.messageSummaries.add(header);

        for (int i = 0; i < numGroups; i++) {
            // if current row passes the condition, add it to the message summaries
            double value = getSelectValue(selectFieldValues, i, 0);
            if (hitCondition(value, alert.getHitOperator(), alert.getHitCount())) {
                // summary overflow check
                if (result.messageSummaries.size() >= MAX_DISPLAY_RESULTS + HEADER_SIZE) {
                    result.displayResultsOverflow = true;
                    break;
                }
                List<String> currentGroupValues = formattedGroupValues(groupByValues.get(i), numGroups, timeCol,
                        startTimeMillis, true);

                sb = new StringBuilder();
                sb.append(SUMMARY_ROW_START)
                        .append(SUMMARY_CELL_START)
                        ;

                sb.append(StringUtils.join(currentGroupValues, SUMMARY_CELL_END + SUMMARY_CELL_START));

                sb.append(SUMMARY_CELL_END);

                // Every select column of the row is shown, formatted as a plain decimal, while
                // only column 0 decided whether the row is included.
                for (int j=0; j < selectFields.size(); j++) {
                    sb.append(SUMMARY_CELL_START)
                            .append(formatCellNumber(getSelectValue(selectFieldValues, i, j)))
                            .append(SUMMARY_CELL_END);
                }

                sb.append(SUMMARY_ROW_END);
                result.messageSummaries.add(sb.toString());
            }
        }

        // The closing tag is appended even after an overflow break, so the table is always closed.
        result.messageSummaries.add(SUMMARY_TABLE_END);
    }

    /**
     * Builds the same passing rows as the HTML summary as column lists, appending each row's
     * formatted group values and select values to the matching columns, up to 10 rows.
     */
    private void buildSummary(long startTimeMillis, Alert alert, ProcessResult result, GroupSearchResults groupResults,
            List<String> groupByFields, List<List<String>> groupByValues, List<String> selectFields,
            List<List<SelectResult>> selectFieldValues) {
        int timeCol = findTimestampColumnIndex(groupResults.getGroupByFields());
        int numGroups = groupResults.getGroupByValuesSize();

        for (String field : groupByFields) {
            result.groupMessageSummary.add(new Pair<>(field, new ArrayList<>()));
        }

        for (String field : selectFields) {
            result.groupMessageSummary.add(new Pair<>(field, new ArrayList<>()));
        }

        int addedGroupCount = 0;
        for (int i = 0; i < numGroups; i++) {
            // if current row passes the condition, add it to the message summaries
            double selectValue = getSelectValue(selectFieldValues, i, 0);
            if (hitCondition(selectValue, alert.getHitOperator(), alert.getHitCount())) {
                // summary overflow check
                if (addedGroupCount >= MAX_DISPLAY_RESULTS) {
                    result.displayResultsOverflow = true;
                    break;
                }

                List<String> currentGroupValues = formattedGroupValues(groupByValues.get(i), numGroups, timeCol,
                        startTimeMillis, false);

                // A row is added only when its value count plus the select count equals the column
                // count; with 2 group-by fields and 2 select fields there are 4 columns and the row fits.
                if (currentGroupValues.size() + selectFields.size() == result.groupMessageSummary.size()) {
                    for (int k = 0; k < currentGroupValues.size(); k++) {
                        result.groupMessageSummary.get(k).second.add(currentGroupValues.get(k));
                    }
                    // Each select column receives that row's value for the column.
                    for (int j = 0; j < selectFields.size(); j++) {
                        result.groupMessageSummary.get(currentGroupValues.size() + j).second
                                .add(formatCellNumber(getSelectValue(selectFieldValues, i, j)));
                    }
                    addedGroupCount++;
                }
            }
        }
    }

    /**
     * Prefers the float value and otherwise uses the integer value; a missing row or column throws
     * IndexOutOfBoundsException.
     */
    private double getSelectValue(List<List<SelectResult>> selectFieldValues, int i, int j) {
        List <SelectResult> currentSelectValues = selectFieldValues.get(i);
        SelectResult res = currentSelectValues.get(j);
        return res.isSetFloatValue() ? res.getFloatValue() : res.getIntValue();
    }

    /**
     * Returns the position of the first column named exactly "timestamp", or -1 when there is
     * none.
     */
    private int findTimestampColumnIndex(List<String> groupResults) {
        int i = 0;
        for (String fieldName : groupResults) {
            if ("timestamp".equals(fieldName)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    /**
     * Formats one row: the time column is turned into a date string, numeric strings become plain
     * decimals, and other text is HTML-escaped only when escapeHtml is set.
     */
    private List<String> formattedGroupValues(List<String> groupByValues, int numGroups, int timeCol,
            long startTimeMillis, boolean escapeHtml) {
        List<String> formattedValues = new ArrayList<>();
        int i = 0;
        for (String val : groupByValues) {
            if (i == timeCol) {
                // a single "0" time bucket stands for the start of the search range
                if (i == 0 && numGroups == 1 && groupByValues.size() == 1 && "0".equals(val)) {
                    // A single group with a single column holding "0" is the single time bucket
                    // from getAlertGroupByHelper and is shown as startTimeMillis.
                    val = String.valueOf(startTimeMillis);
                }
                val = formatCellTime(val);
            } else {
                // clean up the number if we can, otherwise leave as is
                try {
                    // Numeric strings are rewritten, e.g. "42.50" becomes "42.5" and "1e3" becomes
                    // "1000"; text that fails to parse is left as is.
                    double numVal = Double.parseDouble(val);
                    val = formatCellNumber(numVal);
                } catch (Exception e) {
                    if (escapeHtml) {
                        val = StringUtils.escapeHtml(val);
                    }
                }
            }
            formattedValues.add(val);
            i++;
        }
        return formattedValues;
    }

    /**
     * A new formatter per call, using the JVM default time zone; the value must be epoch
     * milliseconds as a string or Long.parseLong throws.
     */
    private String formatCellTime(String val) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
        Date date = new Date(Long.parseLong(val));
        return dateFormat.format(date);
    }

    /**
     * The "0" pattern gives no grouping and no exponent, and 340 fraction digits cover the
     * smallest double, so 3.0 prints "3", 0.25 prints "0.25" and 1.0E-5 prints "0.00001".
     */
    private String formatCellNumber(double d) {
        DecimalFormat df = new DecimalFormat("0");
        df.setMaximumFractionDigits(340);
        return df.format(d);
    }
}
