/*
 * Carries an edit of the NSX Manager connection settings. The setters check nothing, so
 * validateRequest must be called before the fields are used. It turns any field errors into a
 * single BAD_REQUEST exception, so a caller either goes on with checked values or stops with the
 * full error list.
 */
package com.vmware.loginsight.api.providers.nsx;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody.ErrorCode;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

/**
 * Body of a change to the NSX Manager settings: hostname and username may be left out to keep the
 * stored ones; the password is always sent.
 */
public class NSXServerPatchRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    private String hostname;
    private String username;
    private String password;
    /**
     * This is false unless the body sets it, so leaving the field out means the certificate is not
     * accepted.
     */
    private boolean acceptCert = false;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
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

    public void validateRequest() throws ApiProvidersException {
        // Only hostname and password are checked; username and acceptCert pass through as sent.
        ValidationErrors errors = new ValidationErrors()
            .hostname("hostname", false)
            .password("password", true, false, false)
            .validate(this);

        // All field errors are gathered before this check, so one response reports every bad field
        // at once.
        if (errors.getErrors().size() > 0) {
            throw new ApiProvidersException(
                HttpResponseCode.BAD_REQUEST, ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Some fields have incorrect values");
        }
    }
}
