/*
 * Holds a session's id, user name and login time as strings, exactly as given; nulls are accepted
 * and there are no setters.
 */
package com.vmware.vapi.core;

public class UserSession {

    private String id;
    private String userName;
    private String loginTime;

    public UserSession(String id, String userName, String loginTime) {
        this.id = id;
        this.userName = userName;
        this.loginTime = loginTime;
    }

    public String getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getLoginTime() {
        return loginTime;
    }
}
