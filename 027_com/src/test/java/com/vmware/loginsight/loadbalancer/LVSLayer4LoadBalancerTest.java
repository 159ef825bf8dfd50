/*
 * Drives LVSLayer4LoadBalancer through adding a persistent TCP service, adding a real server and
 * draining it, with execute overridden so that no ipvsadm process runs. A simulated listing grows
 * with each add, and the test checks the recorded command lines and the servers the balancer still
 * reports.
 */
package com.vmware.loginsight.loadbalancer;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.processing.ProcessCommandResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * This machine's kernel has no IPVS, so ipvsadm cannot act here: the command lines the balancer
 * runs are recorded instead, and each is answered with the "ipvsadm -L -n" listing it would leave.
 */
public class LVSLayer4LoadBalancerTest {

    private final List<List<String>> commands = new ArrayList<>();
    /**
     * Holds only the header of an empty listing at first; execute appends to it, so the field is
     * not final.
     */
    private String listing = "IP Virtual Server version 1.2.1 (size=4096)\n"
            + "Prot LocalAddress:Port Scheduler Flags\n"
            + "  -> RemoteAddress:Port           Forward Weight ActiveConn InActConn\n";

    private final LVSLayer4LoadBalancer balancer = new LVSLayer4LoadBalancer() {
        @Override
        protected ProcessCommandResult execute(List<String> options) {
            commands.add(options);
            // Index 1 holds the ipvsadm verb: -A adds a service whose address:port sits at index
            // 3, and -a adds a real server whose address:port sits at index 5.
            if (options.get(1).equals("-A")) {
                listing += "TCP  " + options.get(3) + " rr persistent 300\n";
            } else if (options.get(1).equals("-a")) {
                listing += "  -> " + options.get(5) + "            Route   100    0          0\n";
            }
            // Every command, whether it is a listing or a change, is answered with the whole
            // listing so far.
            return new ProcessCommandResult(null, listing, "", 0);
        }
    };

    @Test
    public void addsAStickyServiceAndARealServerThenDrainsIt() throws Exception {
        VirtualService service = new VirtualService("127.0.0.10", 9000, VirtualServiceProtocol.TCP, true);
        RealServer server = new RealServer("127.0.0.11", 9000, service);

        balancer.addVirtualService(service);
        balancer.addRealServer(server);
        balancer.putRealServerInDrainMode(server);

        // The asserted commands sit at positions 1, 4 and 7, so two other ipvsadm runs fall
        // between each pair of them.
        assertEquals(Arrays.asList("/sbin/ipvsadm", "-A", "-t", "127.0.0.10:9000", "-s", "rr", "-p"), commands.get(1));
        assertEquals(Arrays.asList("/sbin/ipvsadm", "-a", "-t", "127.0.0.10:9000", "-r", "127.0.0.11:9000", "-g", "-w", "100"), commands.get(4));
        // Draining edits the server with -e to weight 0 instead of removing it, so the listing
        // still holds it and getRealServers still returns it.
        assertEquals(Arrays.asList("/sbin/ipvsadm", "-e", "-t", "127.0.0.10:9000", "-r", "127.0.0.11:9000", "-g", "-w", "0"), commands.get(7));
        assertEquals(Arrays.asList(server), balancer.getRealServers(service));
    }
}
