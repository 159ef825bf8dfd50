// Stand-in for the Xenon service framework's NodeGroupUtils (the framework is not on Maven Central):
// the plain host is a group of one node, so a started factory is available at once.
package com.vmware.xenon.services.common;

import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServiceHost;

public class NodeGroupUtils {

    public static void registerForReplicatedServiceAvailability(ServiceHost host, Operation op, String servicePath,
            String nodeSelectorPath) {
        if (host.isFactoryStarted(servicePath)) {
            op.complete();
        } else {
            op.fail(new IllegalStateException("Service not started: " + servicePath));
        }
    }
}
