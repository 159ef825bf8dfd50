// Stand-in for the Xenon service framework's SwaggerDescriptorService (the framework is not on Maven
// Central): lists the paths the host serves.
package com.vmware.xenon.swagger;

import com.vmware.xenon.common.Operation;
import com.vmware.xenon.common.StatelessService;

import java.util.Collections;

public class SwaggerDescriptorService extends StatelessService {

    @Override
    public void handleGet(Operation get) {
        get.setBody(Collections.singletonMap("paths", getHost().getServicePaths()));
        get.complete();
    }
}
