/*
 * Holds a request body for creating or updating a shared dashboard URL, checks it, and turns it
 * into a SharedDashboardUrlDO. validatePostRequest and validatePatchRequest each run their own
 * field checks and expiry check, then pass the collected errors to validateRequestBase.
 * validateRequestBase adds the preset and time-range checks and throws one BAD_REQUEST that
 * carries every error. Validation should come before convertToDO, because convertToDO rewrites
 * this object's preset and time fields in place before it builds the DO.
 */
package com.vmware.loginsight.api.providers.sharedDashboard;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.database.dao.SharedDashboardUrlDO;
import com.vmware.loginsight.web.piql.DateFilterPreset;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class SharedDashboardUrlRequest {

    /**
     * When null, this is stored as an empty string by convertToDO.
     */
    private String queryConstraintsJson;

    /**
     * These must be both set or both null, and when the preset is null or CUSTOM the start may not
     * be after the end; any other preset overwrites both in convertToDO.
     */
    private Long queryStartTimeMillis;
    private Long queryEndTimeMillis;

    private DateFilterPreset queryDateFilterPreset;

    private String dashboardName;
    private String contentpackId;
    private String dashboardId;
    /**
     * Compared against System.currentTimeMillis(), so it is read as epoch milliseconds.
     */
    private Long expires;

    /**
     * Required only on POST; PATCH never checks it.
     */
    private UUID ownerId;

    /**
     * Leaves every field null, so values must come in through the setters.
     */
    public SharedDashboardUrlRequest() {

    }

    public SharedDashboardUrlRequest(final String queryConstraintsJson,
                                     final Long queryStartTimeMillis,
                                     final Long queryEndTimeMillis,
                                     final DateFilterPreset queryDateFilterPreset,
                                     final String dashboardName,
                                     final String contentpackId,
                                     final String dashboardId,
                                     final Long expires,
                                     final UUID ownerId) {
        this.queryConstraintsJson = queryConstraintsJson;
        this.queryStartTimeMillis = queryStartTimeMillis;
        this.queryEndTimeMillis = queryEndTimeMillis;
        this.queryDateFilterPreset = queryDateFilterPreset;
        this.dashboardName = dashboardName;
        this.contentpackId = contentpackId;
        this.dashboardId = dashboardId;
        this.expires = expires;
        this.ownerId = ownerId;
    }

    /**
     * POST path: the three dashboard fields are required and the type checks run before the expiry
     * and range checks; no error is thrown until validateRequestBase.
     */
    public void validatePostRequest() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors()
                .required("dashboardName")
                .required("contentpackId")
                .required("dashboardId")
                .requiredOf("expires", Long.class, false)
                .requiredOf("queryStartTimeMillis", Long.class, false)
                .requiredOf("queryEndTimeMillis", Long.class, false)
                .requiredOf("ownerId", UUID.class, false)
                .validate(this);
        // A past expiry is reported under the key "expiryDate", not "expires"; for example,
        // expires = 1000 with any later clock fails.
        if (expires != null) {
            if (expires < System.currentTimeMillis()) {
                vErrors.addError("expiryDate", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
                        "Must be future date.", null);
            }
        }

        validateRequestBase(vErrors);
    }

    /**
     * PATCH path: no field is required, so a partial update passes if its typed fields parse and
     * its times are consistent.
     */
    public void validatePatchRequest() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors()
                .requiredOf("expires", Long.class, false)
                .requiredOf("queryStartTimeMillis", Long.class, false)
                .requiredOf("queryEndTimeMillis", Long.class, false)
                .validate(this);
        // Unlike POST, zero skips the future-date check here, as null does.
        if (expires != null && expires != 0L) {
            if (expires < System.currentTimeMillis()) {
                vErrors.addError("expiryDate", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
                        "Must be future date.", null);
            }
        }

        validateRequestBase(vErrors);
    }

    /**
     * Shared final step for both validators: it appends the preset and time-range errors, then
     * throws if any error from any step was collected.
     */
    private void validateRequestBase(ValidationErrors vErrors) throws ApiProvidersException {
        if (queryDateFilterPreset != null) {
            List<DateFilterPreset> allowedValues = getDateFilterPresetAllowedValues();
            // A preset removed by getDateFilterPresetAllowedValues is rejected, and the message
            // lists the remaining names joined by ", ".
            if (!allowedValues.contains(queryDateFilterPreset)) {
                String allowedValuesString = allowedValues.stream().map(Enum::name).collect(Collectors.joining(", "));
                vErrors.addError("queryDateFilterPreset", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
                        "Must be one of the values: " + allowedValuesString, null);
            }
        }

        // Exactly one endpoint given: the error is filed under the missing one.
        if (queryStartTimeMillis != null && queryEndTimeMillis == null) {
            vErrors.addError("queryEndTimeMillis", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
                    "Must be valid end time of the query time range.", null);
        } else if (queryStartTimeMillis == null && queryEndTimeMillis != null) {
            vErrors.addError("queryStartTimeMillis", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
                    "Must be valid start time of the query time range.", null);
        } else if (queryStartTimeMillis != null) {
            // Ordering is checked only when no preset (or CUSTOM) applies, because other presets
            // replace both times in convertToDO; for example, start 200 and end 100 fail, while
            // equal values pass.
            if (queryDateFilterPreset == null || queryDateFilterPreset == DateFilterPreset.CUSTOM) {
                if (queryStartTimeMillis > queryEndTimeMillis) {
                    vErrors.addError("queryStartTimeMillis", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE,
                            "Must be valid query time range.", null);
                }
            }
        }

        // Errors from the earlier validator steps are thrown here as well, so callers see a single
        // exception listing all field problems.
        if (!vErrors.getErrors().isEmpty()) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
                    "Some fields have incorrect values");
        }
    }

    /**
     * Copies values() into a fresh ArrayList on each call, so removing entries never touches the
     * enum or a shared list.
     */
    private static List<DateFilterPreset> getDateFilterPresetAllowedValues() {
        ArrayList<DateFilterPreset> list = new ArrayList<>(Arrays.asList(DateFilterPreset.values()));

        // exclude ALL_TIME, LAST_6_HOURS and LAST_7_DAYS from the list
        list.remove(DateFilterPreset.ALL_TIME);
        list.remove(DateFilterPreset.LAST_6_HOURS);
        list.remove(DateFilterPreset.LAST_7_DAYS);

        return list;
    }

    /**
     * Resolves the time range before building the DO, so the stored record always carries concrete
     * start and end times when a preset applies.
     */
    public SharedDashboardUrlDO convertToDO() {
        // With no times and no usable preset, LAST_5_MINUTES is chosen; the next block then fills
        // the range from it.
        if ((getQueryDateFilterPreset() == null || getQueryDateFilterPreset() == DateFilterPreset.CUSTOM) &&
                getQueryStartTimeMillis() == null && getQueryEndTimeMillis() == null) {
            setQueryDateFilterPreset(DateFilterPreset.LAST_5_MINUTES);
        }
        // Any non-CUSTOM preset wins over client-sent times. For example, if getIntervalInMillis()
        // returns 300000 and now is 1,000,000, the start is 700,000 and the end is 1,000,000.
        if (getQueryDateFilterPreset() != null && getQueryDateFilterPreset() != DateFilterPreset.CUSTOM) {
            long endTimeMillis = System.currentTimeMillis();
            long startTimeMillis = endTimeMillis - getQueryDateFilterPreset().getIntervalInMillis();

            setQueryStartTimeMillis(startTimeMillis);
            setQueryEndTimeMillis(endTimeMillis);
        }

        // Passes null as the first constructor argument and stores an absent constraints string as
        // "".
        return new SharedDashboardUrlDO(
                null,
                dashboardName,
                contentpackId,
                dashboardId,
                queryConstraintsJson == null ? "" : queryConstraintsJson,
                queryStartTimeMillis,
                queryEndTimeMillis,
                expires,
                ownerId
        );
    }

    public String getDashboardName() {
        return dashboardName;
    }

    public void setDashboardName(String dashboardName) {
        this.dashboardName = dashboardName;
    }


    public Long getExpires() {
        return expires;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public String getContentpackId() {
        return contentpackId;
    }

    public void setContentpackId(String contentpackId) {
        this.contentpackId = contentpackId;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public String getQueryConstraintsJson() {
        return queryConstraintsJson;
    }

    public void setQueryConstraintsJson(String queryConstraintsJson) {
        this.queryConstraintsJson = queryConstraintsJson;
    }

    public Long getQueryStartTimeMillis() {
        return queryStartTimeMillis;
    }

    public void setQueryStartTimeMillis(Long queryStartTimeMillis) {
        this.queryStartTimeMillis = queryStartTimeMillis;
    }

    public Long getQueryEndTimeMillis() {
        return queryEndTimeMillis;
    }

    public void setQueryEndTimeMillis(Long queryEndTimeMillis) {
        this.queryEndTimeMillis = queryEndTimeMillis;
    }

    public DateFilterPreset getQueryDateFilterPreset() {
        return queryDateFilterPreset;
    }

    public void setQueryDateFilterPreset(DateFilterPreset queryDateFilterPreset) {
        this.queryDateFilterPreset = queryDateFilterPreset;
    }

}
