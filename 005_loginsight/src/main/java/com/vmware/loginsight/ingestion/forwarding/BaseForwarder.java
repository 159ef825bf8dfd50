/*
 * Receives batches of log messages, filters them with the configured expression and cuts them into
 * slices that fit one disk queue block. Each slice is offered to a disk-backed pending queue.
 * start() creates a pool of worker threads that take entries from the queue and merge more entries
 * until at least 150 messages are gathered or about 50 ms pass, then pass the batch to the
 * subclass's forward(). A RetryException keeps the same batch for the next attempt.
 * Per-destination meters record successes and failures, and a shared status object counts
 * forwarded, filtered and dropped events. observe() drops everything until start() has run, and
 * stop() shuts the pool down.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.ExecutorUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.exceptions.RetryException;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.ingestion.queue.MessageSizeGaugeUtil;
import com.vmware.loginsight.jmx.JMXConfigManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;
import com.yammer.metrics.core.Meter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TBase;

/**
 * Base class for any implementation of class Forwarder.
 */
public abstract class BaseForwarder extends AbstractLogMessagesObserver implements BaseForwarderMBean {
    /**
     * Upper bound in bytes for one disk queue block; calcMaxBlockCount divides the cache size by
     * it, rounding up.
     */
    private static final int DISK_QUEUE_MAX_BLOCK_CAPACITY = 10485760;
    private static final String DISK_QUEUE_PREFIX = "forwarding";
    private static final String DISK_QUEUE_BASE_DIR_PATH = FileUtils.join(new String[]{
        FileManager.unsafeProjectsRootLocation(), "var", "forwarding"});
    protected static final long MAX_RETRIAL_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * doForwarding keeps merging queue entries into a batch until it holds at least this many
     * messages or the wait budget runs out.
     */
    protected static final int FORWARD_BATCH_SIZE = 150;
    /**
     * Total polling budget for one batch, measured from after the first entry is taken.
     */
    protected static final int FORWARD_BATCH_MAX_WAIT_TIME_MILLIS = 50;
    /**
     * Each sleep in the polling loop lasts at most this long, so a batch gets about five poll
     * rounds before its 50 ms budget is spent.
     */
    protected static final int FORWARD_QUEUE_POLL_DAMPING_TIME_MILLIS = 10;
    private static final String FORWARD_SUCCESS_RATE_METER = "forward-success-rate";
    private static final String FORWARD_SUCCESS_MESSAGE_RATE_METER = "forward-success-message-rate";
    private static final String FORWARD_FAILURE_RATE_METER = "forward-failure-rate";
    private static final String FORWARD_FAILURE_MESSAGE_RATE_METER = "forward-failure-message-rate";

    private final static Logger logger = CustomLogger.getLogger(BaseForwarder.class);
    /**
     * The two rate meters are marked once per forward call; the message meters are marked with
     * getMessagesSize() of each batch.
     */
    private final Meter forwardSuccessRate;
    private final Meter forwardMsgSuccessRate;
    private final Meter forwardFailRate;
    private final Meter forwardMsgFailRate;

    /**
     * Runs doForwarding until its thread is interrupted; when it returns, the pool's afterExecute
     * submits a new Worker in its place.
     */
    private class Worker implements Runnable {
        @Override
        public void run() {
            BaseForwarder.this.doForwarding();
        }
    }

    protected final EventTargetDef config;
    /**
     * Written by observe() on the caller's thread and read by every worker thread.
     */
    protected final DiskBackedForwardingTaskQueue pendingQueue;
    /**
     * Capacity in bytes of a single disk queue block.
     */
    protected final int diskQueueBlockCapacity;
    /**
     * Set by start() and cleared by stop(); observe() uses null to mean the forwarder is not
     * running.
     */
    protected ThreadPoolExecutor workers;
    private final int numWorkers;
    /**
     * Either a fresh status or the one passed to the constructor, so counters can carry over when
     * a forwarder is rebuilt.
     */
    private final EventForwarderStatus forwardingStats;

