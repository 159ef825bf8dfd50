/*
 * Binds one virtual IP to, or releases it from, a given interface on request: onEnable binds it if
 * it is not yet bound, and onDisable releases it if it is. Checking the bound state first makes
 * repeated calls harmless. Any NetworkInterfaceException is rethrown unchecked, with the IP and
 * interface in the message.
 */
package com.vmware.loginsight.net;

import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class LoopbackStaticIP {
    /**
     * Logs under the HighAvailabilityStaticIP logger, so these lines appear in that category.
     */
    private static final Logger logger = CustomLogger.getLogger(HighAvailabilityStaticIP.class);

    private final IVirtualNetworkInterface loopbackInterface;
    private final String ipAddr;

    public LoopbackStaticIP(final IVirtualNetworkInterface loopbackInterface,
                            final String ipAddr) {
        this.loopbackInterface = loopbackInterface;
        this.ipAddr = ipAddr;
    }

    public void onDisable() {
        try {
            // The bound check comes first because an implementation such as
            // LoopbackNetworkInterface throws when asked to release an unbound IP.
            if (this.loopbackInterface.isBoundVirtualIp(this.ipAddr)) {
                this.loopbackInterface.releaseVirtualIp(this.ipAddr);
            }
        } catch (NetworkInterfaceException e) {
            throw new RuntimeException("Error releasing " + this.ipAddr + " from loopback interface " + this
                    .loopbackInterface, e);
        }
    }

    public void onEnable() {
        try {
            if (this.loopbackInterface.isBoundVirtualIp(this.ipAddr)) {
                // The guard skips building the message when debug is off; this branch is reached
                // on every enable while the IP stays bound.
                if (logger.isDebugEnabled()) {
                    logger.debug("Virtual IP address already bound to loopback, IP: " + this.ipAddr);
                }
            } else {
                this.loopbackInterface.takeOverVirtualIp(this.ipAddr);
                logger.info("Bounded VIP: " + this.ipAddr + " to loopback interface: " + this.loopbackInterface);
            }
        } catch (NetworkInterfaceException e) {
            throw new RuntimeException("Error binding " + this.ipAddr + " to loopback interface " +
                                       this.loopbackInterface, e);
        }

    }

}
