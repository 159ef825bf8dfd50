/*
 * Stand-in for the Operations (vROps) suite-api client library's Privilege model, written from its callers here
 * (inventory sync, alert notifications, adapter registration, metric push): only the members they use.
 * The client reads and writes its fields as JSON.
 */
package com.vmware.ops.api.model.auth;

import java.util.ArrayList;
import java.util.List;

public class Privilege {
    private String key;

    public String getKey() {
        return key;
    }

    public static class Privileges {
        private List<Privilege> privileges = new ArrayList<>();

        public List<Privilege> getPrivileges() {
            return privileges;
        }
    }
}
