/*
 * Holds an alert as sent in a request body and turns it into an Alert domain object. convertToDO
 * copies the text fields and recipients, derives the enabled flags, and fills defaults for the
 * type and hit operator. It then checks and applies the search period, and finally normalizes the
 * chart query. Every rejected value surfaces as an ApiProvidersException with BAD_REQUEST.
 */
package com.vmware.loginsight.api.v2.providers.alerts;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.piql.PiqlException;
import com.vmware.loginsight.api.piql.SimplifiedQueryBuilder;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.AlertType;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.contentpack.HitOperator;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonParsingRuntimeException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.web.piql.DateFilterPreset;
import com.vmware.loginsight.web.piql.SimplifiedQuery;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.search.QueryUtil;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

/**
 * Alert request which is deserialized from json body of incoming request.
 */
public class AlertsRequest implements Serializable {

    private static final long serialVersionUID = -7281495991499809183L;

    private String name;
    private String info;
    private String recommendation;
    /**
     * Null counts as disabled, because convertToDO enables the alert only when this is TRUE.
     */
    private Boolean enabled;

    private AlertRecipients recipients;

    private AlertType type;
    /**
     * Null when absent: updateAlert keeps the old count, convertToDO stores 0.
     */
    private Float hitCount;
    private HitOperator hitOperator;
    /**
     * Milliseconds; null and 0 mean no search period, otherwise it must be at least one minute.
     */
    private Long searchPeriod;
    private AlertQuery query;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public AlertRecipients getRecipients() {
        return recipients;
    }

    public void setRecipients(AlertRecipients recipients) {
        this.recipients = recipients;
    }

    public AlertQuery getQuery() {
        return query;
    }

    public void setQuery(AlertQuery query) {
        this.query = query;
    }

    public Long getSearchPeriod() {
        return searchPeriod;
    }

    public void setSearchPeriod(Long searchPeriod) {
        this.searchPeriod = searchPeriod;
    }

    public Float getHitCount() {
        return hitCount;
    }

    public void setHitCount(float hitCount) {
        this.hitCount = hitCount;
    }

    public AlertType getType() {
        return type;
    }

    public void setType(AlertType type) {
        this.type = type;
    }

    public HitOperator getHitOperator() {
        return hitOperator;
    }

    public void setHitOperator(HitOperator hitOperator) {
        this.hitOperator = hitOperator;
    }

