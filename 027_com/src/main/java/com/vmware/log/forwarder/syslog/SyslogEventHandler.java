/*
 * Handles the syslog server callbacks for one component and protocol: it marks a meter for each
 * callback and turns each received message into an Event with text, timestamp, source and
 * host-name fields, which goes into a SyslogConsumer's bounded queue for worker threads to
 * process. The constructor creates that consumer, sizes its queue through getBufferSize and starts
 * its workers before the server can deliver any event. destroy puts a PoisonPill on the same
 * queue, and a worker that takes it leaves its loop. Messages that find the queue full are dropped
 * and counted in bytes.
 */
package com.vmware.log.forwarder.syslog;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.vmware.ingestion.dataflow.Event;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.processors.ComponentConfig;
import com.vmware.log.forwarder.utils.LogForwarderUtils;

import java.lang.invoke.MethodHandles;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;

import org.graylog2.syslog4j.server.SyslogServerEventIF;
import org.graylog2.syslog4j.server.SyslogServerIF;
import org.graylog2.syslog4j.server.SyslogServerSessionEventHandlerIF;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Syslog4j session event handler that logs and meters the various events of a
 * TCP/UDP socket and queues received syslog messages for processing.
 *
 */
public class SyslogEventHandler implements SyslogServerSessionEventHandlerIF{
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private ComponentConfig component;
    private SyslogConsumer syslogConsumer;
    private String protocol;
    private final Meter payloadInBytesMeter;

    private final String SYSLOG4J_METRIC_PREFIX;

    public SyslogEventHandler(ComponentConfig component, String protocol) {
        this.protocol = protocol;
        this.component = component;
        syslogConsumer = new SyslogConsumer(component, protocol);
        // The queue must exist before the workers start, because each worker calls take on it
        // straight away and would fail on a null queue.
        syslogConsumer.initializeInMemoryBuffer(getBufferSize());
        syslogConsumer.dequeSyslogMessagesAndSend();
        final String payloadInBytesMeterName = MetricRegistry.name(getClass().getSimpleName(), component.component,
                "payloadsize-in-bytes");
        payloadInBytesMeter = MetricsService.getInstance().getMeter(payloadInBytesMeterName);

        // Prefix for the callback meters: with protocol "udp", initialize marks
        // "syslog4j.server.events.udp.initialized".
        SYSLOG4J_METRIC_PREFIX = "syslog4j.server.events." + protocol + ".";
    }

    @Override
    public void initialize(SyslogServerIF syslogServer) {
        SyslogUtils.logInitialize(syslogServer);
        MetricsService.getInstance().getMeter(SYSLOG4J_METRIC_PREFIX + "initialized").mark();
    }

