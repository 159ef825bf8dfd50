/*
 * Starts a registry on a free loopback port and registers one instance under a random name through
 * the returned client. It then locates that instance by name and checks that exactly one is found,
 * with the preset address and ONLINE status.
 */
package com.vmware.loginsight.services.registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.config.ServiceRegistryConfig;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.services.ServiceName;

import java.net.ServerSocket;
import java.util.List;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the service registry on loopback over the Cassandra node .ci/run starts, registers one
 * instance through the registry client and locates it.
 */
public class ServiceRegistriesCassandraTest {

    @BeforeClass
    public static void migrate() throws Exception {
        RBACUserDAOCassandraTest.migrate();
    }

    @Test
    public void registersAndLocatesInstance() throws Exception {
        ServiceRegistryConfig config = new ServiceRegistryConfig();
        // The preset self address is the address the final assertion expects for the located
        // instance.
        config.setPresetSelfAddress("127.0.0.1");
        int port;
        // Port 0 lets the operating system pick a free port; the socket is closed before the
        // registry starts, so the port is only likely to be free.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Subtracting the registry's port offset means that base plus offset lands on the chosen
        // port; a chosen port of 50000 with an offset of 3 gives a base of 49997.
        ServiceRegistryClient client = new ServiceRegistries(config, "token",
                port - ServiceName.REGISTRY_SERVICE.getPortOffset()).startRegistry();

        // A random name keeps this run from seeing instances that earlier runs left in the shared
        // Cassandra.
        String name = "service-" + UUID.randomUUID();
        assertTrue(client.registerInstance(new ServiceInstanceLocation().setName(name).setNodeId("node").setPort(1234))
                .isSuccess());

        List<ServiceInstanceInfo> found = client.locateInstances(new LocateRequest().setName(name)).getInstances();
        assertEquals(1, found.size());
        assertEquals("127.0.0.1", found.get(0).getLocation().getAddress());
        assertEquals(ServiceInstanceStatus.ONLINE, found.get(0).getStatus());
    }
}
