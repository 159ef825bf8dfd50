package com.vmware.log.forwarder.syslog;

import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.vmware.ingestion.dataflow.Event;
import com.vmware.ingestion.dataflow.EventBatch;
import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.processors.ComponentConfig;
import com.vmware.log.forwarder.processors.Processor;
import com.vmware.log.forwarder.systemalerts.SystemAlertUtils;

import java.lang.invoke.MethodHandles;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class puts incoming logs in a queue, which worker threads dequeue
 * and pass through the component's processors.
 *
 * There should be one object of this class for each syslog port
 *
 */
public class SyslogConsumer {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private BlockingQueue<Event> inMemoryQueue = null;
    private ComponentConfig component;
    private String protocol;
    private Histogram queueSize;
    private int noOfWorkers = 1;

    public SyslogConsumer(ComponentConfig component, String protocol) {
        this.component = component;
        this.protocol = protocol;

        final String queue = MetricRegistry.name(getClass().getName(), component.component, protocol, "queue-size");
        queueSize = MetricsService.getInstance().getHistogram(queue);

        // Defaults to one worker when the arguments or the worker count are absent.
        if ((LogForwarderConfigProperties.logForwarderArgs != null) && (LogForwarderConfigProperties.logForwarderArgs.noOfWorkerThreads != null)) {
            noOfWorkers = LogForwarderConfigProperties.logForwarderArgs.noOfWorkerThreads;
        }

    }

    /**
     * Builds one batch. It blocks until the first event arrives, then polls up to 3 s at a time
     * until minSyslogMsgsInBlob events are collected, a poll times out, or more than 10 s have
     * passed. The clock starts before take(), so time spent waiting for the first event counts. If
     * the first event took 12 s to arrive, the batch closes with just that one event. A
     * full-length run can last about 13 s, since the last 3 s poll starts just before the 10 s
     * mark. Returns null on a PoisonPill, and events gathered so far in that batch are not
     * returned.
     */
    private EventPayload getSyslogEventsFromInMemoryQueue() throws Exception {
            EventPayload eventPayload = new EventPayload(new EventBatch());
            long msgsInPayload = 0;

            //poll() returns the inserted element or null; poll with a timeout + check current time to avoid indefinite blocking

            // will wait until an event is available
            long queuePollStartedTime = System.currentTimeMillis();
            Event event;
            event = inMemoryQueue.take();

            if (event instanceof PoisonPill) {
                return null;
            } else {
                // add the first event
                eventPayload.batch.add(event);
                msgsInPayload++;
            }

            // now ask for more messages until minSyslogMsgsInBlob is reached or 10 seconds have elapsed
            while (msgsInPayload < LogForwarderConfigProperties.minSyslogMsgsInBlob.intValue()) {
                long currentTimeMillis = System.currentTimeMillis();
                long timeElapsedSincePollStart = currentTimeMillis - queuePollStartedTime;

                final long queuePollTimeInMillis = 10 * 1000; //10 seconds.

                if (timeElapsedSincePollStart > queuePollTimeInMillis) {
                    break;
                }

                event = inMemoryQueue.poll(3, TimeUnit.SECONDS); // wait for 3 seconds for a new event

                if (event instanceof PoisonPill) {
                    return null;
                } else if (event == null) {
                    break;
                }

                eventPayload.batch.add(event);
                msgsInPayload++;
            }

            return eventPayload;
    }

    /**
     * Dequeue syslog messages from in memory queue and pass them through the component's processors
     */
    public void dequeSyslogMessagesAndSend() {

        // Each worker loops until it dequeues a PoisonPill. Throwable is caught so a failing batch
        // does not end the thread, and the failure meter is marked with the batch size.
        Runnable runnable = () -> {
            outer: for (; ; ) {
                int messages = 0;
                try {
                    EventPayload eventPayload = getSyslogEventsFromInMemoryQueue();

                    if (eventPayload == null) {
                        logger.warn("Poison pill offered, breaking infinte loop of syslog consumer: " + component.component);
                        break outer;
                    }

                    // The count is taken before the processors run, because each processor returns
                    // a payload that replaces the previous one.
                    messages = eventPayload.batch.size();

                    // Processors run in list order, each receiving the previous one's output.
                    for (Processor processor : component.processors) {
                        eventPayload = processor.process(eventPayload);
                    }

                    updateSyslogProcessingMetrics(messages, true);
                } catch (Throwable e) {
                    logger.error("Exception when dequeing and processing syslog messages", e);
                    updateSyslogProcessingMetrics(messages, false);
                }
            }
        };

        for (int i = 0; i < noOfWorkers; i++) {
            // All workers share one Runnable and one queue. Daemon threads do not keep the JVM
            // alive on shutdown.
            Thread syslogEventsDequeThread = new Thread(runnable);
            syslogEventsDequeThread.setDaemon(true);
            syslogEventsDequeThread.start();
        }

    }

    /**
     * Puts the event in in-memory queue and returns true on success.
     *
     * On failure, event is not added in the queue and false is returned. In this case, meter is updated
     * to record the failure and drop count is also updated
     *
     * @param event event to add to the queue
     * @return true if the event was added
     */
    public boolean enqueue(Event event) {
        boolean isAddSuccessful = false;

        try {
            // add() throws instead of blocking when the queue is full, so the receiving thread
            // never waits. The event is dropped and counted instead.
            isAddSuccessful = inMemoryQueue.add(event);// add method adds an element in queue or throws IllegalStateException if queue size is full
            // Records the queue depth after each successful add only.
            queueSize.update(inMemoryQueue.size());
        } catch (IllegalStateException e) {
            SystemAlertUtils.updateMessagesDroppedMetric(1);
            logger.debug("IllegalStateException when adding the syslog message in the in-memory queue ", e);
            MetricsService.getInstance().getMeter("syslog-enqueue-failed-" + component.component + "-" + protocol).mark();
        }

        return isAddSuccessful;
    }

    /**
     * Puts the poison pill that stops the workers, waiting for room when the queue is full.
     */
    public void enqueuePoisonPill() throws InterruptedException {
        inMemoryQueue.put(new PoisonPill());
    }

    /**
     * Must be called before enqueue() or the workers start, since inMemoryQueue is null until
     * then. ArrayBlockingQueue rejects a capacity below 1.
     */
    public void initializeInMemoryBuffer(int inMemoryBufferSize) {
        inMemoryQueue = new ArrayBlockingQueue<>(inMemoryBufferSize);
    }

    public void updateSyslogProcessingMetrics(int messages, boolean processSuccesssful) {
        if (processSuccesssful) {
            MetricsService.getInstance().getMeter("syslog-processing-success-msgs-" + component.component).mark(messages);
        } else {
            MetricsService.getInstance().getMeter("syslog-processing-failure-msgs-" + component.component).mark(messages);
        }
    }
}