    private final ExprNode filter;
    private final LogWarningSuppressor forwardingWarningLogger = new LogWarningSuppressor(logger, TimeUnit
                                                                                                      .SECONDS.
                                                                                                  toMillis(
                                                                                                      30));
    /**
     * Time in milliseconds of the last dropped-events alert; starting at 0 lets the first drop
     * raise an alert at once.
     */
    private final AtomicLong droppedEventNotifierTimer = new AtomicLong(0);

    public BaseForwarder(EventTargetDef config) {
        this(config, null);
    }

    @Override
    public int getPendingQueueBlocksOnDisk() {
        return pendingQueue.blocksOnDisk();
    }

    @Override
    public int getPendingQueueMaxBlocksOnDisk() {
        return pendingQueue.maxBlocksOnDisk();
    }

    @Override
    public int getPendingQueueSizeInMemory() {
        return pendingQueue.sizeInMemory();
    }

    @Override
    public long getPendingQueueSizeOnDisk() {
        return pendingQueue.sizeOnDisk();
    }

    public void cleanUp() {
        pendingQueue.cleanUp();
    }

    /**
     * Queue directory, queue prefix and meter names all come from host and port with '/' replaced
     * by '-'. For host "a/b" and port 514, the directory ends in "_a-b_514" and the meter suffix
     * is "-a-b-514".
     */
    public BaseForwarder(EventTargetDef config, EventForwarderStatus initialStatus) {
        this.config = config;

        diskQueueBlockCapacity = calcBlockCapacity(config.diskCacheSize);
        pendingQueue =
            new DiskBackedForwardingTaskQueue(diskQueueBlockCapacity,
                                              calcMaxBlockCount(config.diskCacheSize),
                                              new File(DISK_QUEUE_BASE_DIR_PATH + "_" + config.host
                                                           .replace('/', '-') + "_" + config.port),
                                              DISK_QUEUE_PREFIX + "_" + config.host
                                                  .replace('/', '-') + "_" + config.port);

        numWorkers = config.workerCount;
        filter = config.filter;

        // The passed status is reused only when its forwarder id equals the configured name; a
        // null or mismatched status gets fresh counters.
        if (initialStatus == null || !initialStatus.getForwarderId().equals(config.getName())) {
            forwardingStats = new EventForwarderStatus(config.getName());
        } else {
            forwardingStats = initialStatus;
        }

        //Create meters if and when this class is instantiated
        final String dest = "-" + config.host.replace('/', '-') + "-" + config.port;
        forwardSuccessRate =
            LogInsightMetrics.getInstance().createMeter(
                BaseForwarder.class, FORWARD_SUCCESS_RATE_METER + dest, "rate",
                TimeUnit.SECONDS);
        forwardMsgSuccessRate =
            LogInsightMetrics.getInstance().createMeter(
                BaseForwarder.class, FORWARD_SUCCESS_MESSAGE_RATE_METER + dest, "rate",
                TimeUnit.SECONDS);
        forwardFailRate =
            LogInsightMetrics.getInstance().createMeter(
                BaseForwarder.class, FORWARD_FAILURE_RATE_METER + dest, "rate",
                TimeUnit.SECONDS);
        forwardMsgFailRate =
            LogInsightMetrics.getInstance().createMeter(
                BaseForwarder.class, FORWARD_FAILURE_MESSAGE_RATE_METER + dest, "rate", TimeUnit.SECONDS);

        // Registered under the configured name; unregister() must build the same name to remove
        // it.
        JMXConfigManager.registerManagedBean(this, "com.vmware.loginsight.ingestion.forwarding" +
                ":type=BaseForwarder,name=" + this.config.getName());
    }

    public void unregister() {
        JMXConfigManager.unregisterManagedBean("com.vmware.loginsight.ingestion.forwarding" +
                ":type=BaseForwarder,name=" + this.config.getName());
    }

