/*
 * Serves the Swagger descriptor, completing every request in authorizeRequest without any
 * authorization check.
 */
package com.vmware.saasops.services;

import com.vmware.xenon.common.Operation;
import com.vmware.xenon.swagger.SwaggerDescriptorService;

public class OsvcSwaggerService extends SwaggerDescriptorService {

    @Override
    public void authorizeRequest(Operation op) {
        op.complete();
    }
}
