/*
 * Overrides getRemoteStats to record each node set it receives, then asks for stats twice with the
 * cache turned off. Only the request that names a node should reach getRemoteStats.
 */
package com.vmware.loginsight.stats;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;

public class StatsCommandManagerTest {

    /**
     * Without the cache only the requested nodes are asked; a request for the local node alone
     * leaves no remote node to ask.
     */
    @Test
    public void uncachedStatsAskOnlyTheRequestedNodes() throws Exception {
        List<Set<String>> asked = new ArrayList<>();
        StatsCommandManager manager = new StatsCommandManager() {
            @Override
            public List<NodeStatsResponse> getRemoteStats(NodeStatsRequest statRequest, Set<String> nodeTokens) {
                // Each set is copied into a TreeSet, so the recorded text has a fixed order and is
                // not affected by later changes to the caller's set.
                asked.add(new TreeSet<>(nodeTokens));
                return new ArrayList<>();
            }
        };
        NodeStatsRequest request = new NodeStatsRequest().setRequestedStats(new ArrayList<>())
                .setCacheOptions(new CacheOptions().setUseCache(false));
        manager.getRemoteStatsCached(request, new TreeSet<>(Collections.singleton("node-b")));
        // An empty node set stands for a request that names only the local node.
        manager.getRemoteStatsCached(request, new TreeSet<>());
        // A single recorded entry shows that the empty request never called getRemoteStats.
        assertEquals("[[node-b]]", asked.toString());
    }
}
