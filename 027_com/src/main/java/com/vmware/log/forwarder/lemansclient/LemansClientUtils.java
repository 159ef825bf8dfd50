/*
 * Shares one gateway client per access key; initializeVertxLemansClient is synchronized, so
 * callers with the same key get the same client, and a later call with another URL but a known key
 * returns the existing client.
 */
package com.vmware.log.forwarder.lemansclient;

import com.vmware.lemans.client.gateway.LemansClient;

import java.net.URI;

/**
 * Creates the gateway client of an access key once and keeps it in LemansClientState.
 */
public class LemansClientUtils {

    private static final LemansClientUtils INSTANCE = new LemansClientUtils();

    public static LemansClientUtils getInstance() {
        return INSTANCE;
    }

    public synchronized LemansClient initializeVertxLemansClient(String url, String accessKey) {
        LemansClient client = LemansClientState.accessKeyVsLemansClient.get(accessKey);
        if (client == null) {
            client = new LemansClient(URI.create(url), accessKey);
            LemansClientState.accessKeyVsLemansClient.put(accessKey, client);
        }
        return client;
    }
}
