/*
 * Stores a host in Cassandra, reads it back, sets its alert flag and saves it with
 * updateHostAlertFlag. It then checks that the same single row now carries the flag.
 */
package com.vmware.loginsight.ingestion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.ingestion.importer.IngestionHostInfo;
import java.util.List;
import java.util.UUID;
import org.junit.Test;

/**
 * Hosts stored in Cassandra (the node .ci/run starts on loopback) and read back.
 */
public class HostCassandraDatabaseTest {

    @Test
    public void alertFlagOfHostReadBackReachesItsRow() throws Exception {
        RBACUserDAOCassandraTest.migrate();
        HostCassandraDatabase db = HostCassandraDatabase.getInstance();
        // A random suffix keeps rows left by earlier runs out of the filter's matches.
        String host = "Web-" + UUID.randomUUID();
        db.updateHost(new IngestionHostInfo(host, "/var/log/a.log", System.currentTimeMillis(), false));
        // The match ignores case, so the filter still finds the row if the stored name's case
        // differs.
        HostCassandraDatabase.Filter thisHost = h -> h.getHostName().equalsIgnoreCase(host);

        IngestionHostInfo read = db.retrieve(thisHost, null, null, 1, 10).getSecond().get(0);
        read.setAlertFlag(true);
        db.updateHostAlertFlag(read);

        // Exactly one row shows that the flag update changed the existing row rather than adding a
        // second one.
        List<IngestionHostInfo> hosts = db.retrieve(thisHost, null, null, 1, 10).getSecond();
        assertEquals(1, hosts.size());
        assertTrue(hosts.get(0).isAlertFlag());
    }
}
