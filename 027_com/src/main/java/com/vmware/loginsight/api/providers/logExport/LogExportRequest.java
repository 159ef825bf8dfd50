/*
 * Holds the body of export task requests and prepares it for the log export service.
 * validateCreateRequest or validateUpdateEmailRequest must run first: they reject bad fields,
 * rewrite the query into PIQL and trim the email. Only then should the matching convertTo method
 * build the Thrift request.
 */
package com.vmware.loginsight.api.providers.logExport;

import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.piql.PiqlException;
import com.vmware.loginsight.api.piql.SimplifiedQueryBuilder;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.logexport.ExportFormat;
import com.vmware.loginsight.logexport.OrderExportTaskRequest;
import com.vmware.loginsight.logexport.UpdateExportTaskEmailNotificationRequest;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.search.LogSearchParamsBuilder;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;

public class LogExportRequest {
    private String name;
    private String storagePath;
    private ExportFormat exportFormat;
    private String query;
    private String email;

    public void validateCreateRequest(RBACUser rbacUser) throws ApiProvidersException {
        ValidationErrors vErrors = new
                ValidationErrors()
                .requiredOf("name", String.class, true)
                .find("storagePath", "^nfs://", true)
                .requiredOf("exportFormat", ExportFormat.class, true)
                .requiredOf("query", String.class, true)
                .email("email", false)
                .validate(this);


        User user = User.fromRBACUser(rbacUser);

        // A query that is not valid JSON is treated as simplified constraints and built into PIQL
        // limited to results 1 through 20000. A parse failure is added as a query error instead of
        // thrown, so it is reported together with any other field errors.
        if (!JsonUtils.isValidJson(query)) {
            try {
                query = new SimplifiedQueryBuilder(user)
                        .setConstraints(query)
                        .setResultsFrom(1L)
                        .setResultsTo(20000L)
                        .getPiql();
            } catch (PiqlException e) {
                vErrors.addError("query", CommonErrors.FieldErrors.FIELD_VALUE_DOESNT_MATCH_PATTERN, I18nUtil.getMessage("controllers.LogExportController.invalidQuery"), null);
            }
        } else if (StringUtils.notEmpty(query)) {
            LogSearchParamsHelper helper = new LogSearchParamsBuilder().constructFromQuery(query, user);
            helper.setEventSortOrder(OrderDirection.DESC);
            query = helper.toMessageQuery(user).piql;
        }

        // Checked only after the query conversion, so one BAD_REQUEST lists every field error at
        // once.
        if (!vErrors.getErrors().isEmpty()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
        }

        // Trimming runs only after validation has passed, so the email check sees the value as
        // sent.
        afterValidation();
    }

    public void validateUpdateEmailRequest() throws ApiProvidersException {
        // Only the email is checked, and it stays optional, so an empty value is how notifications
        // are turned off.
        ValidationErrors vErrors = new ValidationErrors().email("email", false).validate(this);

        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), I18nUtil.getMessage("controllers.LogExportController.invalidNotificationEmail"));
        }

        afterValidation();
    }

    /**
     * Assumes validateCreateRequest succeeded, so exportFormat is non-null and query holds PIQL.
     * Notification is enabled exactly when the trimmed email is not empty.
     */
    public OrderExportTaskRequest convertToOrderExportTaskRequest(String ownerId) {
        return new OrderExportTaskRequest()
                .setOwner(ownerId)
                .setName(name)
                .setStoragePath(storagePath)
                .setQuery(query)
                .setExportFormat(exportFormat.getValue())
                .setEmailNotificationEnabled(StringUtils.notEmpty(email))
                .setEmail(email);
    }

    public UpdateExportTaskEmailNotificationRequest convertToUpdateExportTaskEmailRequest(String id) {
        return new UpdateExportTaskEmailNotificationRequest()
                .setId(id)
                .setEmailNotificationEnabled(StringUtils.notEmpty(email))
                .setEmail(email);
    }

    public String getEmail() {
        return email;
    }

    /**
     * Passes the email through StringUtils.safeString before trimming, so the convert methods and
     * the response read the trimmed value.
     */
    private void afterValidation() {
        this.email = StringUtils.safeString(email).trim();
    }
}
