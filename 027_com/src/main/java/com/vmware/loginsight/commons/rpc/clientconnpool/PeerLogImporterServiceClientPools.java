/*
 * Exposes one shared holder of PeerLogImporterService client pools; create registers a pool per
 * hostname and port, and with localPool set also records it for getLocalClientStub.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.ingestion.importer.PeerLogImporterService;

import java.util.Objects;

public class PeerLogImporterServiceClientPools extends ClientPoolsHolder< PeerLogImporterService.Iface, PeerLogImporterService.Client > {

    /**
     * Lazily initialized singleton; class initialization guarantees a single instance.
     */
    private static class SingletonHolder {
        public static final PeerLogImporterServiceClientPools instance = new PeerLogImporterServiceClientPools();
    }

    public static PeerLogImporterServiceClientPools getInstance() {
        return SingletonHolder.instance;
    }

    @Override
    public boolean create(String hostname, int port, boolean localPool) {

        Objects.requireNonNull(hostname, "hostname cannot be null");
        // A second create for the same pair returns false and keeps the first pool even if
        // localPool differs, so an existing pool cannot be made local this way.
        return add(PeerLogImporterService.Iface.class, PeerLogImporterService.Client.class, hostname, port, localPool);
    }
}
