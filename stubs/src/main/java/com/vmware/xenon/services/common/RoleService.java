// Stand-in for the Xenon service framework's RoleService (the framework is not on Maven Central): the
// actions a user group may take on a resource group.
package com.vmware.xenon.services.common;

import com.vmware.xenon.common.Service;
import com.vmware.xenon.common.ServiceDocument;

import java.util.Set;

public class RoleService {

    public enum Policy {
        ALLOW, DENY
    }

    public static class RoleState extends ServiceDocument {
        public String userGroupLink;
        public String resourceGroupLink;
        public Set<Service.Action> verbs;
        public Policy policy;
    }
}
