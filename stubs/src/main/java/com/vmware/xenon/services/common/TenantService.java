// Stand-in for the Xenon service framework's TenantService (the framework is not on Maven Central):
// the state of a tenant.
package com.vmware.xenon.services.common;

import com.vmware.xenon.common.ServiceDocument;

public class TenantService {

    public static class TenantState extends ServiceDocument {
        public String id;
        public String name;
    }
}
