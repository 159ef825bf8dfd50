/*
 * Sends each event of a batch to a syslog host over UDP as one JSON datagram, then records
 * forwarding metrics. initializeProcessor must run first, because it reads the endpoint
 * identifier, host and port from the JSON config that every later process call uses. process opens
 * a socket for each batch, sends the events, closes the socket, and returns the payload unchanged.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.Event;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.eventforwarding.EventForwardingMetricUtils;
import com.vmware.xenon.common.Utils;

import java.lang.invoke.MethodHandles;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.noggit.JSONUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts the logs batch to a configured syslog endpoint over UDP.
 */
@SuppressWarnings("unchecked")
public class PostToUdpProcessor implements Processor {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private String endpointIdentifier;
    private String syslogHost;
    private int syslogPort;

    @Override
    public void initializeProcessor(JSONAware jsonObject) {
        JSONObject jsonObj = (JSONObject) jsonObject;
        endpointIdentifier = jsonObj.get("endpointIdentifier").toString();
        syslogHost  = jsonObj.get("syslogHost").toString();
        // A missing key makes toString throw NullPointerException, and a non-numeric port makes
        // parseInt throw NumberFormatException, so initialization fails instead of leaving a
        // usable processor.
        syslogPort  = Integer.parseInt(jsonObj.get("syslogPort").toString());
    }

    @Override
    public EventPayload process(EventPayload eventPayload) throws Exception {
        postPayloadToUdpEndpoint(eventPayload.batch);
        return eventPayload;
    }

    private void postPayloadToUdpEndpoint(List<Event> eventList) throws Exception {
        long startTimeMicros = Utils.getNowMicrosUtc();
        int numberOfBytes = 0;
        String host = syslogHost;
        int port = syslogPort;
        // The host is resolved once per batch, before the try block, so a resolution failure
        // propagates without a failure metric being recorded.
        InetAddress address = InetAddress.getByName(host);
        DatagramSocket dsocket = new DatagramSocket();
        try {
            for (Event event: eventList) {
                // A replacement socket is assigned to dsocket, so the finally block closes
                // whichever socket is current.
                if (dsocket.isClosed()) {
                    logger.warn("Socket is closed");
                    dsocket = new DatagramSocket();
                }
                byte[] message = JSONUtil.toJSON(event, -1).getBytes();
                // Bytes are counted before the send, so on failure the total includes the message
                // whose send threw.
                numberOfBytes += message.length;
                DatagramPacket  packet = new DatagramPacket(message, message.length, address, port);
                dsocket.send(packet);
            }
            // On success the metric records the elapsed microseconds, the batch size and the byte
            // total, with 200 as the status.
            EventForwardingMetricUtils.updateMetrics(endpointIdentifier, EventForwardingMetricUtils.MetricType.PostToEndPoint, true, Utils.getNowMicrosUtc() - startTimeMicros, eventList.size(), numberOfBytes, 200);
        } catch (Exception e) {
            EventForwardingMetricUtils.updateMetrics(endpointIdentifier, EventForwardingMetricUtils.MetricType.PostToEndPoint, false, Utils.getNowMicrosUtc() - startTimeMicros, eventList.size(), numberOfBytes, 500);
            logger.error("Failed to forward logs to UDP client " + syslogHost + " at port " + syslogPort, e);
            // The cause is wrapped after the failure metric (status 500) is recorded and logged,
            // so the caller still sees the batch fail.
            throw new RuntimeException(e);
        } finally {
            dsocket.close();
        }
    }
}