    /**
     * Synchronized with stop() so the pool is created or torn down by one caller at a time; a
     * second start only logs a warning.
     */
    public synchronized void start() throws Exception {
        if (workers != null) {
            logger.warn("Forwarder has already started.");
        } else {
            logger.info("Starting forwarder for target '" + config.name + "'.");
            // Core and maximum size are both numWorkers with an unbounded task queue, so the pool
            // runs exactly numWorkers threads.
            workers = new ThreadPoolExecutor(numWorkers, numWorkers, 0, TimeUnit.MILLISECONDS,
                                             new LinkedBlockingQueue<Runnable>(),
                                             new NamedThreadFactory("IngestionForwarder")) {
                // Resubmits a worker whenever one finishes, unless the pool is shutting down
                @Override
                protected void afterExecute(Runnable task, Throwable error) {
                    super.afterExecute(task, error);
                    // Exceptions thrown by a worker are logged here rather than lost, and the
                    // replacement below still runs.
                    ExecutorUtils.afterExecute(task, error, new ExecutorUtils.ExecutionExceptionHandler() {
                        @Override
                        public void handleTaskException(Runnable task, Exception e) {
                            logger.info("Unexpected error occurred during forwarding:", e);
                        }
                    });
                    // No replacement is submitted once shutdown has begun, which lets stop() drain
                    // the pool.
                    if (!isTerminating() && !isTerminated()) {
                        submit(new Worker());
                    }
                }
            };

            // Each Worker occupies one thread for as long as its loop runs.
            for (int i = 0; i < numWorkers; ++i) {
                workers.submit(new Worker());
            }
        }
    }