    /**
     * Converts Alert given in request into DO.
     *
     * @param nullableUser Alert owner, may be {@code null}.
     * @return Alert DO object.
     * @throws ApiProvidersException
     *             The exception is thrown when the name is missing, the hit count is negative,
     *             the search period is invalid or there is some issue in #{@link #setupQuery(Alert)}.
     */
    public Alert convertToDO(User nullableUser) throws ApiProvidersException {
        Alert newAlert = new Alert();
        // Set before anything else because setupQuery reads the owner back from newAlert to build
        // the chart query.
        newAlert.setOwner(nullableUser);

        if (StringUtils.empty(getName())) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "The 'name' field is required");
        }

        newAlert.setName(getName());
        newAlert.setInfo(getInfo());
        newAlert.setRecommendation(getRecommendation());
        // Recipients are optional; when absent, no email, webhook or Vcops components are
        // configured.
        if (recipients != null) {
            recipients.setupEmailComponents(newAlert, false);
            recipients.setupWebhookComponents(newAlert, false);
            recipients.setupVcopsComponents(newAlert);
        }
        // Email and webhook delivery follow the alert's own enabled flag, so a null enabled turns
        // all three off.
        newAlert.setEnabled(isEnabled() != null && isEnabled());
        newAlert.setEmailEnabled(isEnabled() != null && isEnabled());
        newAlert.setWebhookEnabled(isEnabled() != null && isEnabled());
        
		// The Vcops flag also needs a non-empty resource kind key, e.g. enabled=true with
		// recipients that lack vrops still yields vcopsEnabled=false.
		boolean mustEnable = recipients != null
				&& recipients.getVrops() != null
				&& StringUtils.notEmpty(recipients.getVrops().getVcopsResourceKindKey());
		newAlert.setVcopsEnabled(isEnabled() != null && isEnabled() && mustEnable);

        // A missing type or operator defaults to RATE_BASED and GREATER_THAN.
        newAlert.setAlertType(getType() == null ? AlertType.RATE_BASED : getType());
        newAlert.setHitOperator(getHitOperator() == null ? HitOperator.GREATER_THAN : getHitOperator());
        // Zero is accepted; only values below 0, such as -1, are rejected.
        if (getHitCount() != null && getHitCount() < 0f) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "The field 'hitCount' cannot be negative");
        }
        newAlert.setHitCount(getHitCount() == null ? 0f : getHitCount());

        // Timings are checked before the query, so a bad searchPeriod is reported even when the
        // query is also wrong.
        setupSearchTimings(newAlert);
        setupQuery(newAlert);

        return newAlert;
    }

    /**
     * A null period stores 0, and a value of at least 60000 ms stores the period plus a derived
     * interval. Exactly 0 sets nothing. Anything else (negative, or 1 to 59999) is rejected.
     */
    private void setupSearchTimings(Alert a) throws ApiProvidersException {
        if (searchPeriod == null) {
            a.setSearchPeriod(0L);
        } else if (searchPeriod.longValue() >= TimeUnit.MINUTES.toMillis(1)) {
            a.setSearchPeriod(searchPeriod);
            a.setSearchInterval(calculateIntervalFromPeriod(searchPeriod));
        } else if (searchPeriod.longValue() != 0L) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST,
                    "The field 'searchPeriod' cannot be less then " + TimeUnit.MINUTES.toMillis(1));
        }
    }

    /**
     * Picks the interval in fixed bands: under 15 minutes gives 1 minute, under 31 gives 5, and
     * under 180 gives 10; otherwise it is 1 hour. Example: 30 minutes (1800000) is below 31
     * minutes, so 300000 is returned, while 3 hours falls through to 3600000.
     */
    private long calculateIntervalFromPeriod(long period) {
        long interval = TimeUnit.HOURS.toMillis(1);
        if (period < TimeUnit.MINUTES.toMillis(15)) {
            interval = TimeUnit.MINUTES.toMillis(1);
        } else if (period < TimeUnit.MINUTES.toMillis(31)) {
            interval = TimeUnit.MINUTES.toMillis(5);
        } else if (period < TimeUnit.MINUTES.toMillis(180)) {
            interval = TimeUnit.MINUTES.toMillis(10);
        }
        return interval;
    }

    /**
     * Normalizes the chart query and stores it on the alert, together with a non-empty message
     * query. A missing query object is replaced on this request, and an empty chart query becomes
     * "{}".
     */
    private void setupQuery(Alert newAlert) throws ApiProvidersException {
        if (query == null) {
            this.query = new AlertQuery();
        }
        try {
            if (StringUtils.empty(query.getChartQuery())) {
                query.setChartQuery("{}");
            } else {
                try {
                    // Tries reading the text as a SimplifiedQuery and rebuilding it as full JSON
                    // for the owner. If parsing fails, the text is kept unchanged and handled
                    // below as a plain JSON or PIQL query.
                    final SimplifiedQuery newQuery = JsonUtils.parseToClassUnsafe(query.getChartQuery(), SimplifiedQuery.class);
                    SimplifiedQueryBuilder queryBuilder = new SimplifiedQueryBuilder(newAlert.getOwner())
                            .setConstraints(newQuery.getConstraints())
                            .setAggregations(newQuery.getAggregations())
                            .setGroups(newQuery.getGroups());
                    query.setChartQuery(queryBuilder.getJson().toString());
                } catch (JsonParsingRuntimeException | IllegalArgumentException e) {
                    // the query is not simplified
                }
            }
            // Combines the chart and message queries. An IllegalArgumentException here or in the
            // JSON parse below reaches the outer catch.
            LogSearchParamsHelper helper = new LogSearchParamsBuilder()
                    .constructFromChartAndMessageQuery(query.getChartQuery(), query.getMessageQuery(), newAlert.getOwner());

            // Fills in what a JSON query left out. A missing dateFilterPreset becomes
            // LAST_5_MINUTES. When neither start nor end time is given, the window ends now and
            // starts 5 minutes earlier; a single given bound suppresses this default.
            // orphanedFields are carried over.
            if (QueryUtil.queryIsJson(query.getChartQuery())) {
                ObjectNode jobj = JsonUtils.parseToObject(query.getChartQuery());
                if (jobj.get("dateFilterPreset") == null) {
                    helper.setDateFilterPreset(DateFilterPreset.LAST_5_MINUTES);
                }
                if (jobj.get("startTimeMillis") == null && jobj.get("endTimeMillis") == null) {
                    long endTime = System.currentTimeMillis();
                    long startTime = endTime - TimeUnit.MINUTES.toMillis(5);
                    helper.setStartTimeMillis(startTime);
                    helper.setEndTimeMillis(endTime);
                }
                if (jobj.get("orphanedFields") != null) {
                    helper.setOrphanedFields(ExtractedField.fieldListFromJson(jobj.get("orphanedFields")));
                }
            }

            try {
                // JSON queries are stored as the helper's summary query; PIQL text is stored
                // unchanged.
                if (QueryUtil.queryIsJson(query.getChartQuery())) {
                    newAlert.setChartQuery(
                            helper
                                    .toSummaryQuery(newAlert.getOwner(), 1)
                                    .getJson()
                                    .replaceAll("\"", "\\\""));
                } else {
                    newAlert.setChartQuery(query.getChartQuery());
                }
                if (StringUtils.notEmpty(query.getMessageQuery())) {
                    newAlert.setMessageQuery(query.getMessageQuery());
                }
            } catch (Exception e) {
                // Any failure while building the stored queries, including an
                // IllegalArgumentException, is reported here as an incomplete query rather than by
                // the outer handlers.
                throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "The 'chartQuery' is not a complete json/piql query" + query.getChartQuery());
            }
        } catch (IllegalArgumentException e) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "The 'chartQuery' is not a correct json/piql query" + query.getChartQuery());
        } catch (PiqlException e) {
            // A PiqlException from the query-building steps is reported with its own message.
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "The 'chartQuery' is not a correct alerts simplified PIQL query: " + e.getMessage());
        }
    }

}
