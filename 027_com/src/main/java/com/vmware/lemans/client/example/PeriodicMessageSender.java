/*
 * Posts a steady stream of messages to one gateway stream through a GatewayClient. start()
 * schedules three repeating tasks, each on its own single-thread scheduled executor, beginning
 * after 1000 ms and repeating every 10 ms: a fixed string, an increasing counter, and a UTF-8 byte
 * array. Each task calls postMessage, which builds a POST request for the stream path, marks byte
 * arrays as octet-stream, and logs the result when the response arrives.
 */
package com.vmware.lemans.client.example;

import com.vmware.lemans.client.gateway.GatewayClient;
import com.vmware.lemans.client.gateway.GatewayOperation;
import com.vmware.lemans.client.gateway.GatewayRequest;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Periodically send messages using gateway client
 */
public class PeriodicMessageSender {
    private static final int INITIAL_DELAY_MS = 1000;
    private static final int INTERVAL_MS = 10;
    /**
     * Filled with the stream name; a stream s1 is posted to /streams/s1.
     */
    private static final String STREAM_URI_FORMAT = "/streams/%s";

    private static Logger logger = LoggerFactory.getLogger(PeriodicMessageSender.class.getName());

    private GatewayClient gatewayClient;
    private String stream;

    public PeriodicMessageSender(GatewayClient gatewayClient, String stream) {
        this.gatewayClient = gatewayClient;
        this.stream = stream;
    }

    /**
     * Start periodically sending messages
     */
    public void start() {
        // Send string
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
                () -> postMessage("Hello World"),
                INITIAL_DELAY_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);

        // Send serialized object
        AtomicInteger counter = new AtomicInteger(0);
        // The counter is only touched by this task, which posts 1, 2, 3 and so on, one new value
        // on every run.
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
                () -> {
                    postMessage(counter.incrementAndGet());
                },
                INITIAL_DELAY_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);

        // Send byte array
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
                () -> {
                    String message = "byte array message body";
                    byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
                    postMessage(bytes);
                },
                INITIAL_DELAY_MS, INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void postMessage(Object body) {
        // send a POST request to the gateway
        GatewayRequest gatewayRequest = GatewayRequest.createRequest(
                GatewayOperation.Action.POST,
                URI.create(String.format(STREAM_URI_FORMAT, this.stream)))
                .setBody(body);

        // Matches the exact class, so only byte arrays are marked as octet-stream; strings and
        // numbers keep whatever content type the request otherwise has.
        if (byte[].class.equals(body.getClass())) {
            gatewayRequest.setContentType("application/octet-stream");
        }

        // postMessage returns without waiting for the response; the outcome is only logged, so a
        // failed post does not stop later scheduled runs.
        gatewayClient.sendRequest(gatewayRequest)
        .whenComplete((response, th) -> {
            if (th != null) {
                logger.error("stream [{}] post failed with {}", this.stream, th.getMessage());
            } else {
                logger.info("stream [{}] post succeeded", this.stream);
            }
        });
    }
}
