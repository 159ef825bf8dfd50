/*
 * Carries the connection and credential fields for a vIDB call and validates them as a set. Any
 * failure raises one bad-request exception that lists every failing field. Subclasses such as the
 * config request override validateRequest to make these rules conditional.
 */
package com.vmware.loginsight.api.providers.vidb.request;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

public class VIDBRequest {
    private String hostname;
    private Integer port;
    private String tenant;
    private String username;
    private String password;
    /**
     * Defaults to false and is not part of any validation chain shown, so an absent value means
     * false.
     */
    private boolean acceptCert = false;

    public void validateRequest() throws ApiProvidersException {
        // In this base form, hostname, tenant, username and password are always required. Port
        // stays optional because getPort supplies a value when it is unset.
        ValidationErrors vErrors = (new ValidationErrors())
                .requiredOf("hostname", String.class, true)
                .requiredOf("port", Integer.class, false)
                .requiredOf("tenant", String.class, true)
                .requiredOf("username", String.class, true)
                .requiredOf("password", String.class, true)
                .validate(this);
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
        }
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Integer getPort() {
        // Both null and 0 mean unset and read as 443. For example, setPort(0) then getPort() gives
        // 443, while setPort(8443) gives 8443. Callers such as the mapper never see the raw null
        // or 0.
        return port == null || port == 0 ? 443 : port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isAcceptCert() {
        return acceptCert;
    }

    public void setAcceptCert(boolean acceptCert) {
        this.acceptCert = acceptCert;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

}
