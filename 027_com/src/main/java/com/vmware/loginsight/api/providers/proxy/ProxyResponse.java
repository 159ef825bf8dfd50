/*
 * Outgoing view of a stored proxy that reports whether a password is set instead of exposing the
 * password itself.
 */
package com.vmware.loginsight.api.providers.proxy;

import com.vmware.loginsight.commons.Proxy;

import java.util.UUID;

public class ProxyResponse extends ProxyApiModel {

    /**
     * Filled from Proxy.getPasswordIsSet by the Proxy constructor; under the other constructors it
     * stays false unless set later.
     */
    private boolean passwordSet;

    public ProxyResponse() {}

    public ProxyResponse(UUID id, String name, String host, int port, String type, String username) {
        super(id, name, host, port, type, username);
    }

    public ProxyResponse(Proxy proxy) {
        super(proxy.getId(), proxy.getName(), proxy.getHostname(), proxy.getPort(), proxy.getType(), proxy.getUsername());
        passwordSet = proxy.getPasswordIsSet();
    }
    public boolean isPasswordSet() {
        return passwordSet;
    }

    public void setPasswordSet(boolean passwordSet) {
        this.passwordSet = passwordSet;
    }
}
