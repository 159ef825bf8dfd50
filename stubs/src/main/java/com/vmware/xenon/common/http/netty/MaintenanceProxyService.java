// Stand-in for the Xenon service framework's MaintenanceProxyService (the framework is not on Maven
// Central): calls a maintenance handler once a second on the host's scheduler.
package com.vmware.xenon.common.http.netty;

import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.ServiceHost;
import com.vmware.xenon.common.UriUtils;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class MaintenanceProxyService {

    public static void start(ServiceHost host, Consumer<Operation> handler) {
        host.getScheduledExecutor().scheduleAtFixedRate(
                () -> handler.accept(Operation.createPost(UriUtils.buildUri(host.getUri(), "maintenance"))),
                1, 1, TimeUnit.SECONDS);
    }
}
