// Stand-in for the Xenon service framework's ServiceDocumentDescription (the framework is not on
// Maven Central): the routes a service documents.
package com.vmware.xenon.common;

import java.util.List;
import java.util.Map;

public class ServiceDocumentDescription {
    public Map<Service.Action, List<RequestRouter.Route>> serviceRequestRoutes;
}
