package com.vmware.loginsight.commons.security;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Full trust hostname verifier that simply trusts code
 * against any hostname.
 *
 */
public class FullTrustHostnameVerifier implements HostnameVerifier {

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
