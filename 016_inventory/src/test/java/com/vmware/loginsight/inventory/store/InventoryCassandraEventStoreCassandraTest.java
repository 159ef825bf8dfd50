/*
 * Writes more settings events than one fetch returns through one store, then reads them with a
 * second store that shares the same Cassandra client and applies them to a fresh Inventory. The
 * checks are that no exception event is reported and that the last written value is the one
 * applied.
 */
package com.vmware.loginsight.inventory.store;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.inventory.InventorySettings;
import com.vmware.loginsight.inventory.event.InventoryExceptionEvent;
import com.vmware.loginsight.inventory.event.InventorySettingsUpdateEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over the Cassandra node .ci/run starts, one node's event store stores inventory events and
 * another node's event store fetches and applies them.
 */
public class InventoryCassandraEventStoreCassandraTest {

    @BeforeClass
    public static void migrate() throws Exception {
        // Reuses another test's schema migration, so the tables exist before any store is built;
        // it runs once for the class.
        RBACUserDAOCassandraTest.migrate();
    }

    @Test
    public void fetchesEventsBeyondOnePage() throws Exception {
        CassandraClient cassandra = new CassandraClient();
        InventoryCassandraEventStore sender = new InventoryCassandraEventStore(new Inventory(), cassandra);
        InventorySettings settings = new InventorySettings();
        // One more event than a single fetch holds, so the receiver must go past its first fetch;
        // with 100 per fetch, 101 events are written.
        int count = InventoryCassandraEventStore.EVENTS_PER_FETCH + 1;
        for (int i = 1; i <= count; i++) {
            // Each event is sent while maxClients equals the loop index, so the final value the
            // receiver should reach is count.
            settings.setMaxClients(i);
            sender.onInventoryEvent(new InventorySettingsUpdateEvent(settings));
        }

        Inventory inventory = new Inventory();
        InventoryCassandraEventStore receiver = new InventoryCassandraEventStore(inventory, cassandra);
        List<String> errors = new ArrayList<>();
        // Collects the text of any exception event raised while fetching, so a failure appears in
        // the assertion message instead of being lost.
        receiver.listen(event -> {
            if (event instanceof InventoryExceptionEvent) {
                errors.add(event.toString());
            }
        });
        receiver.fetchAndHandleEvents();

        // Comparing with an empty list, rather than checking isEmpty, prints the collected error
        // texts when the check fails.
        assertEquals(new ArrayList<String>(), errors);
        // This equals count only if events past the first fetch were applied, with the last one
        // written applied last.
        assertEquals(count, inventory.getSettings().getMaxClients());
    }
}
