/*
 * Two independent checks. Repeated watchCommands calls against a loopback Vert.x server must each
 * reach that server, and Jackson must bind a meter count larger than Integer.MAX_VALUE.
 */
package com.vmware.lemans.client.gateway;

import static org.junit.Assert.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.lemans.commons.base.model.ExportedMeter;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServer;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * The command watcher against a gateway on loopback that answers each poll with 200 and no body,
 * and an exported meter read back from its JSON.
 */
public class CommandWatcherTest {

    @Test
    public void watchRunsAgainAfterAnEmptyCommandsResponse() throws Exception {
        Vertx vertx = Vertx.vertx();
        // Counts the requests the server sees; the handler runs on a Vert.x event-loop thread
        // rather than the test thread, hence the atomic counter.
        AtomicInteger polls = new AtomicInteger();
        CompletableFuture<HttpServer> listening = new CompletableFuture<>();
        // Listening on port 0 lets the OS choose a free port. The future hands the bound server to
        // the test thread, and get waits at most 10 seconds for it.
        vertx.createHttpServer().requestHandler(request -> {
            polls.incrementAndGet();
            request.response().end();
        }).listen(0, "127.0.0.1", ar -> listening.complete(ar.result()));
        int port = listening.get(10, TimeUnit.SECONDS).actualPort();
        CommandWatcher watcher = new CommandWatcher(URI.create("http://127.0.0.1:" + port), () -> "token",
                null, new MetricRegistry(), vertx);
        try {
            for (int i = 0; i < 2; i++) {
                // handle maps success and failure alike to null, so each call counts as finished
                // either way. Only the server's poll count decides the test.
                watcher.watchCommands().handle((done, failure) -> null).get(10, TimeUnit.SECONDS);
            }
            assertEquals(2, polls.get());
        } finally {
            // The watcher is stopped first, then the Vertx instance it was built with, whether or
            // not the assertion passed.
            watcher.stop();
            vertx.close();
        }
    }

    @Test
    public void exportedMeterReadsCountBeyondIntRange() throws Exception {
        ExportedMeter meter = new ObjectMapper().readValue("{\"count\":3000000000,\"m1_rate\":1.0,\"m5_rate\":1.0,"
                + "\"m15_rate\":1.0,\"mean_rate\":1.0,\"units\":\"events/second\"}", ExportedMeter.class);
        // 3000000000 is above 2147483647, the int maximum, so only a count held as a long can
        // equal it here.
        assertEquals(3000000000L, meter.getCount());
    }
}
