/*
 * Carries the hostname, credentials and certificate-acceptance flag for adding or testing an NSX
 * Manager. NSXProvider calls validateRequest before building a config from the request.
 */
package com.vmware.loginsight.api.providers.nsx;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ErrorBody.ErrorCode;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

public class NSXServerPostRequest implements Serializable {
    private static final long serialVersionUID = 4070998331856934186L;

    private String hostname;
    private String username;
    private String password;
    /**
     * Defaults to false, so an untrusted certificate produces an error unless the client opts in.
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

    /**
     * Runs the hostname, required-username and password rules against this object. If any field
     * fails, a single 400 FIELD_ERROR exception is thrown that lists every failing field.
     */
    public void validateRequest() throws ApiProvidersException {
        ValidationErrors errors = new ValidationErrors()
            .hostname("hostname", true)
            .required("username")
            .password("password", true, false, false)
            .validate(this);

        if (errors.getErrors().size() > 0) {
            throw new ApiProvidersException(
                HttpResponseCode.BAD_REQUEST, ErrorCode.FIELD_ERROR,
                errors.getErrors(), "Some fields have incorrect values");
        }
    }
}
