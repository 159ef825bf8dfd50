/*
 * Serves the REST operations for log filter rules: listing, lookup by id, adding one rule or a
 * batch, editing and deleting rules held in the LogFilterConfig section. Each operation loads the
 * section through loadConfig and works on its rule list in memory. For changes, it writes the
 * whole section back through saveConfig before logging an audit entry. add, edit and delete are
 * synchronized on the provider object so their load-modify-save sequences do not interleave, and
 * addBatch routes every item through add. Failures surface as ApiProvidersException carrying an
 * HTTP status, an error code and per-field error details.
 */
package com.vmware.loginsight.api.providers.logFilter;

import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.api.errors.logFilter.LogFilterError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogFilterConfig;
import com.vmware.loginsight.config.LogFilterRuleDef;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.IntStream;

/**
 * Used as one shared instance from getInstance; it keeps no rule data of its own, so every call
 * reads the current config section.
 */
public class LogFilterProvider
{
    /**
     * Shared across instances; records the executor of each successful add, edit or delete.
     */
    private static final AuditLogger auditLogger = new AuditLogger();
    /**
     * Upper bound on stored rules, checked by add; with 5 rules stored, a sixth add fails with
     * LIMIT_ERROR, which addBatch treats as ending the batch.
     */
    public static final int MAX_LOG_FILTER_RULE_COUNT = 5;
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LogFilterProvider instance = null;
    
    public static synchronized LogFilterProvider getInstance() {
        if (instance == null) {
            instance = new LogFilterProvider();
        }
        return instance;
    }
    
    /**
     * Converts each stored rule, in config order, into a response object; an empty section yields
     * an empty list.
     */
    public List<LogFilterResponse> getAll() throws ApiProvidersException {
        List<LogFilterRuleDef> logFilterRules = loadConfig().getLogFilterRules();
        List<LogFilterResponse> response = new ArrayList<>(logFilterRules.size());
        for (LogFilterRuleDef logFilterRuleDef : logFilterRules) {
            response.add(new LogFilterResponse(logFilterRuleDef));
        }
        return response;
    }

