package com.vmware.loginsight.aaa.vidb.common;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;

/**
 * Util class for generating the VIDB redirect url.
 *
 **/
public final class VIDBUrlHelper {

    public static String getFullRedirectUrl(String redirectUrlHost) {
        String protocol = "https://";
        String defaultPort = ":9443";
        String formattedHost = NetUtils.isIPv6(redirectUrlHost) ? "[" + redirectUrlHost + "]" : redirectUrlHost;
        if (!VirtualApplianceUtils.isVirtualAppliance()) {
            return protocol + formattedHost + defaultPort + Constants.LOGIN_REDIRECT_PATH;
        }
        return protocol + formattedHost + Constants.LOGIN_REDIRECT_PATH;
    }

}
