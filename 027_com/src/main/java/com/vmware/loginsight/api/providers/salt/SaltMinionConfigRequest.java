/*
 * Carries a salt-minion configuration submitted to the API and checks it before use.
 * validateRequest collects field errors and turns any of them into a single BAD_REQUEST
 * ApiProvidersException. The master list is not checked here.
 */
package com.vmware.loginsight.api.providers.salt;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.util.List;

public class SaltMinionConfigRequest {

    /**
     * Only these masterType strings pass isInSet. The validator also receives two boolean flags,
     * whose meaning is set by ValidationErrors.
     */
    private static final List<String> ALLOWED_MASTER_TYPE_VALUES = List.of("str", "failover", "func", "disable");

    private List<String> master;

    private String masterType;

    private Integer retryDns;

    private Integer retryDnsCount;

    public void validateRequest() throws ApiProvidersException {
        // The retryDnsCount check runs once, while the builder chain is built, and its boolean
        // result is passed to requiredOf as the condition for retryDns. For example, a
        // retryDnsCount of 3 passes true, while 0 or null pass false.
        ValidationErrors vErrors = new ValidationErrors()
                .isInSet("masterType", ALLOWED_MASTER_TYPE_VALUES, false, true)
                .requiredOf("retryDns", Integer.class, isRetryDnsCountNotNullAndNotZero())
                .validate(this);
        if (vErrors.hasErrors())
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
    }

    public List<String> getMaster() {
        return master;
    }

    public void setMaster(List<String> master) {
        this.master = master;
    }

    public String getMasterType() {
        return masterType;
    }

    public void setMasterType(String masterType) {
        this.masterType = masterType;
    }

    public Integer getRetryDns() {
        return retryDns;
    }

    public void setRetryDns(Integer retryDns) {
        this.retryDns = retryDns;
    }

    public Integer getRetryDnsCount() {
        return retryDnsCount;
    }

    public void setRetryDnsCount(Integer retryDnsCount) {
        this.retryDnsCount = retryDnsCount;
    }

    private boolean isRetryDnsCountNotNullAndNotZero() {
        return retryDnsCount != null && retryDnsCount != 0;
    }
}
