package com.vmware.lemans.common;

/**
 * A token provider for authentication
 */
public interface TokenProvider {
    /**
     * Returns the token
     * @return the returned accessToken string
     */
    String getToken();
}
