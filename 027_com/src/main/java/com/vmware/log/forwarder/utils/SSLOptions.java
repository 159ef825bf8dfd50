/*
 * Key store options whose store type comes from the constructor argument.
 */
package com.vmware.log.forwarder.utils;

import io.vertx.core.net.JksOptions;

public class SSLOptions extends JksOptions {
    public SSLOptions(String type) {
        super();
        setType(type);
    }
}
