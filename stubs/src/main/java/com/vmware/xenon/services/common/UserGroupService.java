// Stand-in for the Xenon service framework's UserGroupService (the framework is not on Maven Central):
// a group of users given by a query.
package com.vmware.xenon.services.common;

import com.vmware.xenon.common.ServiceDocument;

public class UserGroupService {

    public static class UserGroupState extends ServiceDocument {
        public QueryTask.Query query;
    }
}
