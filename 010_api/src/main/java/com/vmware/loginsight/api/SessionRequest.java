/*
 * Plain request body carrying a username, a password and a provider for opening a session.
 */
package com.vmware.loginsight.api;

public class SessionRequest {
    public String username;
    public String password;
    public String provider;
}
