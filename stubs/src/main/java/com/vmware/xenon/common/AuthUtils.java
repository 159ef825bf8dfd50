// Stand-in for the Xenon service framework's AuthUtils (the framework is not on Maven Central): the
// authorization services run on the host itself.
package com.vmware.xenon.common;

import java.net.URI;

public class AuthUtils {

    public static URI buildAuthProviderHostUri(ServiceHost host, String path) {
        return UriUtils.buildUri(host.getUri(), path);
    }
}
