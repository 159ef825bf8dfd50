package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.ingestion.cluster.IngestionNode;

public interface IPeerLogImporterClientFactory {

    /**
     * Get client to importer service running on the ingestion node
     * @param node the ingestion node
     * @return the client for the node
     */
    PeerLogImporterService.Iface getClient(IngestionNode node);
}
