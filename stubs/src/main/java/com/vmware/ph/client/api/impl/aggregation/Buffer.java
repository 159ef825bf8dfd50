/*
 * Stand-in for the phone-home client library's Buffer, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api.impl.aggregation;

import java.io.IOException;

/** Storage for data waiting to be uploaded. */
public interface Buffer {
    void writeData(byte[] b, int off, int len) throws IOException;

    boolean isReadyToConsume();

    BufferedData getBufferedData();

    void releaseData(boolean isSuccessfullyRead);
}
