/*
 * Request to join an existing cluster, naming the master host and port and whether its certificate
 * is accepted. getValidationErrors checks only the host name and port; acceptCert is not validated
 * here.
 */
package com.vmware.loginsight.api.providers.deployment;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

public class JoinClusterRequest implements Serializable {
    private static final long serialVersionUID = -3517461788776750925L;

    private String masterFQDN;
    /**
     * Set to 16520 when the object is built with the no-argument constructor, so a request that
     * never sets the port still falls inside the 1 to 65535 range; setting null replaces this
     * default.
     */
    private Integer masterPort = 16520;
    private Boolean acceptCert;

    public Boolean getAcceptCert() {
        return acceptCert;
    }

    public void setAcceptCert(Boolean acceptCert) {
        this.acceptCert = acceptCert;
    }

    public String getMasterFQDN() {
        return masterFQDN;
    }

    public void setMasterFQDN(String masterFQDN) {
        this.masterFQDN = masterFQDN;
    }

    public Integer getMasterPort() {
        return masterPort;
    }

    public void setMasterPort(Integer masterPort) {
        this.masterPort = masterPort;
    }

    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors();
        vErrors.hostname("masterFQDN", true)
                .range("masterPort", 1, 65535, false)
                .validate(this);
        return vErrors;
    }
}
