/*
 * Holds process-wide mutable state: a Lemans client per access key and two port counters.
 */
package com.vmware.log.forwarder.lemansclient;

import com.vmware.lemans.client.gateway.LemansClient;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class LemansClientState {
    public static Map<String, LemansClient> accessKeyVsLemansClient = new HashMap<>();
    /**
     * Port counters start at 7000 and 5000 and can be read and incremented atomically.
     */
    public static AtomicInteger lemansClientLatestPort = new AtomicInteger(7000);

    public static AtomicInteger vRLIOnPremForwarderlemansClientLatestPort = new AtomicInteger(5000);
}
