/*
 * Accepts log import requests, both Thrift calls from peer nodes and in-process calls, wraps their
 * messages in a MessagesParsingContext and hands it to the injected ILogImportRequestDispatcher.
 * Per-second meters count each request and its messages, split into local and remote sources, and
 * again into accepted and rejected after dispatch. Peer requests first pass a gate held in atomic
 * fields that updateConfiguration sets: a disabled flag rejects them at once, and a positive delay
 * makes each non-empty request sleep before dispatch. Health metric queries are answered by
 * delegating to the injected IHealthMetricsReader.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.routing.RoutingStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.yammer.metrics.core.Meter;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * @purpose Handles Peer importing requests by dispatching them to local importing tasks.
 */
public class PeerLogImporter implements PeerLogImporterService.Iface, ILogMessagesImporter {
    private static Logger logger = CustomLogger.getLogger(PeerLogImporter.class);
    /**
     * Minimum gap between repeated import-failure warnings: 60 * 1000 ms = 60000 ms.
     */
    private static final int WARNING_SUPPRESSION_INTERVAL = 60 * 1000; /* 1 minute */

    private final ILogImportRequestDispatcher importRequestDispatcher;
    private final IHealthMetricsReader healthReader;

    /**
     * Total meters count every dispatched request and its messages, from peers and local callers
     * alike; the local and remote meters below split the same traffic by source.
     */
    private final Meter totalIncomingRequestsMeter =
            RoutingStats.createPerSecondRateMeter("incoming-total-peer-request-rate");
    private final Meter totalIncomingMessagesMeter =
            RoutingStats.createPerSecondRateMeter("incoming-total-peer-message-rate");

    private final Meter localIncomingRequestsMeter =
            RoutingStats.createPerSecondRateMeter("incoming-from-local-peer-request-rate");
    private final Meter localIncomingMessagesMeter =
            RoutingStats.createPerSecondRateMeter("incoming-from-local-peer-message-rate");

    private final Meter remoteIncomingRequestsMeter =
            RoutingStats.createPerSecondRateMeter("incoming-from-remote-peer-total-request-rate");
    private final Meter remoteIncomingMessagesMeter =
            RoutingStats.createPerSecondRateMeter("incoming-from-remote-peer-total-message-rate");

    /**
     * Accept and reject meters are marked only after dispatch, so peer requests stopped by the
     * disabled gate and empty peer requests never reach them.
     */
    private final Meter incomingRequestsAcceptedMeter =
            RoutingStats.createPerSecondRateMeter("incoming-peer-import-request-accept-rate");
    private final Meter incomingRequestsRejectedMeter =
            RoutingStats.createPerSecondRateMeter("incoming-peer-import-request-reject-rate");
    private final Meter incomingMessagesAcceptedMeter =
            RoutingStats.createPerSecondRateMeter("incoming-peer-import-message-accept-rate");
    private final Meter incomingMessagesRejectedMeter =
            RoutingStats.createPerSecondRateMeter("incoming-peer-import-message-reject-rate");

    /**
     * Written by updateConfiguration and read by importMessages on other threads, hence atomics;
     * the gauge mirrors the flag as 1 or 0 for metrics.
     */
    private final AtomicBoolean peerLogImportingEnabled = new AtomicBoolean(true);
    private final AtomicLong peerLogImportingEnabledGauge = new AtomicLong(1);
    /**
     * The delay takes effect only once requestsDelayed is true; perRequestDelay holds milliseconds
     * for Thread.sleep and is also exported as a gauge.
     */
    private final AtomicBoolean requestsDelayed = new AtomicBoolean(false);
    private final AtomicLong perRequestDelay = new AtomicLong(0);

    /**
     * Rate-limits failure warnings so a dispatcher that keeps failing logs about once per interval
     * rather than once per request.
     */
    private final LogWarningSuppressor importFailureLogger = new LogWarningSuppressor(
            logger, WARNING_SUPPRESSION_INTERVAL
    );

    public PeerLogImporter(
            ILogImportRequestDispatcher importRequestDispatcher,
            IHealthMetricsReader healthReader
    ) {
        this.importRequestDispatcher = importRequestDispatcher;
        this.healthReader = healthReader;

        // Registered in the constructor so both gauges read this instance's live atomics.
        RoutingStats.createGauge("peer-log-importing-enabled", peerLogImportingEnabledGauge);
        RoutingStats.createGauge("peer-log-importing-request-delay", perRequestDelay);
    }

