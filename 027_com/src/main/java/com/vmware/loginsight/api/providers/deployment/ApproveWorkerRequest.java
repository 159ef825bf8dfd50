/*
 * Carries a decision on whether a pending worker node is approved, naming that worker by its
 * address, port and token. Callers fill it through the setters and then call getValidationErrors,
 * which runs one rule per field against this instance and returns the collected result.
 */
package com.vmware.loginsight.api.providers.deployment;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

public class ApproveWorkerRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String workerAddress;
    private Integer workerPort;
    private String workerToken;
    private Boolean approved;

    public String getWorkerAddress() {
        return workerAddress;
    }

    public void setWorkerAddress(String workerAddress) {
        this.workerAddress = workerAddress;
    }

    public Integer getWorkerPort() {
        return workerPort;
    }

    public void setWorkerPort(Integer workerPort) {
        this.workerPort = workerPort;
    }

    public String getWorkerToken() {
        return workerToken;
    }

    public void setWorkerToken(String workerToken) {
        this.workerToken = workerToken;
    }

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    /**
     * Builds a fresh ValidationErrors on each call, registers rules keyed by the field names
     * below, then validates this object. The port bounds match the full TCP port range, so 0 or
     * 65536 fall outside.
     */
    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors();
        vErrors.hostname("workerAddress", true)
                .range("workerPort", 1, 65535, true)
                .required("workerToken")
                .requiredOf("approved", Boolean.class, true)
                .validate(this);
        return vErrors;
    }

}
