/*
 * Holds a bounded queue between the REST handlers, which add payloads without blocking, and
 * noOfWorkers daemon threads, which take them. Each worker parses the payload's body by its
 * "structure" header and stamps the forwarder id if configured. It then records the sender per
 * structure and runs the component's processors in order, each receiving the previous one's
 * output. Every call to dequeueMessagesAndSend starts another full set of workers on the same
 * queue.
 */
package com.vmware.log.forwarder.restapi;

import com.vmware.ingestion.cfapi.StructureFactory;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.processors.ComponentConfig;
import com.vmware.log.forwarder.processors.Processor;
import com.vmware.log.forwarder.systemalerts.SystemAlertUtils;
import com.vmware.log.forwarder.utils.LogForwarderUtils;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues the payloads received on the REST API; worker threads parse each one by its structure and
 * pass it through the component's processors. One object per REST API component.
 */
public class RestApiPayloadInMemoryBuffer {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final ComponentConfig component;
    private final BlockingQueue<EventPayload> inMemoryQueue;
    private int noOfWorkers = 1;

    public RestApiPayloadInMemoryBuffer(ComponentConfig component) {
        this.component = component;
        // A bufferSize of zero or less falls back to a capacity of 1000 payloads.
        this.inMemoryQueue = new ArrayBlockingQueue<>(component.bufferSize > 0 ? component.bufferSize : 1000);
        // The worker count stays 1 unless arguments were processed and set noOfWorkerThreads.
        if ((LogForwarderConfigProperties.logForwarderArgs != null) && (LogForwarderConfigProperties.logForwarderArgs.noOfWorkerThreads != null)) {
            noOfWorkers = LogForwarderConfigProperties.logForwarderArgs.noOfWorkerThreads;
        }
    }

    /**
     * Returns false, and counts the drop, when the queue is full.
     */
    public boolean addEventPayloadToQueue(EventPayload eventPayload) {
        // offer returns false at once when the queue is full, so the request thread never waits.
        boolean added = inMemoryQueue.offer(eventPayload);
        if (!added) {
            SystemAlertUtils.updateMessagesDroppedMetric(1);
            MetricsService.getInstance().getMeter("rest-api-enqueue-failed-" + component.component).mark();
        }
        return added;
    }

    public void dequeueMessagesAndSend() {
        Runnable runnable = () -> {
            for (; ; ) {
                EventPayload eventPayload;
                try {
                    // take blocks until a payload arrives. An interrupt restores the thread's flag
                    // and ends this worker for good.
                    eventPayload = inMemoryQueue.take();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                try {
                    String structure = eventPayload.requestHeaders.get("structure");
                    // A missing header (null) or an unknown structure name makes valueOf throw.
                    // The catch below then drops the payload and marks the failure meter.
                    LogForwarderUtils.parseJSON(eventPayload, StructureFactory.Structure.valueOf(structure));
                    LogForwarderUtils.addForwarderIdIfNeeded(eventPayload);
                    String referer = eventPayload.requestHeaders.get(LogForwarderUtils.REFERER_HEADER);
                    RestApiSourcesMetricsUtil.updateMessagesReceivedFromSource(structure,
                            referer == null ? "unknown" : referer, eventPayload.batch.size());

                    for (Processor processor : component.processors) {
                        eventPayload = processor.process(eventPayload);
                    }
                    MetricsService.getInstance().getMeter("rest-api-buffer-processed-" + component.component).mark();
                } catch (Throwable t) {
                    logger.error("Exception when dequeuing and processing REST API payloads", t);
                    MetricsService.getInstance().getMeter("rest-api-buffer-processing-failures-"
                            + component.component).mark();
                }
            }
        };

        for (int i = 0; i < noOfWorkers; i++) {
            Thread thread = new Thread(runnable, "rest-api-buffer-" + component.component + "-" + i);
            // Daemon threads do not keep the JVM running at shutdown.
            thread.setDaemon(true);
            thread.start();
        }
    }
}
