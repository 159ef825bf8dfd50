// Stand-in for the Xenon service framework's ResourceGroupService (the framework is not on Maven
// Central): a group of documents given by a query.
package com.vmware.xenon.services.common;

import com.vmware.xenon.common.ServiceDocument;

public class ResourceGroupService {

    public static class ResourceGroupState extends ServiceDocument {
        public QueryTask.Query query;
    }
}
