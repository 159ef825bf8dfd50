/*
 * Stand-in for the Operations (vROps) suite-api client library's UserAndAuthManagementClient, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * Each call is one request through the Client under its server URL.
 */
package com.vmware.ops.api.client.controllers;

import com.vmware.ops.api.client.Client;
import com.vmware.ops.api.model.auth.AuthToken;
import com.vmware.ops.api.model.auth.Privilege;
import com.vmware.ops.api.model.auth.User;
import com.vmware.ops.api.model.auth.UsernamePassword;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class UserAndAuthManagementClient {
    private final Client client;

    public UserAndAuthManagementClient(Client client) {
        this.client = client;
    }

    public AuthToken acquireToken(UsernamePassword credentials) {
        return client.acquireToken(credentials);
    }

    /** The signed-in user, or null when the server does not name one. */
    public User getCurrentUser() {
        return client.send("GET", "/api/auth/currentuser", null, null, User.class);
    }

    public User.Users getUsers(UUID[] ids, String[] roleNames, String[] usernames) {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("id", Arrays.asList((Object[]) ids));
        query.put("roleName", Arrays.asList(roleNames));
        query.put("username", Arrays.asList(usernames));
        return client.send("GET", "/api/auth/users", query, null, User.Users.class);
    }

    public Privilege.Privileges getRolePrivileges(String roleName) {
        return client.send("GET", "/api/auth/roles/" + Client.encode(roleName) + "/privileges", null, null,
                Privilege.Privileges.class);
    }
}
