/*
 * Runs the Operations REST clients against a VropsServer listening on loopback and checks what
 * that server recorded: notification events, registered resources with their children, and pushed
 * metrics. Each test starts the server with a TLS context built from a temporary .p12 file. It
 * stops the server in finally, so a failing call cannot leave the port bound, and asserts on the
 * recorded lists only after stopping.
 */
package com.vmware.loginsight.commons.vrops;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.standin.VropsServer;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vsphere.config.VimVsphereConfigurerTest;
import com.vmware.ops.api.model.stat.ResourceStatContent;
import com.vmware.ops.api.model.stat.StatContent;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import javax.net.ssl.SSLContext;

import org.junit.Test;

/**
 * Alert notification, adapter registration and metric push to the Operations server, here the
 * stand-in server on loopback (it serves on 443).
 */
public class VropsAdapterRestApiTest {

    @Test
    public void postsNotificationEvent() throws Exception {
        VropsAdapterRestApi adapter = adapter();

        VropsServer server = new VropsServer("admin", "secret");
        // Port 443, because the clients are given an address with no port and HTTPS defaults to
        // 443.
        server.start(443, selfSignedContext());
        try {
            // testConnection and the post each report an HTTP status, which is 200 on success.
            assertEquals(200, adapter.testConnection());
            assertEquals(200, adapter.addNotificationEvent("39d28f70-4e8b-47ab-951e-f855127a3059",
                    "{\"subject\":\"disk full\",\"details\":{\"host\":\"web1\"}}", "CRITICAL", false, 0).getResponseCode());
        } finally {
            server.stop();
        }
        assertEquals(1, server.events.size());
        // The subject reaches the event's message in JSON form, quotes included, while the details
        // object keeps host as a plain string.
        assertEquals("\"disk full\"", server.events.get(0).get("message").asText());
        assertEquals("web1", server.events.get(0).get("details").get("host").asText());
    }

    @Test
    public void aRepostedNotificationIsClearedOnceAfterItsOwnTimeout() throws Exception {
        VropsAdapterRestApi adapter = adapter();
        String message = "{\"subject\":\"disk almost full\"}";

        VropsServer server = new VropsServer("admin", "secret");
        server.start(443, selfSignedContext());
        try {
            // Two identical posts, each with 2 as the last argument; the sleep below must outlast
            // that timeout so the clear of the second post is sent before the server stops.
            adapter.addNotificationEvent("39d28f70-4e8b-47ab-951e-f855127a3059", message, "WARNING", false, 2);
            adapter.addNotificationEvent("39d28f70-4e8b-47ab-951e-f855127a3059", message, "WARNING", false, 2);
            Thread.sleep(3000);
        } finally {
            server.stop();
        }
        // two posts and the cancel of the second; the first one's cancel was called off
        assertEquals(3, server.events.size());
    }

    @Test
    public void registersAdapterWithHostAndAuthChildren() throws Exception {
        VropsAdapterRestApi adapter = adapter();

        VropsServer server = new VropsServer("admin", "secret");
        server.start(443, selfSignedContext());
        String adapterId;
        try {
            adapter.registerLogInsight();
            assertEquals(VropsAdapter.LogInsightAdapterState.registeredCorrectHost, adapter.getLogInsightAdapterState());
            // The adapter id is read while the server runs, then used to look up its children
            // after the stop.
            adapterId = adapter.lookupLogInsightAdapter().getApiResource().getIdentifier().toString();
        } finally {
            server.stop();
        }
        // Registration leaves three resources on the server, two of them children of the adapter.
        assertEquals(3, server.resources.size());
        assertEquals(2, server.children.get(adapterId).size());
    }

    @Test
    public void pushesMetricsForResource() throws Exception {
        StatContent stat = new StatContent();
        stat.setStatKey("loginsight_generated|error_count");
        stat.setTimestamps(new long[] { 1700000000000L });
        stat.setData(new double[] { 7 });
        ResourceStatContent content = new ResourceStatContent();
        content.setId(UUID.fromString("39d28f70-4e8b-47ab-951e-f855127a3059"));
        content.setStatContents(Collections.singletonList(stat));

        VropsServer server = new VropsServer("admin", "secret");
        server.start(443, selfSignedContext());
        try {
            // Pushes one stat with a single timestamp and the value 7 directly through
            // VropsSuiteApiRequest, not through the adapter.
            new VropsSuiteApiRequest("https://127.0.0.1", "admin", "secret", false)
                    .pushMetrics(Collections.singletonList(content));
        } finally {
            server.stop();
        }
        assertEquals(1, server.stats.size());
        // findValue finds the first data field in the recorded JSON; its first element must be
        // exactly 7, with a delta of 0.
        assertEquals(7, server.stats.get(0).findValue("data").get(0).asDouble(), 0);
    }

    private static VropsAdapterRestApi adapter() {
        VropsConfig config = new VropsConfig();
        config.setLocation("127.0.0.1");
        config.setUsername("admin");
        config.setPassword("secret");
        config.setVerifySslCertificate(false);
        return new VropsAdapterRestApi(config, new LogUiConfig(), new AuthenticationConfig(),
                new LoadBalancerConfig(), new DistributedConfig());
    }

    private static SSLContext selfSignedContext() throws Exception {
        File keystore = File.createTempFile("vrops", ".p12");
        try {
            // The keystore file is deleted in finally whether or not the context was built, so the
            // returned context must not need the file later.
            return VimVsphereConfigurerTest.standInSsl(keystore);
        } finally {
            keystore.delete();
        }
    }
}