    /**
     * Waits only 100 ms after shutdown(); shutdownNow() then interrupts the workers, which makes
     * doForwarding leave its loop. An interrupt during the wait is ignored and shutdownNow() still
     * runs.
     */
    public synchronized void stop() {
        if (workers == null) {
            logger.warn("Forwarder has already been stopped.");
        } else {
            logger.info("Stopping forwarder for target '" + config.name + "'.");
            workers.shutdown();
            try {
                workers.awaitTermination(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ignored) {
            }
            workers.shutdownNow();
            workers = null;
        }
    }

    @Override
    public void observe(List<LogMessage> messages) {
        // Every message is counted as dropped when the pool does not exist.
        if (workers == null) {
            dropped(messages.size(), "Forwarder has not started yet.");
        } else {
            List<PendingMessages> slicedMessages = filterAndSliceMessages(messages);
            for (PendingMessages req : slicedMessages) {
                try {
                    // offer returning false means the queue is full. An IllegalArgumentException
                    // marks a slice too large for the queue. An IOException's message becomes the
                    // drop reason. Each case drops only that slice.
                    if (!pendingQueue.offer(req)) {
                        dropped(req.messages.size(), "Pending queue is full.");
                    }
                } catch (IllegalArgumentException e) {
                    dropped(req.messages.size(), "The slice of messages was too large: " + e.getMessage());
                } catch (IOException e) {
                    dropped(req.messages.size(), e.getMessage());
                }
            }
        }
    }

    public EventTargetDef getConfig() {
        return config;
    }

    protected void doForwarding() {
        PendingMessages messages = null;
        boolean bRetryMode = false;
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // In retry mode the batch that failed is kept, and no new entry is taken.
                if (messages == null || !bRetryMode) {
                    // Blocks until an entry is available; an interrupt ends the worker through the
                    // InterruptedException handler.
                    messages = pendingQueue.take();
                }
                // Process a batch

                // First poll with a deadline if the message count has not hit the limit
                long prevTime = System.currentTimeMillis();
                long remain = FORWARD_BATCH_MAX_WAIT_TIME_MILLIS;
                boolean isMerged = false;
                while (true) {
                    // Sleeping before polling gives other entries time to arrive, so batches grow
                    // beyond a single slice.
                    Thread.sleep(Math.min(remain, FORWARD_QUEUE_POLL_DAMPING_TIME_MILLIS));
                    while (messages.getMessages().size() < FORWARD_BATCH_SIZE) {
                        PendingMessages moreMessages = pendingQueue.poll();
                        if (moreMessages == null) {
                            break;
                        }

                        // The first merge copies into a new ArrayList, so later merges can append
                        // in place without changing the list of the first entry.
                        if (!isMerged) {
                            List<LogMessage> merged = new ArrayList<LogMessage>();
                            merged.addAll(messages.getMessages());
                            merged.addAll(moreMessages.getMessages());

                            messages.setMessages(merged);
                            isMerged = true;
                        } else {
                            messages.getMessages().addAll(moreMessages.getMessages());
                        }
                    }
                    // Subtracts the real elapsed time. With 10 ms sleeps, remain goes from 50 to
                    // about 40, 30 and so on, reaching 0 after about five rounds.
                    remain -= System.currentTimeMillis() - prevTime;
                    prevTime = System.currentTimeMillis();
                    // Merging adds whole entries, so a batch can exceed 150 messages. For example,
                    // 140 plus an entry of 30 gives 170.
                    if (remain <= 0 || messages.getMessages().size() >= FORWARD_BATCH_SIZE) {
                        bRetryMode = false;
                        // If forward throws, the success meters are skipped and bRetryMode keeps
                        // its earlier value.
                        forward(messages);
                        forwardSuccessRate.mark();
                        forwardMsgSuccessRate.mark(messages.getMessagesSize());
                        break;
                    }
                }
            } catch (RetryException e) {
                forwardFailRate.mark();
                forwardMsgFailRate.mark(messages.getMessagesSize());
                bRetryMode = true;
            } catch (InterruptedException e) {
                break;
            } catch (IOException e) {
                forwardFailRate.mark();
                if (messages != null) {
                    forwardMsgFailRate.mark(messages.getMessagesSize());
                }
            }
        }
        logger.info("Forwarder thread '" + Thread.currentThread().getName() + "' is exiting...");
    }

    protected abstract void forward(PendingMessages messages) throws InterruptedException, RetryException;

    /**
     * Zero or negative counts are ignored, so callers can pass raw counts.
     */
    protected void forwarded(long messageCount) {
        if (messageCount > 0) {
            forwardingStats.addForwardedEvents(messageCount);
        }
    }

    protected void filtered(long messageCount) {
        if (messageCount > 0) {
            forwardingStats.addFilteredEvents(messageCount);
        }
    }

    /**
     * Every positive drop is logged and counted. An alert is sent only when more than a minute has
     * passed and this thread wins the compareAndSet, so concurrent callers produce at most one
     * alert per minute per forwarder.
     */
    protected void dropped(long messageCount, String reason) {
        if (messageCount > 0) {
            forwardingWarningLogger.warn(String.format("Dropped %d events for target %s, reason: %s", messageCount,
                                                       config.name, reason));
            forwardingStats.addDroppedEvents(messageCount);
            long lastNotified = droppedEventNotifierTimer.get();
            long now = System.currentTimeMillis();
            long timePassedSinceLastNotified = now - lastNotified;

            if (timePassedSinceLastNotified > TimeUnit.MINUTES.toMillis(1)
                && droppedEventNotifierTimer.compareAndSet(lastNotified, now)) {
                // we will generate event only once a minute, hence there will be one per event forwarder

                // time is up, we will generate event type
                AlertNotifier sharedInstance = AlertNotifier.getSharedInstance();
                
                // The timer has already been advanced, so without a notifier the next alert
                // attempt waits another minute.
                if(null == sharedInstance){
                	return; //let's do not process resource if notifier doesn't exists
                }
                
                String msg =
                    I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.BaseForwarder.droppedEvents",
                                        "Log Insight", messageCount,
                                        config.name, reason);

                List<IConfigSectionHandler> currentConfigurations = sharedInstance.currentConfigurations();
                sharedInstance.sendAlertNotification(SystemAlert.createFromConfiguration(currentConfigurations,
                                                                                         SystemAlertsEnum.EVENT_FORWARDER_EVENTS_DROPPED
                                                                                             .getSystemAlertName(),
                                                                                         msg));
            }
        }
    }

    protected void setCurrentState(EventForwarderStatus.State state) {
        forwardingStats.setCurrentState(state);
    }

    /**
     * Calculate amount of bytes per block given disk cache size (from configuration).
     */
    private static int calcBlockCapacity(int diskCacheSize) {
        // Example: 26214400 bytes gives 3 blocks, from (26214399 / 10485760) + 1, and 26214400 / 3
        // = 8738133 bytes per block. Truncation keeps blocks times capacity at or below the cache
        // size.
        assert (diskCacheSize > 0);
        int maxBlockCount = calcMaxBlockCount(diskCacheSize);
        assert (maxBlockCount > 0);
        return diskCacheSize / maxBlockCount;
    }

    /**
     * Calculate maximum number of blocks for disk cache.
     */
    private static int calcMaxBlockCount(int diskCacheSize) {
        assert (diskCacheSize > 0);
        // Ceiling division: 10485760 gives 1 block and 10485761 gives 2 blocks.
        return (diskCacheSize - 1) / DISK_QUEUE_MAX_BLOCK_CAPACITY + 1;
    }

    /**
     * Matches ignore case, so "Text" or "TIMESTAMP" also count as reserved.
     */
    protected boolean isReservedFieldName(String fieldName) {
        return "text".equalsIgnoreCase(fieldName)
               || "event_type".equalsIgnoreCase(fieldName)
               || "timestamp".equalsIgnoreCase(fieldName);
    }

    protected EventForwarderStatus getForwardingStats() {
        return forwardingStats;
    }

    /**
     * The same MessageFilter context is reused across messages, with only its message replaced
     * before each evaluation.
     */
    protected boolean allowMessage(LogMessage message, MessageFilter messageExecContext) {
        messageExecContext.setMessage(message);
        return filter.eval(messageExecContext);
    }

    private List<PendingMessages> filterAndSliceMessages(List<LogMessage> messages) {
        // A slice's estimated size starts at 8 bytes, and each message adds 80 plus its gauged
        // size. With a 1000-byte block and 400-byte messages, sizes run 488, then 968, and a third
        // message (1448) starts a new slice.
        long totalVolume = 8;
        //Compute size
        //Divide into slices based on the size
        //Return the slices
        PendingMessages pendingMessages = new PendingMessages();
        List<PendingMessages> result = new ArrayList<>();

        MessageFilter messageExecContext = new MessageFilter();

        int filteredMessageCount = 0;
        for (LogMessage message : messages) {
            if (allowMessage(message, messageExecContext)) { //Barring negligible volume for fields in LogMessage
                long messageVolume = MessageSizeGaugeUtil.sizeOf(message);
                // A new slice is started only when the current one is non-empty, so a message too
                // large for an empty slice falls through to the drop branch.
                if ((totalVolume + 80 + messageVolume) > this.diskQueueBlockCapacity) {
                    if (pendingMessages.messages != null && !pendingMessages.messages.isEmpty()) {
                        //Create a new slice
                        result.add(pendingMessages);
                        pendingMessages = new PendingMessages();
                        totalVolume = 8;
                    }
                }
                if ((totalVolume + 80 + messageVolume) <= this.diskQueueBlockCapacity) {
                    pendingMessages.addToMessages(message);
                    //Instead of using a pipe to compute the bytes written
                    totalVolume += 80 + messageVolume;
                } else {
                    // Such a message is dropped on its own, and slicing continues with the next
                    // message.
                    dropped(1, "A single message is too large for a disk queue block; dropping it appropriately.");
                }
            } else {
                filteredMessageCount++;
            }
        }
        // Filtered messages are reported once per call as a single count.
        if (filteredMessageCount > 0) {
            filtered(filteredMessageCount);
        }
        // Adds the last partly filled slice; an empty or fully filtered input gives an empty list.
        if (pendingMessages.messages != null && !pendingMessages.messages.isEmpty()) {
            result.add(pendingMessages);
        }
        return result;
    }

}
