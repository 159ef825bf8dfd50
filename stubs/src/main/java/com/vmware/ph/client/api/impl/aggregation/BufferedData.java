/*
 * Stand-in for the phone-home client library's BufferedData, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api.impl.aggregation;

import java.io.InputStream;

/** Data taken from a Buffer for reading, with its length. */
public class BufferedData {
    private final InputStream stream;
    private final long length;

    public BufferedData(InputStream stream, long length) {
        this.stream = stream;
        this.length = length;
    }
}
