package com.vmware.loginsight.api.providers.fips;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;

/**
 * FIPS mode as read and as requested: {"enabled": true|false}. The field is required in a request.
 */
public class FipsModeRequestAndResponse {

    private Boolean enabled;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    @JsonIgnore
    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        return new ValidationErrors()
                .requiredOf("enabled", Boolean.class, true)
                .validate(this);
    }
}
