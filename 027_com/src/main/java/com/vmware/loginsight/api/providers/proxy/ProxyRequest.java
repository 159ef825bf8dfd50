/*
 * Request body for creating, editing and testing a proxy; it adds a password and a force flag to
 * the fields of ProxyApiModel. validateRequest checks the fields before the provider acts, and
 * createProxy turns the request into the stored Proxy.
 */
package com.vmware.loginsight.api.providers.proxy;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.Proxy;

import java.util.UUID;

public class ProxyRequest extends ProxyApiModel {
    /**
     * Empty by default, which ProxyProvider.edit treats as a signal to keep the stored password.
     */
    private String password = "";
    /**
     * When true, add and edit in ProxyProvider skip the connection test.
     */
    private boolean force = false;

    public ProxyRequest() {
    }

    public ProxyRequest(UUID id, String proxyName, String host, int port, String type, String username, String password) {
        super(id, proxyName, host, port, type, username);
        this.password = password;
    }

    public ProxyRequest(UUID id, String proxyName, String host, int port, String type, String username, String password, boolean force) {
        super(id, proxyName, host, port, type, username);
        this.password = password;
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Shorthand for validation outside a test request.
     */
    public void validateRequest(boolean isRequired) throws ApiProvidersException {
        validateRequest(isRequired, false);
    }

    public void validateRequest(boolean isRequired, boolean isTestRequest) throws ApiProvidersException {
        // name is required only when isRequired is true and this is not a test; hostname and port
        // are required only when isRequired is true; username and password are never required. The
        // port must lie in 0 to 65535.
        ValidationErrors validationErrors = new ValidationErrors()
                .requiredOf("name", String.class, !isTestRequest && isRequired)
                .hostname("hostname", isRequired)
                .range("port", 0, 65535, isRequired)
                .requiredOf("username", String.class, false)
                .requiredOf("password", String.class, false)
                .validate(this);

        if (validationErrors.hasErrors()) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR,
                    validationErrors.getErrors(),
                    "Incorrect request parameters"
            );
        }
    }

    /**
     * checks if proxy authentication is required
     * Authentication credentials are considered to be provided if both username and password
     * are set. Otherwise the proxy configuration is considered to not involve authentication.
     *
     * @return true if authentication is required, false otherwise
     */
    public boolean isAuthenticationRequired() {
        // Both username and password must be non-empty, so a username with an empty password
        // counts as no authentication.
        return !getUsername().isEmpty() && !getPassword().isEmpty();
    }

    public Proxy createProxy() {
        // The type is always set to HTTP, whatever getType holds.
        return new Proxy(this.getId(), this.getName(), this.getHostname(), this.getPort(),
                java.net.Proxy.Type.HTTP.name(), this.getUsername(), this.getPassword());
    }
}
