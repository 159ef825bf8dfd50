/*
 * Supplies Thrift client stubs for remote ingestion nodes from the shared
 * PeerLogImporterServiceClientPools singleton, addressed by each node's host name and ingestion
 * port, and using the timeout given at construction.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.rpc.clientconnpool.PeerLogImporterServiceClientPools;
import com.vmware.loginsight.ingestion.cluster.IngestionNode;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class PeerLogImporterThriftClientFactory implements IPeerLogImporterClientFactory {
    private static final Logger logger = CustomLogger.getLogger(PeerLogImporterThriftClientFactory.class);

    /**
     * Timeout in milliseconds passed with every stub request this factory makes.
     */
    private final int timeoutMillis;

    public PeerLogImporterThriftClientFactory(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * A TException from the pool is logged and rethrown as an unchecked IllegalStateException
     * naming the node, since this method declares no checked exceptions.
     */
    @Override
    public PeerLogImporterService.Iface getClient(IngestionNode remoteNode) {
        try {
            return PeerLogImporterServiceClientPools.getInstance()
                    .getClientStub(remoteNode.hostName, remoteNode.ingestionPort, timeoutMillis);
        } catch (TException e) {
            logger.error("Did you initialize the client pool? Unable to get client stub for node: " + remoteNode, e);
            throw new IllegalStateException("Did you initialize the client pool? Unable to get client stub for node: " + remoteNode, e);
        }
    }

}
