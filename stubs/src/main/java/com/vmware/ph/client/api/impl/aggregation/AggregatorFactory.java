/*
 * Stand-in for the phone-home client library's AggregatorFactory, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 * Buffered (aggregated) uploads are not part of this stand-in: PhClientBuilder builds clients
 * without a buffer, and getAggregator refuses.
 */
package com.vmware.ph.client.api.impl.aggregation;

import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.config.ceip.CeipConfigProvider;
import com.vmware.ph.upload.rest.PhRestClient;

public class AggregatorFactory {
    private static final AggregatorFactory INSTANCE = new AggregatorFactory();

    public static AggregatorFactory getInstance() {
        return INSTANCE;
    }

    public Aggregator getAggregator(String collectorId, String collectorInstanceId, long uploadPeriodMillis,
            long bufferSizeInBytes, String bufferFolder, PayloadAuditPersister auditPersister,
            CeipConfigProvider ceipConfigProvider, PhRestClient restClient, Runnable refreshProxySettings) {
        throw new UnsupportedOperationException("Buffered uploads are not available in this phone-home client");
    }
}
