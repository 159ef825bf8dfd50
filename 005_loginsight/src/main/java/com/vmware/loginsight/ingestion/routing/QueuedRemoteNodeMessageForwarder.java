package com.vmware.loginsight.ingestion.routing;

import com.vmware.loginsight.commons.collections.CapacityBoundedBlockingQueue;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.cluster.IngestionNode;
import com.vmware.loginsight.ingestion.importer.ILogMessagesImporter;
import com.vmware.loginsight.ingestion.importer.PeerLogImportRequest;
import com.vmware.loginsight.ingestion.importer.PeerLogImportResponse;
import com.vmware.loginsight.ingestion.importer.PeerLogImporterService;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.ingestion.queue.MessageSizeGaugeUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.yammer.metrics.core.Meter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

/**
 * MessageForwarder implementation that uses a queue and a separate thread for async forwarding of
 * requests to a specific remote node. Calling the importMessages() methods simply enqueues a remote
 * peer import request to then be forwarded asynchronously.
 *
 * No push back is exposed to the caller, except for when the queue is full. Because forwarding is async,
 * no direct guarantee is provided that the input data is actually forwarded. This forwarder exposes
 * a pause()/resume() interface whereby forwarding to the remote node can be halted, pending requests
 * can be taken out with steal(), and forwarding can be resumed afterwards.
 *
 * This is an "active" component with a separate thread used for forwarding.
 */
public class QueuedRemoteNodeMessageForwarder implements ILogMessagesImporter {

    /** Logger */
    private static final org.apache.logging.log4j.Logger logger =
            CustomLogger.getLogger(QueuedRemoteNodeMessageForwarder.class);

    /** Minimum time to wait after a forward failure before trying again, in millis. */
    private static final int MIN_WAIT_AFTER_FAILURE_MILLIS = 50;

    /** Time window for suppressing repeated warnings. **/
    private static final int WARNING_SUPPRESSION_INTERVAL = 60 * 1000;

    /** Node to forward to */
    private final IngestionNode remoteNode;

    /** Handle to thrift rpc client for given remote node. */
    private final PeerLogImporterService.Iface remoteNodeClient;

    /** Queue of pending (remote) peer import requests, bounded by total byte size. */
    private final CapacityBoundedBlockingQueue<PeerLogImportRequest> pendingRequestsQueue;

    /** Suppressors for warnings. */
    private final LogWarningSuppressor forwardFailureReasonLogger =
            new LogWarningSuppressor(logger, WARNING_SUPPRESSION_INTERVAL);
    private final LogWarningSuppressor enqueueFailureReasonLogger =
            new LogWarningSuppressor(logger, WARNING_SUPPRESSION_INTERVAL);

    /** Mutex for pause()/resume() */
    private final Object mutex = new Object();

