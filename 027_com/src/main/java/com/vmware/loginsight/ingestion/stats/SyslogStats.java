/*
 * Keeps one process-wide set of syslog ingestion metrics, registered under SyslogStats.class with
 * LogInsightMetrics. Counters and meters are created in field initializers, which run before the
 * constructor body registers three gauges. Callers report events through the small mutator
 * methods, while the gauges are read on demand: two return the latest timestamps written by
 * dropped and ingested, and one counts the sessions of whichever TCP server was last handed to
 * setTcpSyslogServer.
 */
package com.vmware.loginsight.ingestion.stats;

import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Meter;

import java.util.concurrent.TimeUnit;

import org.graylog2.syslog4j.server.impl.net.tcp.TCPNetSyslogServer;

public class SyslogStats {

    public static final String SYSLOG_DISPATCH_QUEUE_SIZE_GAUGE = "pending-queue-size";
    public static final String SYSLOG_DISPATCH_QUEUE_CAPACITY_GAUGE = "pending-queue-capacity";
    public static final String SYSLOG_DISPATCH_SUCCESS_RATE_METER = "syslog-dispatch-success-rate";
    public static final String SYSLOG_DISPATCH_SUCCESS_MESSAGE_RATE_METER = "syslog-dispatch-success-message-rate";
    public static final String SYSLOG_DISPATCH_FAILURE_RATE_METER = "syslog-dispatch-failure-rate";
    public static final String SYSLOG_DISPATCH_FAILURE_MESSAGE_RATE_METER = "syslog-dispatch-failure-message-rate";
    public static final String DROPPED_MESSAGE_METRIC = "dropped-events";
    /**
     * Incremented on every dropped call, whatever the preservation flag is, so it is the total of
     * all drops.
     */
    final Counter droppedMessages = LogInsightMetrics.getInstance().createCounter(SyslogStats.class,
            DROPPED_MESSAGE_METRIC);
    public static final String DROPPED_MESSAGE_PRESERVING_METRIC = "dropped-events-for-preserving-data";
    /**
     * Incremented only when dropped is told preservation is enabled, so its count never exceeds
     * droppedMessages.
     */
    final Counter droppedMessagesForPreservingData = LogInsightMetrics.getInstance().createCounter(SyslogStats.class,
            DROPPED_MESSAGE_PRESERVING_METRIC);

    public static final String RECEIVED_SYSLOG_MESSAGES_METRIC = "received-syslog-events";
    final Counter receivedMessages = LogInsightMetrics.getInstance().createCounter(SyslogStats.class,
            RECEIVED_SYSLOG_MESSAGES_METRIC);

    public static final String TRUNCATED_MESSAGES = "truncated-events";
    final Counter truncatedMessages = LogInsightMetrics.getInstance().createCounter(SyslogStats.class,
            TRUNCATED_MESSAGES);

    public static final String INGESTION_RATE_METRIC = "ingestion-rate";
    /**
     * Marked once per ingested call, giving a per-second event rate.
     */
    final Meter ingestionRate = LogInsightMetrics.getInstance().createMeter(SyslogStats.class,
            INGESTION_RATE_METRIC, "rate", TimeUnit.SECONDS);

    public static final String INGESTION_BYTE_RATE = "ingestion-byte-rate";
    /**
     * Marked with the byte size of each message, so one 512-byte message adds 512 to this rate.
     */
    final Meter ingestionByteRate = LogInsightMetrics.getInstance().createMeter(SyslogStats.class,
            INGESTION_BYTE_RATE, "rate", TimeUnit.SECONDS);

    public static final String SYSLOG_EXCEPTIONS = "syslog_exceptions";
    final Counter exceptions = LogInsightMetrics.getInstance().createCounter(SyslogStats.class, SYSLOG_EXCEPTIONS);

    public static final String TOTAL_TCP_SESSIONS = "total-tcp-sessions";
    final Counter totalTcpSessions = LogInsightMetrics.getInstance().createCounter(SyslogStats.class,
            TOTAL_TCP_SESSIONS);

    public static final String LAST_DROP_TIMESTAMP = "last-drop-timestamp";
    public static final String LAST_INGEST_TIMESTAMP = "last-ingest-timestamp";

    /**
     * Both timestamps stay 0 until the first dropped or ingested call, and the gauges report
     * whatever value was written last.
     */
    private long lastDropTimestamp;
    private long lastIngestTimestamp;

    public static final String ACTIVE_TCP_SESSIONS = "active-tcp-sessions";

    /**
     * A mutable holder lets the session gauge, created in the constructor, see a server that is
     * supplied later through setTcpSyslogServer.
     */
    private class TcpSyslogServerContainer {
        TCPNetSyslogServer server = null;
    }

    private final TcpSyslogServerContainer serverContainer;

    /**
     * Built eagerly when the class is initialized, so the metrics and gauges are registered
     * exactly once per class loader.
     */
    private static final SyslogStats INSTANCE = new SyslogStats();

    public static SyslogStats getInstance() {
        return INSTANCE;
    }

    private SyslogStats() {
        LogInsightMetrics.getInstance().createGauge(SyslogStats.class, LAST_DROP_TIMESTAMP, new Gauge<Long>() {
            @Override
            public Long value() {
                return lastDropTimestamp;
            }
        });

        LogInsightMetrics.getInstance().createGauge(SyslogStats.class, LAST_INGEST_TIMESTAMP, new Gauge<Long>() {
            @Override
            public Long value() {
                return lastIngestTimestamp;
            }
        });

        // Assigned before the session gauge is registered, so a poll of that gauge right after
        // registration finds a container rather than null.
        this.serverContainer = new TcpSyslogServerContainer();

        LogInsightMetrics.getInstance().createGauge(SyslogStats.class, ACTIVE_TCP_SESSIONS, new Gauge<Integer>() {
            @Override
            public Integer value() {
                // Reports 0 until a server is set, or after null is passed to setTcpSyslogServer.
                if (serverContainer.server != null) {
                    return serverContainer.server.getSessions().size();
                }
                return 0;
            }
        });
    }

    /**
     * Records a drop by storing the caller's timestamp for the last-drop gauge and bumping the
     * total. When preservation is enabled, it also bumps the second counter.
     */
    public void dropped(long lastDroppedTimestamp, boolean isMessagePreservationEnabled) {
        this.lastDropTimestamp = lastDroppedTimestamp;
        this.droppedMessages.inc();
        if (isMessagePreservationEnabled) {
            droppedMessagesForPreservingData.inc();
        }
    }

    /**
     * Stores the timestamp for the last-ingest gauge, adds one event to the event rate and adds
     * messageSizeBytes to the byte rate.
     */
    public void ingested(long lastIngestionTimestamp, long messageSizeBytes) {
        this.lastIngestTimestamp = lastIngestionTimestamp;
        this.ingestionRate.mark();
        this.ingestionByteRate.mark(messageSizeBytes);
    }

    public void received() {
        this.receivedMessages.inc();
    }

    public void truncated() {
        this.truncatedMessages.inc();
    }

    public void exceptionOcurred() {
        exceptions.inc();
    }

    public void tcpSessionOpened() {
        totalTcpSessions.inc();
    }

    /**
     * Replaces the server whose live session count the active-tcp-sessions gauge reports. The
     * totalTcpSessions counter is separate and only grows through tcpSessionOpened.
     */
    public void setTcpSyslogServer(TCPNetSyslogServer server) {
        serverContainer.server = server;
    }

    /**
     * Returns the total drop count, which includes drops made while preservation was enabled.
     */
    public long getDropedMessages() {
        return droppedMessages.count();
    }
}
