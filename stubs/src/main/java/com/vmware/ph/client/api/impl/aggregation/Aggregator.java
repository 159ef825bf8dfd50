/*
 * Stand-in for the phone-home client library's Aggregator, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;

/** Buffers data and uploads it in batches. */
public interface Aggregator {
    void add(CdfAble cdf);

    void close();
}
