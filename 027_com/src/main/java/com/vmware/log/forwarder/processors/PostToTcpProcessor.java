/*
 * Sends each event of the batch as one JSON line over a TCP socket to the configured syslog host
 * and port. Each process call opens its own connection and closes it when the batch is done.
 * Success is recorded in the forwarding metrics with code 200 and failure with code 500. Failures
 * inside the write loop are rethrown wrapped in a RuntimeException, so the caller sees them.
 */
package com.vmware.log.forwarder.processors;

import com.vmware.ingestion.dataflow.Event;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.eventforwarding.EventForwardingMetricUtils;
import com.vmware.xenon.common.Utils;

import java.io.DataOutputStream;
import java.lang.invoke.MethodHandles;
import java.net.Socket;
import java.util.List;

import org.json.simple.JSONAware;
import org.json.simple.JSONObject;
import org.noggit.JSONUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostToTcpProcessor implements Processor {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private String syslogHost;
    private int syslogPort;


    private String endpointIdentifier;


    @Override
    public void initializeProcessor(JSONAware jsonAware) {
        JSONObject jsonObject = (JSONObject) jsonAware;
        // All three keys are required; a missing key throws a NullPointerException from toString,
        // and a non-numeric port throws NumberFormatException.
        endpointIdentifier = jsonObject.get("endpointIdentifier").toString();
        syslogHost = jsonObject.get("syslogHost").toString();
        syslogPort = Integer.parseInt(jsonObject.get("syslogPort").toString());

        // These asserts only run when the JVM has assertions enabled.
        assert syslogHost!=null;
        assert syslogPort>0;
        assert endpointIdentifier!=null;
    }

    @Override
    public EventPayload process(EventPayload eventPayload) throws Exception {
        postPayloadToTcpEndpoint(eventPayload.batch);
        return eventPayload;
    }

    private void postPayloadToTcpEndpoint(List<Event> eventList) throws Exception {

        long startTimeMicros = Utils.getNowMicrosUtc();
        int numberOfBytes = 0;
        // The socket is opened outside the try block, so a connection failure propagates as is,
        // without metrics or the RuntimeException wrapper.
        Socket socket = new Socket(syslogHost, syslogPort);

        logger.debug("Socket created with host " + syslogHost + " port "+ syslogPort);
        DataOutputStream outToServer = new DataOutputStream(socket.getOutputStream());
        try{
            for (Event event : eventList) {
                if (socket.isClosed()) {
                    logger.warn("Socket is closed. Trying to connect");
                    socket = new Socket(syslogHost, syslogPort);
                    outToServer = new DataOutputStream(socket.getOutputStream());
                }
                String message = JSONUtil.toJSON(event, -1).replaceAll("[\uFEFF-\uFFFF]", ""); //strip characters in the U+FEFF..U+FFFF range
                // writeBytes sends one byte per char (its low eight bits), while this count uses
                // getBytes in the platform charset and leaves out the newline. The two totals
                // agree only for ASCII text.
                numberOfBytes += message.getBytes().length;
                outToServer.writeBytes(message + "\n");
            }
            // Flushed once after the whole batch, so a failure can come after some events have
            // already been sent. Metrics record the batch as sent with code 200.
            outToServer.flush();
            EventForwardingMetricUtils.updateMetrics(endpointIdentifier,
                    EventForwardingMetricUtils.MetricType.PostToEndPoint, true,
                    Utils.getNowMicrosUtc() - startTimeMicros, eventList.size(),
                    numberOfBytes, 200);
        }catch (Exception e) {
            logger.error("Failed to forward logs to tcp client "+syslogHost+" at port "+syslogPort, e);
            EventForwardingMetricUtils.updateMetrics(endpointIdentifier,
                    EventForwardingMetricUtils.MetricType.PostToEndPoint, false,
                    Utils.getNowMicrosUtc() - startTimeMicros, eventList.size(),
                    numberOfBytes, 500);
            // Metrics record the full batch size as failed even if part of it was written.
            throw new RuntimeException(e);
        } finally {
            // Closes whichever socket is current, including one reopened inside the loop, and its
            // output stream with it.
            socket.close();
        }
    }
}
