/*
 * Starts a CloudChannel whose cloud URL points at an HTTP listener on loopback and checks what
 * reaches that listener. One test sends syslog lines to TCP port 10514, including non-Latin-1
 * text, and then a message handed to a CloudForwardingManager configured with one forwarder for
 * the channel. A second test asks the forwarder's file-contents route for a file inside its
 * sandbox directory and for one outside it. Each test stops the channel in a finally block, and
 * the first also removes the forwarders and stops the listener.
 */
package com.vmware.loginsight.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.CloudChannelDTO;
import com.vmware.loginsight.config.CloudForwardingConfig;
import com.vmware.loginsight.ingestion.forwarding.CloudForwarderDTO;
import com.vmware.loginsight.ingestion.forwarding.CloudForwardingManager;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A cloud channel starts the log forwarder, which forwards a syslog line it receives to the
 * channel's cloud URL, here a listener on loopback; so does a cloud forwarder of the ingestion side.
 */
public class CloudChannelTest {

    @Test
    public void forwardsSyslogLineToCloudUrl() throws Exception {
        // Request bodies the listener receives, handed from its thread to the test thread.
        LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back when the channel URL is
        // built.
        HttpServer cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/le-mans/v1/streams/ingestion-pipeline-stream", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        cloud.start();
        CloudChannel channel = new CloudChannel(
                new CloudChannelDTO("test", "http://127.0.0.1:" + cloud.getAddress().getPort(), "key"), null);
        CloudForwardingManager forwarders = new CloudForwardingManager();
        try {
            channel.start();
            String body = null;
            // Up to 20 tries: a refused connection means the port is not listening yet, so the
            // loop sleeps 500 ms and tries again; after a write it waits up to 10 seconds for a
            // body.
            for (int i = 0; i < 20 && body == null; i++) {
                try (Socket socket = new Socket("127.0.0.1", 10514)) {
                    OutputStream out = socket.getOutputStream();
                    out.write("<14>1 2026-12-18T10:00:00Z web1 app 1 - - hello from syslog\n".getBytes(StandardCharsets.UTF_8));
                } catch (java.net.ConnectException notYetListening) {
                    Thread.sleep(500);
                    continue;
                }
                body = received.poll(10, TimeUnit.SECONDS);
            }
            assertTrue(String.valueOf(body), body != null && body.contains("hello from syslog"));
            // Characters outside Latin-1 reach the cloud URL unchanged.
            try (Socket socket = new Socket("127.0.0.1", 10514)) {
                socket.getOutputStream().write("<14>1 2026-12-18T10:00:00Z web1 app 1 - - Grüße Ωmega 日本\n"
                        .getBytes(StandardCharsets.UTF_8));
            }
            body = received.poll(10, TimeUnit.SECONDS);
            // The line was written as UTF-8 and must arrive with the same characters.
            assertTrue(String.valueOf(body), body != null && body.contains("Grüße Ωmega 日本"));

            // A cloud forwarder of the ingestion side sends what the daemon ingests to the channel.
            CloudForwardingConfig forwarding = new CloudForwardingConfig();
            // The forwarder names the channel by the same "test" string the channel was built
            // with, and uses the smallest disk cache, the default worker count, no tags and an
            // empty filter.
            forwarding.getForwarderDTOs().add(new CloudForwarderDTO.Builder().name("fw1").cloudChannelId("test")
                    .diskCacheSize(CloudForwardingConfig.getMinForwarderDiskCacheSize())
                    .workerCount(CloudForwardingConfig.getDefaultForwarderWorkerCount()).tags(new TreeMap<>())
                    .filter(new EmptyFilterExpr()).build());
            forwarders.configure(Collections.singletonList(forwarding));
            forwarders.observe(Collections.singletonList(new LogMessage().setOriginalText("hello from ingestion")
                    .setTimestamp(System.currentTimeMillis()).setFields(new HashMap<>())));
            // Skips bodies that are still syslog traffic; the loop ends on the ingestion text or
            // after 20 seconds of silence, which leaves body null.
            do {
                body = received.poll(20, TimeUnit.SECONDS);
            } while (body != null && !body.contains("hello from ingestion"));
            assertTrue(body != null);
        } finally {
            // An empty forwarding config removes the forwarder before the channel stops.
            forwarders.configure(Collections.singletonList(new CloudForwardingConfig()));
            channel.stop();
            cloud.stop(0);
        }
    }

    /**
     * The forwarder's file-contents route shows a file of its sandbox (by default <tmp>/xenon) and
     * refuses a file outside it.
     */
    @Test
    public void showsFileContentsOfSandboxOnly() throws Exception {
        // The default sandbox directory is created if it is missing, so that a file can be placed
        // inside it.
        Path sandbox = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "xenon"));
        Path inside = Files.write(Files.createTempFile(sandbox, "state", ".txt"), "inside".getBytes(StandardCharsets.UTF_8));
        // Created in the temp directory itself, outside the sandbox.
        Path outside = Files.write(Files.createTempFile("elsewhere", ".txt"), "outside".getBytes(StandardCharsets.UTF_8));
        // This test sends no logs, so only the channel's HTTP routes matter.
        CloudChannel channel = new CloudChannel(new CloudChannelDTO("test", "http://127.0.0.1:9", "key"), null);
        try {
            channel.start();
            String base = "http://" + CloudChannel.DESTINATION_HOST + ":" + channel.destinationPort
                    + "/log-forwarder/file-contents?file=";
            HttpURLConnection shown = (HttpURLConnection) new URL(base
                    + URLEncoder.encode(inside.toString(), StandardCharsets.UTF_8.name())).openConnection();
            assertEquals(200, shown.getResponseCode());
            assertEquals("inside", new String(shown.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            HttpURLConnection refused = (HttpURLConnection) new URL(base
                    + URLEncoder.encode(outside.toString(), StandardCharsets.UTF_8.name())).openConnection();
            // Any status of 400 or more counts as a refusal; a lower status is shown in the
            // failure message.
            assertTrue(String.valueOf(refused.getResponseCode()), refused.getResponseCode() >= 400);
        } finally {
            channel.stop();
            // Both temporary files are deleted after the channel stops.
            Files.delete(inside);
            Files.delete(outside);
        }
    }
}
