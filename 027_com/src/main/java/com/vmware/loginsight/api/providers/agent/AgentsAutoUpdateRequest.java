/*
 * Request body that turns agent auto-update on or off. Callers run validateRequest before using
 * the flag.
 */
package com.vmware.loginsight.api.providers.agent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

public class AgentsAutoUpdateRequest {

    /**
     * Uses Boolean rather than boolean so an absent value stays null instead of silently becoming
     * false.
     */
    private Boolean enable;

    public AgentsAutoUpdateRequest() {
    }

    public AgentsAutoUpdateRequest(boolean enable) {
        this.enable = enable;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    /**
     * Builds the validation rule for enable and runs it against this object. Any reported error
     * becomes a BAD_REQUEST ApiProvidersException that carries the field errors.
     */
    @JsonIgnore
    public void validateRequest() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors()
                .requiredOf("enable", Boolean.class, true)
                .validate(this);
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Incorrect request parameters.");
        }
    }
}
