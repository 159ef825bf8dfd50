/*
 * Posts a webhook alert to an in-process listener twice: once over HTTP, where the posted JSON is
 * checked, and once over HTTPS with a certificate from a temp keystore and certificate validation
 * switched off in AlertsConfig.
 */
package com.vmware.loginsight.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.vsphere.config.VimVsphereConfigurerTest;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WebhookNotificationProviderTest {

    @Test
    public void alertIsPostedToWebhookListener() throws Exception {
        // The queue has capacity one, so the handler's add throws if a second body arrives before
        // the first is taken, and the final size check shows that no further body was queued.
        BlockingQueue<String> bodies = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/hook", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                bodies.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A 204 status with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/hook");
            WebhookNotificationProvider provider = new WebhookNotificationProvider(url, new AlertsConfig());
            // The listener is on loopback, so the provider is set to allow localhost targets.
            provider.setAllowLocalhost(true);
            Notification notification = new SimpleWebhookNotification("Disk full", "disk /var is full", 1000L, provider);

            NotificationResponse response = notification.sendNotification();

            assertTrue(response.getErrorMessage(), response.isSuccess());
            // The test waits up to five seconds for the posted body.
            String body = bodies.poll(5, TimeUnit.SECONDS);
            assertTrue(body, body.contains("\"AlertName\":\"Disk full\""));
            assertTrue(body, body.contains("disk /var is full"));
            assertEquals(0, bodies.size());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void unvalidatedWebhookReachesSelfSignedListener() throws Exception {
        File keystore = File.createTempFile("webhook", ".p12");
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The server speaks HTTPS with the SSL context that VimVsphereConfigurerTest.standInSsl
        // builds over the temp keystore.
        server.setHttpsConfigurator(new HttpsConfigurator(VimVsphereConfigurerTest.standInSsl(keystore)));
        server.createContext("/hook", exchange -> {
            // The request body is read before the 204 reply is sent.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            AlertsConfig alertsConfig = new AlertsConfig();
            // With validation off, the post is expected to succeed against this listener's
            // certificate.
            alertsConfig.setValidateWebhookUrlsCertificate(false);
            URL url = new URL("https://127.0.0.1:" + server.getAddress().getPort() + "/hook");
            WebhookNotificationProvider provider = new WebhookNotificationProvider(url, alertsConfig);
            provider.setAllowLocalhost(true);

            NotificationResponse response = new SimpleWebhookNotification("Disk full", "disk /var is full", 1000L,
                    provider).sendNotification();

            assertTrue(response.getErrorMessage(), response.isSuccess());
        } finally {
            server.stop(0);
            // The temp keystore is removed after the server stops.
            keystore.delete();
        }
    }
}
