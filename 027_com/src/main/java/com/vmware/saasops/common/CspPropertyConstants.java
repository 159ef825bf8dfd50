/*
 * Defines the string keys for the CSP URI, the service auth ID and secret, and the service
 * redirect URI properties.
 */
package com.vmware.saasops.common;

/**
 * Constants for CSP authentication properties.
 */
public class CspPropertyConstants {
    public static final String CSP_URI = "cspUri";
    public static final String SERVICE_AUTH_ID = "serviceAuthId";
    public static final String SERVICE_AUTH_SECRET = "serviceAuthSecret";
    public static final String SERVICE_REDIRECT_URI = "serviceRedirectUri";
}
