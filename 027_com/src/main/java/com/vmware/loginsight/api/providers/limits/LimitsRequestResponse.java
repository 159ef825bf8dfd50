/*
 * Carries a limit's name, value and reference as strings, both as the edit request body and as the
 * response built from a LimitDef, and can check itself for a complete definition.
 */
package com.vmware.loginsight.api.providers.limits;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.errors.limits.LimitsError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.LimitDef;

import java.util.HashMap;

public class LimitsRequestResponse {

    private String name;
    private String value;
    private String reference;

    public LimitsRequestResponse(){}

    /**
     * Copies the three fields, so later changes to this object do not touch the LimitDef.
     */
    public LimitsRequestResponse(LimitDef limit){
        name = limit.getName();
        value = limit.getValue();
        reference = limit.getReference();
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getReference() {
        return this.reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @JsonIgnore
    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        return getValidationErrors(false);
    }

    /**
     * The name is declared required unless isTest is set, yet an empty name is rejected either
     * way. Any result this method returns has no errors, because every error throws instead.
     */
    public ValidationErrors getValidationErrors(boolean isTest) throws ApiProvidersException {
        ValidationErrors vErrors = new
                ValidationErrors()
                .requiredOf("name", String.class, !isTest)
                .validate(this);

        // Every validator failure, not only a missing name, is reported as the single EMPTY_NAME
        // error on "name".
        if (vErrors.hasErrors() || StringUtils.empty(this.getName())) {
            HashMap<String, LimitsError> errorDetails = new HashMap<>();
            errorDetails.put("name", LimitsError.EMPTY_NAME);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errorDetails,"Limit cannot be defined without a name");
        }

        // All three fields must be non-null, so a partial definition, such as a name with no
        // reference, is rejected with BAD_REQUEST.
        if (this.getName() == null || this.getValue() == null || this.getReference() == null)
        {
            HashMap<String, LimitsError> errorDetails = new HashMap<>();
            errorDetails.put("name/value/reference", LimitsError.BAD_REQUEST);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errorDetails,"Limit definition cannot have null values");
        }

        return vErrors;
    }
}