    /** Is there a pending shutdown request initiated? */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);

    /** Event used to signal either forward thread needs to shutdown or has data to forward. */
    private final ManualResetEvent dataArriveOrShuttingDownEvent = new ManualResetEvent(false);

    /** Event used to signal forward thread needs to shutdown. */
    private final ManualResetEvent shuttingDownEvent = new ManualResetEvent(false);

    /** Semaphore used to coordinate forwarding thread progress, ensuring that forwarding does not
     * happen while forwarding is paused. */
    private final Semaphore forwardSemaphore = new Semaphore(1);

    /** Stats */
    private final Meter acceptReqRate;
    private final Meter acceptMsgRate;
    private final Meter rejectReqRate;
    private final Meter rejectMsgRate;
    private final Meter forwardSuccessReqRate;
    private final Meter forwardSuccessMsgRate;
    private final Meter forwardFailureReqRate;
    private final Meter forwardFailureMsgRate;
    private final Meter stealReqRate;
    private final Meter stealMsgRate;
    /**
     * Reset to 0 on a successful forward and incremented on each failed one.
     */
    private final AtomicLong successiveFwdFailures = new AtomicLong(0);
    /**
     * Counts the queued requests plus a failed request kept for retry.
     */
    private final AtomicLong pendingReqCount = new AtomicLong(0);

    /** Node we're running on */
    private IngestionNode localNode;

    /** The forwarding thread, set in {@link #start()}. */
    private Thread forwarderThread;

    /** The last forward operation failed. */
    private boolean lastForwardFailed = false;

    /** Time since last forward failure (msec) */
    private long timeSinceLastFailure = 0L;

    /** Currently forwarding request. */
    private PeerLogImportRequest requestToForward = null;

    /**
     * Indicates if forwarding is paused. Note that start()/stop() supersedes this flag and therefore:
     *
     * - If stop() happens while forwarding is paused, it is still shutdown properly.
     * - await() also handles transition from paused into shutdown properly.
     *
     */
    private volatile boolean isForwardingPaused = false;

    /**
     *
     * @param queueCapacityBytes - Capacity of the queue in bytes
     * @param remoteNodeClient - The client used to send messages to a remote node.
     */
    public QueuedRemoteNodeMessageForwarder(IngestionNode localNode,
                                            IngestionNode remoteNode,
                                            PeerLogImporterService.Iface remoteNodeClient,
                                            int queueCapacityBytes) {

        this.localNode = localNode;
        this.remoteNode = remoteNode;
        this.remoteNodeClient = remoteNodeClient;
        // The queue is bounded by the total bytes of the messages it holds, not by request count;
        // sizeOf supplies each request's byte size.
        this.pendingRequestsQueue = new CapacityBoundedBlockingQueue<PeerLogImportRequest>(queueCapacityBytes) {
            @Override
            protected int sizeOf(PeerLogImportRequest peerLogImportRequest) {
                return sizeBytesOfRequest(peerLogImportRequest);
            }
        };

        // Setup stats

        acceptReqRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_ACCEPT_REQUEST_RATE_METER, remoteNode);
        acceptMsgRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_ACCEPT_MESSAGE_RATE_METER, remoteNode);
        rejectReqRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_REJECT_REQUEST_RATE_METER, remoteNode);
        rejectMsgRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_REJECT_MESSAGE_RATE_METER, remoteNode);
        forwardSuccessReqRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_SUCCESS_REQUEST_RATE_METER, remoteNode);
        forwardSuccessMsgRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_SUCCESS_MESSAGE_RATE_METER, remoteNode);
        forwardFailureReqRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_FAILED_REQUEST_RATE_METER, remoteNode);
        forwardFailureMsgRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_FAILED_MESSAGE_RATE_METER, remoteNode);
        stealReqRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_STEAL_REQUEST_RATE_METER, remoteNode);
        stealMsgRate =
                RoutingStats.createPerSecondRateMeter(RoutingStats.REMOTE_FORWARDER_STEAL_MESSAGE_RATE_METER, remoteNode);
        RoutingStats.createGauge(RoutingStats.REMOTE_FORWARDER_SUCCESSIVE_FAILURES_GAUGE,
                remoteNode, successiveFwdFailures);
        RoutingStats.createGauge(RoutingStats.REMOTE_FORWARDER_PENDING_REQUESTS_COUNT_GAUGE,
                remoteNode, pendingReqCount);
    }

    /**
     * Start the forwarder, creates and starts a separate thread for it which will die upon
     * call of {@link #stop()}. Note that this method is idempotent.
     */
    public void start() {

        // A second call returns here without creating another thread.
        if (forwarderThread != null) {
            return;
        }

        final String forwarderThreadName = "remote-message-forwarder-thread-"
                + remoteNode.hostName + "-" + remoteNode.ingestionPort + "-" + remoteNode.nodeToken;
        forwarderThread = new Thread(forwarderThreadName) {
            @Override
            public void run() {

                // Each pass forwards at most one request: either the one kept from a failed
                // attempt or the next one from the queue.
                while (!shuttingDown.get()) {

                    // If we had failed forward request last time, allow some time to pass before retrying.
                    if (lastForwardFailed && timeSinceLastFailure == 0) {
                        // The backoff runs once per failure: the counter becomes 50 here and is
                        // only set back to 0 by the next failed forward. A stop() during the 50 ms
                        // wait ends the loop at once.
                        try {
                            if (shuttingDownEvent.waitOne(MIN_WAIT_AFTER_FAILURE_MILLIS)) {
                                break;
                            }
                            timeSinceLastFailure += MIN_WAIT_AFTER_FAILURE_MILLIS;
                        } catch (InterruptedException e) {
                            // An interrupt skips the backoff and goes back to the loop check,
                            // which tests shuttingDown again.
                            continue;
                        }
                    }

                    // Wait for either data to have arrived or shutdown to happen

                    int queueSize = pendingRequestsQueue.size();
                    // A request kept after a failed forward counts as pending, so the thread
                    // retries it even when the queue is empty.
                    boolean isEmpty = requestToForward == null && queueSize == 0;
                    if (isEmpty) {
                        try {
                            // Woken by enqueue() when data arrives or by stop().
                            dataArriveOrShuttingDownEvent.waitOne();
                        } catch (InterruptedException e) {
                            logger.error("Remote forwarder thread got interrupted when trying to wait for" +
                                    " shutdown or data arrival, node: " + remoteNode);
                            continue;
                        }
                    }

                    if (shuttingDown.get()) {
                        break;
                    }

                    // The event can be set while nothing is left to forward, so this checks again
                    // before taking the semaphore.
                    if (requestToForward == null && pendingRequestsQueue.size() == 0) {
                        // No data to forward
                        continue;
                    }

                    // Check we can acquire the forward semaphore

                    try {
                        // pause() holds the only permit, so this blocks for as long as forwarding
                        // is paused.
                        forwardSemaphore.acquire(1);
                    } catch (InterruptedException e) {
                        logger.error("Remote forwarder thread got interrupted when trying to acquire" +
                                " dispatch semaphore, node: " + remoteNode);
                        continue;
                    }

                    // stop() calls resume(), which frees a thread blocked above. The permit is
                    // returned before the break so the count stays at one.
                    if (shuttingDown.get()) {
                        forwardSemaphore.release(1);
                        break;
                    }

                    try {
                        // Perform the forwarding
                        forward();
                    } finally {
                        // Released in finally so that an exception from forward() cannot leave the
                        // permit held, which would block pause() forever.
                        forwardSemaphore.release(1);
                    }

                    // Events are cleared only after a forward. Data that arrives later is still
                    // seen, because the next pass checks the queue size before it waits.
                    shuttingDownEvent.reset();
                    dataArriveOrShuttingDownEvent.reset();
                }
            }
        };
        // An exception that escapes run() ends the thread, and nothing restarts it; this only logs
        // it.
        forwarderThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                logger.error("Unexpected exception crashed forwarder thread: "
                        + forwarderThreadName + ", reason: " + e, e);
            }
        });
        forwarderThread.start();

        logger.info("Started Queued Remote Node Forwarder for node: " + remoteNode);
    }

    /**
     * Initiate shut down (idempotent).
     */
    public void stop() {

        // The flag and both events are set under the mutex so that a concurrent pause() sees
        // shuttingDown and waits for the thread instead of taking the permit.
        synchronized (mutex) {

            logger.info("Stopping Queued Remote Node Forwarder for node: " + remoteNode);

            shuttingDown.set(true);
            shuttingDownEvent.set();
            dataArriveOrShuttingDownEvent.set();
        }
        // Gives the permit back if forwarding was paused, so a thread blocked in acquire() can see
        // shuttingDown and exit.
        resume();
    }

    /**
     * Wait till forwarder finish its shut down.
     */
    public void await() throws InterruptedException {
        // If start() was never called there is no thread, and this returns at once.
        if (forwarderThread != null) {
            forwarderThread.join();
            logger.info("Stopped Queued Remote Node Forwarder for node: " + remoteNode);
        }
    }

    /**
     * Pauses the queue. Idempotent.
     *
     * BLOCKS until the current request is completed.
     *
     * @throws InterruptedException - When interrupted while waiting
     */
    public void pause() throws InterruptedException {

        synchronized (mutex) {

            // Once shutting down, pause waits for the thread to finish rather than competing with
            // it for the permit. It does this while holding the mutex.
            if (shuttingDown.get()) {
                await();
                return;
            }

            if (isForwardingPaused) {
                return;
            }

            // Blocks until any forward() in progress returns, because the thread holds the permit
            // for the whole call.
            forwardSemaphore.acquire(1);

            isForwardingPaused = true;
        }
    }

    /**
     * Resumes the queue (idempotent)
     */
    public void resume() {
        synchronized (mutex) {

            // Releases only when paused, so the semaphore never holds more than one permit.
            if (!isForwardingPaused) {
                return;
            }

            forwardSemaphore.release(1);
            isForwardingPaused = false;
        }
    }

    /**
     * Takes all pending requests, including the one in flight, out of the forwarder.
     *
     * Should only be called _after_ requests have been paused.
     *
     * @return List of PeerLogImportRequest that were stolen.
     */
    public List<PeerLogImportRequest> steal() {

        // requestToForward is read without locking. While paused, the forwarder thread cannot be
        // inside forward() and cannot change it.
        int pendingInQueue = pendingRequestsQueue.size();
        int pendingInFlight = requestToForward == null ? 0 : 1;
        int pending = pendingInQueue + pendingInFlight;

        List<PeerLogImportRequest> stolenRequests = new ArrayList<>(pending);
        int stolenMsgCount = 0;
        // The in-flight request goes first, so the returned list keeps the original order.
        if (requestToForward != null) {
            stolenRequests.add(requestToForward);
            stolenMsgCount += requestToForward.getParsedMessagesSize() + requestToForward.getUnparsedMessagesSize();
            requestToForward = null;
        }

        // The loop is bounded by the size read at entry. Requests enqueued during the steal may
        // stay in the queue.
        for (int i=0; i<pendingInQueue; ++i) {

            PeerLogImportRequest req = pendingRequestsQueue.peek();
            if (req == null) {
                // No longer any requests, stop
                break;
            }

            req = pendingRequestsQueue.poll();
            stolenRequests.add(req);
            stolenMsgCount += req.getParsedMessagesSize() + req.getUnparsedMessagesSize();
        }
        stealReqRate.mark(stolenRequests.size());
        stealMsgRate.mark(stolenMsgCount);
        // The in-flight slot is now empty, so the pending count is just the queue size.
        pendingReqCount.set(pendingRequestsQueue.size());

        return stolenRequests;
    }

    @Override
    public boolean importMessages(List<UnparsedMessage> messages,
                                  String parserName,
                                  long fallbackTimestamp) throws IOException {

        // Map to thrift PeerLogImportRequest

        IngestionNode localNode = this.localNode;
        // The request is built from one read of localNode, so host, port and token all come from
        // the same node even if onLocalNodeUpdated runs at the same time.
        PeerLogImportRequest request = new PeerLogImportRequest(localNode.hostName, localNode.ingestionPort, localNode.nodeToken);
        request.setUnparsedMessages(messages);
        request.setParserName(parserName);
        request.setFallbackTimestamp(fallbackTimestamp);

        // Returns false when the queue is full; the messages are then not kept.
        return enqueue(request, messages.size());
    }

    @Override
    public boolean importMessages(List<LogMessage> messages) throws IOException {

        // Map to thrift PeerLogImportRequest

        IngestionNode localNode = this.localNode;
        PeerLogImportRequest request = new PeerLogImportRequest(localNode.hostName, localNode.ingestionPort, localNode.nodeToken);
        request.setParsedMessages(messages);

        return enqueue(request, messages.size());
    }

    /**
     * A heads up that the local node has been updated.
     * @param localNode
     */
    public void onLocalNodeUpdated(IngestionNode localNode) {
        // Only requests built after this call use the new node; requests already queued keep the
        // old identity.
        this.localNode = localNode;
    }

    private static int sizeBytesOfRequest(PeerLogImportRequest req) {
        int totalSize = 0;
        // The size checks skip a list that is absent or empty. Example: unparsed messages of 100
        // and 150 bytes with no parsed messages give 250.
        if (req.getUnparsedMessagesSize() > 0) {
            for (UnparsedMessage u : req.getUnparsedMessages()) {
                totalSize += MessageSizeGaugeUtil.sizeOf(u);
            }
        }
        if (req.getParsedMessagesSize() > 0) {
            for (LogMessage p : req.getParsedMessages()) {
                totalSize += MessageSizeGaugeUtil.sizeOf(p);
            }
        }
        return totalSize;
    }

    private boolean enqueue(PeerLogImportRequest request, int messages) {

        // offer() does not block; a full queue is the only rejection this forwarder reports to the
        // caller.
        boolean success = pendingRequestsQueue.offer(request);
        if (success) {
            acceptReqRate.mark();
            acceptMsgRate.mark(messages);
            pendingReqCount.set(pendingRequestsQueue.size());
            // The event is set after the offer, so the woken thread finds the request in the
            // queue.
            dataArriveOrShuttingDownEvent.set();
        } else {
            rejectReqRate.mark();
            rejectMsgRate.mark(messages);
            // Rate-limited: repeats within the 60 second window go through the suppressor.
            enqueueFailureReasonLogger.warn("Unable to accept messages, queue is full " +
                    "for node: " + remoteNode);
        }
        return success;
    }

    private void forward() {

        // Track message in buffer
        try {
            // A request kept after a failed forward is retried before anything new is taken from
            // the queue.
            if (requestToForward == null) {
                if (pendingRequestsQueue.size() == 0) {
                    return;
                }
                requestToForward = pendingRequestsQueue.take();
            }
        } catch (InterruptedException e) {
            logger.error("Forwarder thread got interrupted for node: " + remoteNode);
            // No stats are updated on interrupt; the loop just tries again.
            return;
        }

        // Forward buffer

        boolean success = false;
        int attempted = requestToForward.getUnparsedMessagesSize() + requestToForward.getParsedMessagesSize();
        try {
            PeerLogImportResponse response = remoteNodeClient.importMessages(requestToForward);
            if (response.isSuccess()) {
                success = true;
            } else {
                String error = response.isSetError() ? response.getError() : "Unknown";
                forwardFailureReasonLogger.warn("Unable to forward to remote node: "
                        + remoteNode + " Reason: " + error);
            }
        } catch (TException e) {
            // Transport errors are logged without a stack trace, other Thrift errors with one.
            if (e instanceof TTransportException) {
                forwardFailureReasonLogger.warn("Unable to forward to remote node:"
                        + remoteNode + ", Reason: " + e);
            } else {
                forwardFailureReasonLogger.warn("Unable to forward to remote node:" +
                        remoteNode + ", Reason: " + e, e);
            }
        }

        // Update stats and buffer state based on result

        if (success) {

            forwardSuccessReqRate.mark();
            forwardSuccessMsgRate.mark(attempted);

            // Only a success clears the in-flight request; on failure it is kept for the next
            // attempt.
            requestToForward = null;
            successiveFwdFailures.set(0);
            lastForwardFailed = false;
            pendingReqCount.set(pendingRequestsQueue.size());

        } else {

            forwardFailureReqRate.mark();
            forwardFailureMsgRate.mark(attempted);

            successiveFwdFailures.incrementAndGet();
            lastForwardFailed = true;
            // Restart the wait before the next retry
            timeSinceLastFailure = 0L;
            // The +1 counts the failed request still held in requestToForward.
            pendingReqCount.set(pendingRequestsQueue.size() + 1);
        }
    }
}