    @Override
    public PeerLogImportResponse importMessages(final PeerLogImportRequest request) {
        // Disabled importing fails fast, before any meter is marked, with an error string for the
        // peer.
        if (!peerLogImportingEnabled.get()) {
            return new PeerLogImportResponse()
                .setSuccess(false)
                .setError("Peer Log Importing Disabled");
        }
        // Counts both message kinds: 3 parsed plus 2 unparsed gives 5. A request with 0 messages
        // reports success with no dispatch, delay or metrics.
        int messages = request.getParsedMessagesSize() + request.getUnparsedMessagesSize();
        if (messages == 0) {
            return new PeerLogImportResponse().setSuccess(true);
        }
        // Sleeps on the handler thread, which throttles the calling peer; if interrupted, the
        // warning is logged and the request still proceeds.
        if (requestsDelayed.get()) {
            try {
                Thread.sleep(perRequestDelay.get());
            } catch (InterruptedException e) {
                logger.warn("Thread woken up while delaying peer request");
            }
        }
        totalIncomingRequestsMeter.mark();
        totalIncomingMessagesMeter.mark(messages);
        remoteIncomingRequestsMeter.mark();
        remoteIncomingMessagesMeter.mark(messages);

        MessagesParsingContext context = getContextForRequest(request);
        PeerLogImportResponse r = new PeerLogImportResponse();
        // Unlike the local submit path, an IOException is not rethrown but becomes a failed
        // response carrying the exception text, so the peer sees the error in-band.
        try {
            boolean success = importRequestDispatcher.submit(context);
            r.setSuccess(success);
        } catch (IOException e) {
            importFailureLogger.warn("Failed to submit importing task", e);
            r.setSuccess(false);
            r.setError(e.toString());
        }
        // A false return from the dispatcher, as ThreadPoolImporter gives when its queue refuses
        // the offer, counts as a rejection just like an exception.
        if (r.isSuccess()) {
            incomingRequestsAcceptedMeter.mark();
            incomingMessagesAcceptedMeter.mark(messages);
        } else {
            incomingRequestsRejectedMeter.mark();
            incomingMessagesRejectedMeter.mark(messages);
        }
        return r;
    }

    /**
     * The enable flag is set from every update, while the delay is changed only when the requested
     * delay is positive; a zero or negative value leaves the earlier delay setting as it was.
     */
    public PeerLogImportConfigurationUpdateResponse updateConfiguration(
            final PeerLogImportConfigurationUpdateRequest request
    ) throws TException {
        peerLogImportingEnabled.set(request.isEnabled());
        peerLogImportingEnabledGauge.set(request.isEnabled() ? 1L : 0L);
        if (request.getDelayPerRequest() > 0) {
            requestsDelayed.set(true);
            perRequestDelay.set(request.getDelayPerRequest());
        }
        return new PeerLogImportConfigurationUpdateResponse().setSuccess(true);
    }

    @Override
    public PeerLogImporterHealthResponse getHealthMetrics(final GetHealthMetricsRequest request) {
        PeerLogImporterHealthResponse r = new PeerLogImporterHealthResponse();
        r.setHealthMetrics(healthReader.getHealthMetrics(request.healthMetrics));
        return r;
    }

    @Override
    public boolean importMessages(
            final List<UnparsedMessage> messages,
            final String parserName,
            final long fallbackTimestamp
    ) throws IOException {
        int msgCount = messages.size();
        MessagesParsingContext context = MessagesParsingContextHelper.fromUnparsedMessages(
                messages, parserName, fallbackTimestamp
        );
        return submit(context, msgCount);
    }

    @Override
    public boolean importMessages(final List<LogMessage> messages) throws IOException {
        int msgCount = messages.size();
        MessagesParsingContext context = new MessagesParsingContext();
        context.setParsedMessages(messages);
        return submit(context, msgCount);
    }

    /**
     * Shared local dispatch: marks total and local meters, then accept or reject, and rethrows a
     * dispatcher IOException only after metering so failures are still counted.
     */
    private boolean submit(
            final MessagesParsingContext context,
            final int msgCount
    ) throws IOException {
        totalIncomingRequestsMeter.mark();
        totalIncomingMessagesMeter.mark(msgCount);
        localIncomingRequestsMeter.mark();
        localIncomingMessagesMeter.mark(msgCount);

        boolean success = false;
        IOException error = null;
        try {
            success = importRequestDispatcher.submit(context);
        } catch (IOException e) {
            error = e;
        }

        if (success) {
            incomingRequestsAcceptedMeter.mark();
            incomingMessagesAcceptedMeter.mark(msgCount);
            return true;
        } else {
            incomingRequestsRejectedMeter.mark();
            incomingMessagesRejectedMeter.mark(msgCount);
            if (error != null) {
                throw error;
            } else {
                return false;
            }
        }
    }

    /**
     * Copies only the fields the Thrift request has set, so unset ones keep the context defaults;
     * an empty parser name is treated like an unset one.
     */
    private MessagesParsingContext getContextForRequest(final PeerLogImportRequest request) {
        MessagesParsingContext context = new MessagesParsingContext();
        if (request.isSetUnparsedMessages()) {
            context.setUnparsedMessages(request.getUnparsedMessages());
        }
        if (request.isSetParserName() && !StringUtils.empty(request.getParserName())) {
            context.setParserName(request.getParserName());
        }
        if (request.isSetFallbackTimestamp()) {
            context.setFallbackTimestamp(request.getFallbackTimestamp());
        }
        if (request.isSetParsedMessages()) {
            context.setParsedMessages(request.getParsedMessages());
        }
        return context;
    }
}