    @Override
    public void destroy(SyslogServerIF syslogServer) {
        SyslogUtils.logDestroy(syslogServer);
        // Unlike an event, the pill waits for room when the queue is full, so it is never dropped.
        try {
            syslogConsumer.enqueuePoisonPill(); // poison pill is offered when destroy is invoked
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        MetricsService.getInstance().getMeter(SYSLOG4J_METRIC_PREFIX + "destroy").mark();
    }

    @Override
    public Object sessionOpened(SyslogServerIF syslogServer, SocketAddress socketAddress) {
        MetricsService.getInstance().getMeter(SYSLOG4J_METRIC_PREFIX + "session.opened").mark();
        // The returned address becomes the session object that the server passes back to
        // sessionClosed and exception; a null session there makes logSessionClosed skip its log
        // line.
        return SyslogUtils.logSessionOpened(syslogServer, socketAddress);
    }

    @Override
    public void sessionClosed(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, boolean timeout) {
        MetricsService.getInstance().getMeter(SYSLOG4J_METRIC_PREFIX + "session.closed").mark();
        SyslogUtils.logSessionClosed(session, syslogServer, socketAddress, timeout);
    }

    @Override
    public void exception(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, Exception exception) {
        MetricsService.getInstance().getMeter(SYSLOG4J_METRIC_PREFIX + "exception").mark();
        SyslogUtils.logException(session, syslogServer, socketAddress, exception);
    }

    @Override
    public void event(Object session, SyslogServerIF syslogServer, SocketAddress socketAddress, SyslogServerEventIF event) {
        MetricsService.getInstance().getMeter("syslog-messages-received-" + component.component + "-"+ protocol).mark();

        String source = null;
        try {
            source = ((InetSocketAddress) socketAddress).getAddress().getHostAddress();
        } catch (Exception e) {
            source = ((InetSocketAddress) socketAddress).getHostString();
        }
        // Per-source counts are keyed by "component-protocol", the same name SyslogIngestionServer
        // gives the server instance.
        SyslogSourcesMetricsUtil.updateMessageReceivedFromSource(component.component + "-" + protocol, source);
        // Counts the message's UTF-8 encoded bytes.
        payloadInBytesMeter.mark(event.getMessage().getBytes(StandardCharsets.UTF_8).length);

        // "text" holds the message after concatSyslogMessageWithPriority, while the size meters
        // above and below are taken from the raw message.
        String eventMsgWithPriority = LogForwarderUtils.concatSyslogMessageWithPriority(event.getMessage());
        final Event logEvent = new Event();
        logEvent.put("text", eventMsgWithPriority);
        logEvent.put("timestamp", System.currentTimeMillis());
        // source_hoststring may be an IP literal or a name, while source_hostname is looked up
        // through the shared DNS cache, so the two can differ.
        logEvent.put("source_hoststring", ((InetSocketAddress) socketAddress).getHostString());
        logEvent.put("source_hostname", LogForwarderConfigProperties.dnsCache.getHostName((InetSocketAddress) socketAddress));
        logEvent.put("source", source);

        // add the forwarder id to the event when configured
        if(LogForwarderConfigProperties.addFwderIdInEvent){
            logEvent.put("forwarder_id",LogForwarderUtils.getForwarderId());
        }

        // enqueue returns false instead of blocking when the queue is full, so a slow consumer
        // never stalls the server thread; the event is lost and is not retried.
        final boolean isAddSuccessful = syslogConsumer.enqueue(logEvent);

        if (!isAddSuccessful) {
            // The failed-bytes meter is taken straight from primaryRegistry and counts the raw
            // message's UTF-8 length, matching the payload meter rather than the prefixed text.
            MetricsService.getInstance().primaryRegistry.meter(
                    "syslog-enqueue-failed-bytes-" + component.component + "-" + protocol)
                    .mark(event.getMessage().getBytes(StandardCharsets.UTF_8).length);
        }
    }

    /**
     * Uses the component's own size when it is positive, otherwise the global
     * syslogMsgsBufferSize, then multiplies by syslogQueueScale when that is positive; for
     * example, size 0, global 10000 and scale 3 give 30000, while a scale of 0 or below leaves the
     * size unchanged but is still logged.
     */
    private int getBufferSize(){
        int bufferSize;
        if(component.bufferSize > 0){
            logger.info("Initializing in memory buffer for " + component.component + ":" + protocol + " with size: " + component.bufferSize);
            bufferSize = component.bufferSize;
        } else {
            logger.info("Initializing in memory buffer for " + component.component + ":" + protocol  + " with size: " +
                    LogForwarderConfigProperties.syslogMsgsBufferSize);
            bufferSize = LogForwarderConfigProperties.syslogMsgsBufferSize;
        }

        if ((LogForwarderConfigProperties.logForwarderArgs != null) && (LogForwarderConfigProperties.logForwarderArgs.syslogQueueScale != null)) {
            int syslogQueueScale = LogForwarderConfigProperties.logForwarderArgs.syslogQueueScale;
            if (syslogQueueScale > 0) {
                bufferSize = syslogQueueScale * bufferSize;
            }
            logger.info("Component:" + component.component + " Protocol:" + protocol + " Syslog queue scale:" + syslogQueueScale + " Buffer size:" + bufferSize);
        }

        return bufferSize;
    }
}
