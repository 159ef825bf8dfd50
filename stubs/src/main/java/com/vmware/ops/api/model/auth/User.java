/*
 * Stand-in for the Operations (vROps) suite-api client library's User model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.auth;

import java.util.ArrayList;
import java.util.List;

public class User {
    private String username;
    private List<String> roleNames = new ArrayList<>();

    public String getUsername() {
        return username;
    }

    public List<String> getRoleNames() {
        return roleNames;
    }

    public static class Users {
        private List<User> users = new ArrayList<>();

        public List<User> getUsers() {
            return users;
        }
    }
}
