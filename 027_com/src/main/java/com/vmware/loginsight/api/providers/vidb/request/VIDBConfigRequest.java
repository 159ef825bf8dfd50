/*
 * Extends the base vIDB request with an enabled flag and a redirect URL, and replaces the base
 * validation so that connection fields are required only when enabled.
 */
package com.vmware.loginsight.api.providers.vidb.request;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

public class VIDBConfigRequest extends VIDBRequest {
    private boolean enabled;
    private String redirectUrl;

    @Override
    public void validateRequest() throws ApiProvidersException {
        // The enabled flag itself is always required, and port is never required. Hostname,
        // tenant, username and password become mandatory only when isEnabled() is true. The
        // redirect URL is checked against the addresses from ApiProvidersHelper.getVipAddresses(),
        // with isEnabled() passed as the check's flag.
        ValidationErrors vErrors = (new ValidationErrors())
                .requiredOf("enabled", Boolean.class, true)
                .hostname("hostname", isEnabled())
                .requiredOf("port", Integer.class, false)
                .requiredOf("tenant", String.class, isEnabled())
                .requiredOf("username", String.class, isEnabled())
                .requiredOf("password", String.class, isEnabled())
                .isInSet("redirectUrl", ApiProvidersHelper.getVipAddresses(), isEnabled(),false)
                .validate(this);
        // Errors are collected across the whole chain first, so the single BAD_REQUEST lists every
        // failing field at once.
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

}
