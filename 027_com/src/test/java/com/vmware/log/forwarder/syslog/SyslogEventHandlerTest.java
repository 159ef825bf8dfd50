/*
 * Drives SyslogEventHandler with a one-slot buffer and a processor that blocks. The worker thread
 * is held inside the first event while a second event fills the buffer. Another thread then calls
 * destroy and the worker is released. The test passes only if the worker thread has ended within
 * five seconds of that release.
 */
package com.vmware.log.forwarder.syslog;

import static org.junit.Assert.assertFalse;

import com.vmware.ingestion.dataflow.EventPayload;
import com.vmware.log.forwarder.host.LogForwarderArgs;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.processors.ComponentConfig;
import com.vmware.log.forwarder.processors.Processor;
import com.vmware.log.forwarder.utils.DnsCache;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.SynchronousQueue;

import org.graylog2.syslog4j.server.impl.event.SyslogServerEvent;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServer;
import org.graylog2.syslog4j.server.impl.net.udp.UDPNetSyslogServerConfig;
import org.json.simple.JSONAware;
import org.junit.Test;

public class SyslogEventHandlerTest {

    /** The worker ends after destroy even when the queue was full at that moment. */
    @Test
    public void destroyStopsWorkerWhenQueueIsFull() throws Exception {
        // Static forwarder settings are given fresh instances before any handler is built.
        LogForwarderConfigProperties.logForwarderArgs = new LogForwarderArgs();
        LogForwarderConfigProperties.dnsCache = new DnsCache();
        CountDownLatch release = new CountDownLatch(1);
        // put on a SynchronousQueue blocks until take, so the test receives the worker's thread
        // only once the worker is inside process.
        SynchronousQueue<Thread> worker = new SynchronousQueue<>();
        ComponentConfig component = new ComponentConfig();
        component.component = "test";
        // With a buffer of one, the second event below fills the buffer while the worker still
        // holds the first.
        component.bufferSize = 1;
        component.processors = Collections.singletonList(new Processor() {
            public EventPayload process(EventPayload p) throws Throwable {
                // Only while the latch is unreleased does process hand over its thread and wait.
                // After countDown, every later event passes straight through.
                if (release.getCount() > 0) {
                    worker.put(Thread.currentThread());
                    release.await();
                }
                return p;
            }
            public void initializeProcessor(JSONAware json) {
            }
        });
        SyslogEventHandler handler = new SyslogEventHandler(component, "udp");
        InetSocketAddress from = new InetSocketAddress(InetAddress.getLoopbackAddress(), 514);
        handler.event(null, null, from, new SyslogServerEvent("<14>first", from.getAddress()));
        Thread workerThread = worker.take(); // busy with the first event
        handler.event(null, null, from, new SyslogServerEvent("<14>second", from.getAddress())); // queue full
        UDPNetSyslogServer server = new UDPNetSyslogServer();
        server.initialize("udp", new UDPNetSyslogServerConfig());
        Thread destroyer = new Thread(() -> handler.destroy(server));
        destroyer.start();
        // Gives destroy time to start while the worker is still blocked and the buffer is full, so
        // the release comes after destroy has begun.
        Thread.sleep(200);
        release.countDown();
        // join returns after at most 5 seconds; isAlive being false then means the worker exited
        // rather than the wait timing out.
        workerThread.join(5000);
        assertFalse(workerThread.isAlive());
    }
}