    /**
     * Returns the first rule whose stored id equals the argument; a scan that finds nothing ends
     * in NOT_FOUND.
     */
    public LogFilterResponse getById(String logFilterId) throws ApiProvidersException {
        for (LogFilterRuleDef logFilterRuleDef : loadConfig().getLogFilterRules()) {
            if (logFilterRuleDef.getId().equals(logFilterId)) {
                return new LogFilterResponse(logFilterRuleDef);
            }
        }
        
        // The field map keys the error to id so the client can tell which input was wrong.
        HashMap<String, Enum<?>> errorDetails = new HashMap<>();
        errorDetails.put("id", LogFilterError.NOT_EXISTS);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                                        ErrorBody.ErrorCode.FIELD_ERROR,
                                        errorDetails,
                                        "No such log filter rule was found");
    }
    
    /**
     * Validation runs before the config is loaded, with the name required. The limit check comes
     * before the duplicate-name check, so a full list reports LIMIT_ERROR even for a repeated
     * name.
     */
    public synchronized String add(LogFilterRequest request, RBACUser executor) throws ApiProvidersException {
        validateRequest(request, true);
        String response = "Successfully added log filter rule.";
        LogFilterConfig configSection = loadConfig();
        List<LogFilterRuleDef> logFilters = configSection.getLogFilterRules();
        if (logFilters.size() >= MAX_LOG_FILTER_RULE_COUNT) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                            ErrorBody.ErrorCode.LIMIT_ERROR,
                                            null,
                                            String.format("more than %s log filters are not supported", MAX_LOG_FILTER_RULE_COUNT));
        }
        
        // Names are compared case-sensitively with equals; a clash gives 409 CONFLICT.
        if (logFilters.stream().anyMatch(existing -> existing.getName().equals(request.getName()))) {
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("name", LogFilterError.ALREADY_EXISTS);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                                            ErrorBody.ErrorCode.FIELD_ERROR,
                                            errorDetails,
                                            "Log filter rule with specified name already exists");
        }

        // Conversion throws on an unparsable filter, and in that case nothing has been added or
        // saved.
        LogFilterRuleDef logFilterDef = request.convertToConfig();
        logFilters.add(logFilterDef);
        
        // The whole section, untouched rules included, is written back; the audit entry follows
        // only after the save returns.
        saveConfig(configSection);
        
        auditLogger.logAudit("Added new log filter rule: '" + logFilterDef.getName() + "'.", executor);
        return response;
    }

    /**
     * Not synchronized itself; each item goes through the synchronized add, so other callers can
     * change the rule list between items. Per-item results are returned only when at least one
     * item failed.
     */
    public com.vmware.loginsight.api.providers.BatchConfigResponse addBatch(LogFilterRequestBatch requestBatch, RBACUser executer) throws ApiProvidersException {
        BatchConfigResponse batchConfigResponse = new BatchConfigResponse();
        int exceptionCount = 0;
        ArrayList<LogFilterRequest> logFilters = requestBatch.getLogFilters();
        for (LogFilterRequest request : logFilters) {
            try {
                String response = add(request, executer);
                batchConfigResponse.addResponse(request.getName(), ResponseCode.CREATED.getValue(), response);
            } catch (ApiProvidersException exception) {
                exceptionCount++;
                // Non-limit failures such as validation errors or duplicate names are recorded for
                // that item, and the loop moves on to the next.
                if (exception.getErrorBody().getErrorCode() != ErrorBody.ErrorCode.LIMIT_ERROR) {
                    batchConfigResponse.addResponse(request.getName(), exception.getHttpResponseCode().getStatusCode(),
                            exception.getErrorBody().getErrorMessage());
                } else {
                    // Once the limit is hit, this item and every later one get the limit error.
                    // Example: with 3 stored rules and 4 requests, items 0 and 1 are added, item 2
                    // fails, and items 2 and 3 are both reported with the limit error.
                    int pos = logFilters.indexOf(request);
                    List<LogFilterRequest> extraConfigsList = logFilters.subList(pos, logFilters.size());
                    for (LogFilterRequest logFilterRequest : extraConfigsList) {
                        batchConfigResponse.addResponse(
                                logFilterRequest.getName(), exception.getHttpResponseCode().getStatusCode(),
                                exception.getErrorBody().getErrorMessage());
                    }
                    // The sublist spans the whole batch only when the first item failed on the
                    // limit, meaning nothing was added; the call then fails with 400, carrying the
                    // per-item results.
                    if (extraConfigsList.size() == logFilters.size()) {
                        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                ErrorBody.ErrorCode.LIMIT_ERROR, batchConfigResponse, null);
                    }
                    // Ends the loop, because the items after the limit were already reported
                    // above.
                    break;
                }
            }
        }
        // Any failure keeps the full multistatus, successes included; an empty one tells the
        // caller every item was created.
        boolean configsAreSuccessful = exceptionCount == 0;
        if (configsAreSuccessful) {
            batchConfigResponse.getMultistatus().clear();
        }
        return batchConfigResponse;
    }
    
    /**
     * The name is optional here. An omitted name, enabled flag, filter or stage is taken from the
     * stored rule, so a request with only enabled=false disables the rule and keeps its filter and
     * stage.
     */
    public synchronized void edit(LogFilterRequest request, String logFilterRuleId, RBACUser executor) throws ApiProvidersException {
        validateRequest(request, false);
        // Checked after validation, so an invalid body is reported before a missing id.
        if (logFilterRuleId == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                            ErrorBody.ErrorCode.FIELD_ERROR,
                                            "No filter rule ID was specified");
        }
        
        LogFilterConfig configSection = loadConfig();
        List<LogFilterRuleDef> logFilters = configSection.getLogFilterRules();
        
        // Keeps the index of the first rule with this id so the rule can be replaced at the same
        // position.
        OptionalInt edited = IntStream.range(0, logFilters.size()).filter(i -> logFilterRuleId.equals(logFilters.get(i).getId())).findFirst();
        if (!edited.isPresent()) {
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("id", LogFilterError.NOT_EXISTS);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                                            ErrorBody.ErrorCode.FIELD_ERROR,
                                            errorDetails,
                                            "No such log filter rule to edit");
        }
        
        LogFilterRuleDef target = logFilters.get(edited.getAsInt());
        // A supplied name must equal the stored one, so rules cannot be renamed through edit.
        if (request.getName() != null && !target.getName().equals(request.getName())) {
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("name", LogFilterError.NAME_MUST_BE_UNIQUE);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                            ErrorBody.ErrorCode.FIELD_ERROR,
                                            errorDetails,
                                            "Log filter name cannot be changed");
        }
        // Gives the rebuilt rule the stored name even when the request omitted it.
        request.setName(target.getName());
        
        if (request.getEnabled() == null) {
            request.setEnabled(target.getEnabled());
        }
        
        if (request.getFilter() == null) {
            // The stored expression is turned back into text so that convertToConfig parses it the
            // same way as a supplied filter.
            request.setFilter(target.getFilter().toString());
        }
        
        if (request.getProcessingStage() == null) {
            request.setProcessingStage(target.getProcessingStage());
        }
        
        LogFilterRuleDef logFilter = request.convertToConfig();
        // When the rebuilt rule equals the stored one, the method returns without saving or
        // auditing.
        if (logFilter.equals(target)) {
            return;
        }
        
        // Replaces the rule at the found index, keeping the rule order.
        logFilters.set(edited.getAsInt(), logFilter);
        
        saveConfig(configSection);
        
        auditLogger.logAudit("Updated log filter rule: '" + logFilter.getName() + "'.", executor);
    }
    
    /**
     * Removes through the iterator, which avoids a ConcurrentModificationException while looping
     * over the list.
     */
    public synchronized void delete(String logFilterRuleId, RBACUser executor) throws ApiProvidersException {
        LogFilterConfig configSection = loadConfig();
        List<LogFilterRuleDef> logFilterRules = configSection.getLogFilterRules();
        
        for (Iterator<LogFilterRuleDef> iterator = logFilterRules.iterator(); iterator.hasNext();) {
            LogFilterRuleDef logFilterRule = iterator.next();
            if (logFilterRule.getId().equals(logFilterRuleId)) {
                iterator.remove();
                // Save and audit happen inside the loop and return at once, so at most one rule is
                // removed.
                saveConfig(configSection);
                auditLogger.logAudit("Removed log filter rule: '" + logFilterRule.getName() + "'.", executor);
                return;
            }
        }

        // Reached only when no stored id matched.
        HashMap<String, Enum<?>> errorDetails = new HashMap<>();
        errorDetails.put("id", LogFilterError.NOT_EXISTS);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                                        ErrorBody.ErrorCode.FIELD_ERROR,
                                        errorDetails,
                                        "No such log filter rule to delete");
    }
    
    /**
     * Protected hooks over ApiProvidersHelper; every load and save in this class goes through this
     * method and loadConfig.
     */
    protected void saveConfig(IConfigSectionHandler newConfig) throws ApiProvidersException {
        ApiProvidersHelper.saveConfig(newConfig);
    }
    
    protected LogFilterConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(LogFilterConfig.class);
    }
    
    /**
     * Collected field errors become a single 400, while a bad name pattern throws directly from
     * getValidationErrors instead.
     */
    private void validateRequest(LogFilterRequest request, boolean requireName) throws ApiProvidersException {
        ValidationErrors errors = request.getValidationErrors(requireName);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                            ErrorBody.ErrorCode.FIELD_ERROR,
                                            errors.getErrors(),
                                            "Incorrect request parameters");
        }
    }
}
