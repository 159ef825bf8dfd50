/*
 * Stand-in for the phone-home client library's Collector, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api.commondataformat.dimensions;

public class Collector {
    private final String collectorId;
    private final String collectorInstanceId;

    public Collector(String collectorId, String collectorInstanceId) {
        this.collectorId = collectorId;
        this.collectorInstanceId = collectorInstanceId;
    }

    public String getCollectorId() {
        return collectorId;
    }

    public String getCollectorInstanceId() {
        return collectorInstanceId;
    }
}
