/*
 * Carries the fields of a create or edit call for a log filter rule, each of which may be null
 * until defaults are applied. getValidationErrors checks presence, types and the name pattern.
 * convertToConfig then builds the stored rule, filling defaults and parsing the filter text into
 * an expression. LogFilterProvider calls them in that order, and on edit it fills missing fields
 * from the stored rule in between.
 */
package com.vmware.loginsight.api.providers.logFilter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.vmware.loginsight.api.errors.logFilter.LogFilterError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprConstraintHelper;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.MatchEverythingExpr;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.config.LogFilterRuleDef;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.util.HashMap;

public class LogFilterRequest
{
    private String name;
    /**
     * Wrapper types let an omitted field stay null, so edit can tell it apart from a supplied
     * value.
     */
    private Boolean enabled;
    private String filter;
    private Integer processingStage;
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public Boolean getEnabled() {
        return enabled;
    }
    
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
    
    public String getFilter() {
        return filter;
    }
    
    public void setFilter(String filter) {
        this.filter = filter;
    }
    
    /**
     * Converts constraint JSON into expression text and stores it as the filter.
     */
    public void setFilterFromConstraintJson(String constraintJson) {
        ExprNode expr = ExprConstraintHelper.constraintsJsonToExpr(constraintJson);
        if (expr == null) {
            // No expression from the constraints: fall back to a match-everything filter.
           expr = new MatchEverythingExpr();
        } 
        filter = expr.toString();
    }
    
    public Integer getProcessingStage() {
        return processingStage;
    }
    
    public void setProcessingStage(Integer processingStage) {
        this.processingStage = processingStage;
    }
    
    /**
     * Kept out of JSON serialization. Only the name's requiredness varies: true for add, false for
     * edit. A bad name pattern throws at once instead of joining the returned errors.
     */
    @JsonIgnore
    public ValidationErrors getValidationErrors(boolean requireName) throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors()
            .requiredOf("enabled", Boolean.class, false)
            .requiredOf("name", String.class, requireName)
            .requiredOf("filter", String.class, false)
            .requiredOf("processingStage", Integer.class, false)
            .validate(this);
        
        // The pattern check runs when a name is required and the basic checks passed, or when the
        // name is optional but given. A missing required name is left to the collected errors, and
        // an absent optional name is skipped.
        if ((!vErrors.hasErrors() && requireName) || (!requireName && name != null)) {
            try {
                // A mismatch makes Preconditions throw IllegalArgumentException, which becomes a
                // 400 with NAME_PATTERN_ERROR on the name field.
                Preconditions.checkArgument(LogFilterRuleDef.LOG_FILTER_RULE_NAME_PATTERN.matcher(name).matches());
            } catch (IllegalArgumentException ex) {
                HashMap<String, LogFilterError> errorDetails = new HashMap<>();
                errorDetails.put("name", LogFilterError.NAME_PATTERN_ERROR);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                                ErrorBody.ErrorCode.FIELD_ERROR,
                                                errorDetails,
                                                "Invalid name. Name must contain only letter, digit, underscore(_) or dash(-) characters");
            }
        }
        
        return vErrors;
    }
    
    public LogFilterRuleDef convertToConfig() throws ApiProvidersException {
        // When a field is omitted, enabled defaults to true and the processing stage to 1000.
        Boolean enabled = getEnabled() != null ? getEnabled() : true;
        
        int processingStage = getProcessingStage() != null ? getProcessingStage() : 1000;
        
        Parser filterParser = new Parser(new DefaultParserContext());
        // A null or empty filter is not parsed and leaves an EmptyFilterExpr.
        ExprNode filterExpr = new EmptyFilterExpr();
        if (StringUtils.notEmpty(getFilter())){
            try {
                // A parse failure becomes a 400 keyed to the filter field.
                filterExpr = filterParser.parse(getFilter());
            } catch (ParseError e) {
                HashMap<String, LogFilterError> errorDetails = new HashMap<>();
                errorDetails.put("filter", LogFilterError.INCORRECT_FILTER);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                                                ErrorBody.ErrorCode.FIELD_ERROR,
                                                errorDetails,
                                                "Incorrect filter expression format");
            }
        }
        
        return new LogFilterRuleDef(getName(), filterExpr, enabled, processingStage);
    }
}
