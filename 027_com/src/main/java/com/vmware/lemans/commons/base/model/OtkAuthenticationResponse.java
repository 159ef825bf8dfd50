package com.vmware.lemans.commons.base.model;

/**
 * Response details for otk refresh
 */
public class OtkAuthenticationResponse {

    /**
     * Token expiration time in UTC.
     */
    public Long tokenExpirationTimeMicrosUtc;
}
