/*
 * Holds the string fields of a rule create or edit request, checks them with validateRequest and
 * turns them into a LogMaskRuleDef with convertToConfig. convertToConfig parses the filter text
 * into an expression and compiles the selector into a Pattern, defaulting enabled to true and the
 * mask value to empty. LogMaskProvider calls validateRequest first; edit then fills any null
 * fields from the stored rule before calling convertToConfig.
 */
package com.vmware.loginsight.api.providers.logMask;

import com.google.common.base.Preconditions;
import com.vmware.loginsight.api.errors.logMask.LogMaskError;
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
import com.vmware.loginsight.config.LogMaskRuleDef;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.util.HashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Represents the data model for mask rule configuration request
 */
public class LogMaskRequest {

    private String name;
    private Boolean enabled;
    /**
     * Filter expression text; null or empty means an EmptyFilterExpr is used in convertToConfig.
     */
    private String applyLogsFilter;
    private String fieldName;
    /**
     * Regex text that convertToConfig requires to compile and to have at least one capture group.
     */
    private String selector;
    private String maskValue;
    
    public LogMaskRequest() {

    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setApplyLogsFilter(String applyLogsFilter) {
        this.applyLogsFilter = applyLogsFilter;
    }
    
    /**
     * Converts constraint JSON to an expression and stores its text; a null expression is replaced
     * by a MatchEverythingExpr first.
     */
    public void setApplyLogsFilterFromConstraintJson(String constraintJson) {
    	ExprNode expr = ExprConstraintHelper.constraintsJsonToExpr(constraintJson);
    	if (expr == null) {
    		expr = new MatchEverythingExpr();
    	}
        applyLogsFilter = expr.toString();
    }

    public String getApplyLogsFilter() {
        return applyLogsFilter;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getSelector() {
        return selector;
    }

    public void setMaskValue(String value) {
        maskValue = value;
    }

    public String getMaskValue() {
        return maskValue;
    }

    public void validateRequest(boolean require) throws ApiProvidersException {
        // The third argument of each requiredOf is the require flag for name, fieldName and
        // selector and false for enabled, applyLogsFilter and maskValue.
        ValidationErrors vErrors = new ValidationErrors()
                .requiredOf("enabled", Boolean.class, false)
                .requiredOf("name", String.class, require)
                .requiredOf("applyLogsFilter", String.class, false)
                .requiredOf("fieldName", String.class, require)
                .requiredOf("selector", String.class, require)
                .requiredOf("maskValue", String.class, false)
                .validate(this);

        // For a create, the name pattern is checked only when the required checks passed, so a
        // missing name is reported through vErrors instead. For an edit, it is checked only when a
        // name was given.
        if((!vErrors.hasErrors() && require) || (!require && name!=null)) {
        	try {
            Preconditions.checkArgument(LogMaskRuleDef.LOG_MASK_RULE_NAME_PATTERN.matcher(name)
                                                       .matches());
            	}
            catch(IllegalArgumentException ex){
            	// Preconditions.checkArgument throws IllegalArgumentException on a mismatch, which
            	// becomes 400 with a "name" field error ahead of any other validation errors.
            	HashMap<String, LogMaskError> errorDetails = new HashMap<>();
                errorDetails.put("name", LogMaskError.NAME_PATTERN_ERROR);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "Name must match to '^[a-zA-Z0-9_-]*$' pattern");
        }
        }
        // All remaining field errors are reported together in one 400.
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Incorrect request parameters");
        }
    }

    public LogMaskRuleDef convertToConfig() throws ApiProvidersException {
    	Pattern selectorPattern = null;
        // Unset enabled defaults to true, and an unset mask value defaults to an empty mask value.
        Boolean enabled = getEnabled() != null ? getEnabled() : true;
        String maskValue = getMaskValue() != null ? getMaskValue() : "";
        Parser filterParser = new Parser(new DefaultParserContext());
        ExprNode applyLogsFilterExpr = new EmptyFilterExpr();
        
        // The filter is parsed only when it has text; a ParseError becomes 400 on the
        // "applyLogsFilter" field.
        if (StringUtils.notEmpty(getApplyLogsFilter())) {
            try {
            	applyLogsFilterExpr = filterParser.parse(getApplyLogsFilter());
            } catch(ParseError e) {
            	HashMap<String, LogMaskError> errorDetails = new HashMap<>();
            	errorDetails.put("applyLogsFilter", LogMaskError.INCORRECT_APPLY_LOGS_FILTER_EXPRESSION);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                        ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "Incorrect apply logs filter expression format");
            }
        }
        try {
            selectorPattern = Pattern.compile(selector);    
            // groupCount reflects the compiled pattern regardless of the input text, so an empty
            // matcher is enough. For example, "pwd=(\\S+)" has one group and passes, while
            // "pwd=\\S+" has none and is refused.
            if(selectorPattern.matcher("").groupCount() == 0) {
                HashMap<String, LogMaskError> errorDetails = new HashMap<>();
                errorDetails.put("selector", LogMaskError.INCORRECT_SELECTOR);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                        ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "Incorrect selector. It must have at least one capture group");
            }
        } catch(PatternSyntaxException ex) {
            HashMap<String, LogMaskError> errorDetails = new HashMap<>();
            errorDetails.put("selector", LogMaskError.INCORRECT_SELECTOR);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "Incorrect selector regex expression");
        }
        // No id is passed; the rule is built from the name and the converted values.
        return new LogMaskRuleDef(name, applyLogsFilterExpr, fieldName, selectorPattern, maskValue, enabled);
    }
}
