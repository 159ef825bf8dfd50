/*
 * Runs a local HTTP server that answers every request with status 500 and checks that
 * CFAPIForwarder.send then reports the gzip-compressed pack as not sent.
 */
package com.vmware.loginsight.ingestion.forwarding;

import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.junit.Test;

/**
 * A pack that the target answers with a server error is not counted as sent, so it is sent again.
 */
public class CFAPIForwarderTest {

    @Test
    public void serverErrorIsNotCountedAsSent() throws Exception {
        // Port 0 binds a free ephemeral port on loopback, which is then read back for the target
        // definition.
        HttpServer target = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        target.createContext("/", exchange -> {
            // The request body is read fully before the response is sent.
            exchange.getRequestBody().readAllBytes();
            // A length of -1 sends the 500 status with no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        target.start();
        CFAPIForwarder forwarder = new CFAPIForwarder(new EventTargetDef("cfapi-target", "127.0.0.1",
                target.getAddress().getPort(), "cfapi", false, 10 * 1024 * 1024, 1, new TreeMap<>(), new EmptyFilterExpr()));
        try {
            byte[] data = forwarder.compressGzip("{\"messages\":[]}".getBytes(StandardCharsets.UTF_8));
            assertFalse(forwarder.send(data, forwarder.new ForwardResultPack()));
        } finally {
            // The forwarder is unregistered and the server stopped even when the assertion fails.
            forwarder.unregister();
            target.stop(0);
        }
    }
}
