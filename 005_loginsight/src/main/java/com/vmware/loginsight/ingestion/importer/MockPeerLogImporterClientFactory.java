/*
 * Hands out a new mock client on each getClient call, seeded with the factory's current fail and
 * throw flags. It remembers the latest client per node so update can push new flags to them. A
 * repeat call for the same node replaces the map entry, so only the newest client for that node
 * gets later updates.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.ingestion.cluster.IngestionNode;

import java.util.HashMap;

public class MockPeerLogImporterClientFactory implements IPeerLogImporterClientFactory {
  public final HashMap<IngestionNode, MockPeerLogImporterClient> nodeToClient = new HashMap<>();

  public boolean shouldFail;
  private boolean shouldThrow;

  public MockPeerLogImporterClientFactory() {
    this(false, false);
  }

  public MockPeerLogImporterClientFactory(boolean shouldFail, boolean shouldThrow) {
    this.shouldFail = shouldFail;
    this.shouldThrow = shouldThrow;
  }


  @Override
  public PeerLogImporterService.Iface getClient(IngestionNode remoteNode) {
    MockPeerLogImporterClient client = new MockPeerLogImporterClient(shouldFail, shouldThrow);
    nodeToClient.put(remoteNode, client);
    return client;
  }

  /**
   * New flags reach existing clients through their own update and also seed any client created
   * afterwards.
   */
  public void update(boolean shouldFail, boolean shouldThrow) {
    this.shouldFail = shouldFail;
    this.shouldThrow = shouldThrow;

    for (MockPeerLogImporterClient client : nodeToClient.values()) {
      client.update(shouldFail, shouldThrow);
    }
  }
}
