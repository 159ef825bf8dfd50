/*
 * Forwards login and logout details taken from selected ingested log messages to an NSX endpoint.
 * observe keeps only messages whose source path maps to a configured log provider, cuts them into
 * slices that fit one disk queue block, and offers each slice to a disk-backed queue. Pool threads
 * take slices, merge them into batches, pull user, IP, domain and event type from each message
 * with the provider's regexes, and send one NSXDataChunk per batch through NSXRestClient.
 * configure must start the pool first; until then, and after a stop, observe drops everything. The
 * queue, pool and source map are shared between the ingestion caller and the workers.
 */
package com.vmware.loginsight.ingestion.nsx;

import com.vmware.loginsight.commons.ExecutorUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogProviderConfig;
import com.vmware.loginsight.config.NSXConfig;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.ingestion.forwarding.DiskBackedForwardingTaskQueue;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;
import com.vmware.loginsight.ingestion.forwarding.MessageFilter;
import com.vmware.loginsight.ingestion.forwarding.PendingMessages;
import com.vmware.loginsight.ingestion.queue.MessageSizeGaugeUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

public class NSXManager extends AbstractLogMessagesObserver implements Configurable {

    private static final Logger logger = CustomLogger.getLogger(NSXManager.class);

    /**
     * configure and reconfigure read only the NSX section from the configuration set.
     */
    private final Set<Class<? extends IConfigSectionHandler>> configSections = Stream.of(NSXConfig.class).collect(Collectors.toSet());

    // Disk backed queue related data
    private static final String DISK_QUEUE_PREFIX = "nsx";
    private static final String DISK_QUEUE_NAME = DISK_QUEUE_PREFIX + "-events";
    private static final String DISK_QUEUE_BASE_DIR_PATH =
            FileUtils.join(new String[]{FileManager.unsafeProjectsRootLocation(), "var", DISK_QUEUE_PREFIX});

    /**
     * Volatile because configuration replaces it while ingestion threads call offer and workers
     * call take and poll.
     */
    protected volatile DiskBackedForwardingTaskQueue pendingQueue;
    /**
     * Upper bound used by filterAndSliceMessages to size each slice, kept in step with the queue's
     * block capacity.
     */
    private volatile int diskQueueBlockCapacity;

    protected ThreadPoolExecutor workers;
    private int numWorkers = 3;
    /**
     * Each task runs processDataForNSX, which loops until its thread is interrupted, so a task
     * normally returns only when the pool is stopping.
     */
    private class Worker implements Runnable {
        @Override
        public void run() {
            processDataForNSX();
        }
    }

    // disk cache size for holding messages in queue
    public int diskCacheSize = 10 << 20;

    private static final int BATCH_MAX_WAIT_TIME_MILLIS = 50;
    private static final int QUEUE_POLL_DAMPING_TIME_MILLIS = 10;
    /**
     * Target message count for one worker batch; merging whole slices can push a batch past it.
     */
    private static final int BATCH_SIZE = 150;

    private NSXRestClient nsxRestClient;
    /**
     * Keyed by the __li_source_path value of a message. The whole map is replaced at once, so
     * readers see either the old or the new mapping and never a map being filled.
     */
    private volatile Map<String, LogProviderConfig> sourceToPatternMap = new HashMap<>();
    /**
     * Each message must pass this expression in extractData before any data is taken from it.
     */
    private ExprNode filterExpr = new EmptyFilterExpr();


    public NSXManager() {
        // Field initializers run before this body, so diskCacheSize is still the 10 MiB default
        // here. The queue is built again with the configured size when processing starts.
        this.diskQueueBlockCapacity = MessageSizeGaugeUtil.calcBlockCapacity(diskCacheSize);

        /* Disk-backed forwarding task queue. */
        pendingQueue =  new DiskBackedForwardingTaskQueue(
                diskQueueBlockCapacity,
                MessageSizeGaugeUtil.calcMaxBlockCount(diskCacheSize),
                new File(DISK_QUEUE_BASE_DIR_PATH),
                DISK_QUEUE_NAME);
    }

    /**
     * Runs on the ingestion path and never blocks on a full queue: a failed offer, a slice too
     * large for the queue, or an I/O error drops that slice with a debug log and moves on to the
     * next slice.
     */
    @Override
    public void observe(List<LogMessage> messages) {
        // if not instantiated, drop all messages
        if (workers == null) {
            droppedMessagesDuringIngestion(messages, "Nsx data sender has not started yet.");
            return;
        } else {
            List<PendingMessages> reqList = filterAndSliceMessages(messages);
            for(PendingMessages req : reqList) {
                try {
                    if (!pendingQueue.offer(req)) {
                        droppedMessagesDuringIngestion(req.messages, "Pending queue is full.");
                    }
                } catch (IllegalArgumentException e) {
                    droppedMessagesDuringIngestion(req.messages, "The slice of messages was too large: " + e.getMessage());
                } catch (IOException e) {
                    droppedMessagesDuringIngestion(req.messages, e.getMessage());
                }
            }
        }
    }

    private void configureNSX(Collection<IConfigSectionHandler> configs) {
        NSXConfig nsxConfig = ConfigurationHolder.getConfiguration(configs, NSXConfig.class);
        // An unconfigured or absent NSX section stops the pool and cleans the queue, leaving the
        // previous client and source map in place.
        if (!NSXConfig.isConfigured(nsxConfig)) {
            stopNSXDataProcessing();
            return;
        }
        diskCacheSize = nsxConfig.getDiskCacheSize();
        numWorkers = nsxConfig.getNumWorkers();
        // A new client and source map are built on every configuration, and running workers pick
        // them up for the next batch they process.
        nsxRestClient = new NSXRestClient(nsxConfig);
        configureLogProviders(nsxConfig);
        // Returns early if the pool already exists, so a changed worker count or disk cache size
        // does not affect a running pool.
        startDataSenderScheduledThread();
    }

    /**
     * Maps every source IP of every provider to that provider. Providers with no source IPs are
     * logged and skipped, and when two providers list the same IP, the one later in the list wins.
     */
    private void configureLogProviders(NSXConfig nsxConfig) {
        Map<String, LogProviderConfig> newMap = new HashMap<>();
        for (LogProviderConfig logProviderConfig : nsxConfig.getLogProviderConfigs()) {
            Set<String> sourceIPs = logProviderConfig.getSourceIPs();
            if (sourceIPs == null || sourceIPs.isEmpty()) {
                logger.error("Failed to get source list for log provider " + logProviderConfig.getName());
            } else {
                sourceIPs.forEach(s -> {
                    LogProviderConfig config = newMap.put(s, logProviderConfig);
                });
            }
        }
        sourceToPatternMap = newMap;
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configureNSX(configs);
    }

    /**
     * A dry run changes nothing. Otherwise the section is applied the same way as configure; both
     * paths return false.
     */
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        if (dryRun) {
            return false;
        }
        configureNSX(configs);
        return false;
    }

    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

    /**
     * Synchronized with stopNSXDataProcessing so that a start and a stop cannot overlap. The queue
     * is created before the pool so that no worker can see the old queue.
     */
    private synchronized void startDataSenderScheduledThread() {
        if (workers != null) {
            logger.warn("Scheduler has already started.");
            return;
        }
        logger.info("Starting NSX data processing");
        // No worker takes from the queue before the pool below, so a queue of the configured size
        // replaces it and recovers the block files left on disk.
        diskQueueBlockCapacity = MessageSizeGaugeUtil.calcBlockCapacity(diskCacheSize);
        pendingQueue = new DiskBackedForwardingTaskQueue(
                diskQueueBlockCapacity,
                MessageSizeGaugeUtil.calcMaxBlockCount(diskCacheSize),
                new File(DISK_QUEUE_BASE_DIR_PATH),
                DISK_QUEUE_NAME);

        workers = new ThreadPoolExecutor(numWorkers, numWorkers,
                0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(),
                new NamedThreadFactory("NSXManager")) { // thread pool with self-replacement on premature termination and handle worker errors
            // Runs after each Worker returns or fails. Errors are logged, and a new Worker is
            // submitted unless the pool is shutting down, which keeps numWorkers tasks running.
            @Override
            protected void afterExecute(Runnable task, Throwable error) {
                super.afterExecute(task, error);
                ExecutorUtils.afterExecute(task, error, new ExecutorUtils.ExecutionExceptionHandler() {
                    @Override
                    public void handleTaskException(Runnable task, Exception e) {
                        logger.info("Unexpected error occurred during NSX data processing:", e);
                    }
                });
                if (!isTerminating() && !isTerminated()) {
                    submit(new Worker());
                }
            }
        };
        // One task per thread; with the fixed-size pool every Worker starts at once, and none
        // waits in the unbounded task queue.
        for (int i = 0; i < numWorkers; i++) {
            workers.submit(new Worker());
        }
    }

    /**
     * shutdown stops new submissions, including the replacements from afterExecute. After waiting
     * up to 100 ms, shutdownNow interrupts the workers, which makes processDataForNSX exit.
     * Clearing workers makes observe drop messages again and lets a later start build a new pool.
     */
    private void stopThreadPool() {
        if (workers == null) {
            logger.warn("NSX data processor has already been stopped.");
            return;
        }

        logger.info("Stopping NSX data processor");
        workers.shutdown();
        try {
            workers.awaitTermination(100, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
        workers.shutdownNow();
        workers = null;
    }


    /**
     * Called when configuration turns NSX off; the pool is stopped before cleanUp so that no
     * worker is still using the queue.
     */
    private synchronized void stopNSXDataProcessing() {
        stopThreadPool();
        pendingQueue.cleanUp();
    }

    /**
     * Groups the allowed messages into slices that each stay within diskQueueBlockCapacity,
     * counting 8 per slice plus 80 plus sizeOf for each message. With a capacity of 1000 and three
     * messages of size 400, the totals run 488, then 968, and the third message would reach 1448,
     * so it starts a second slice at 488. A message that cannot fit even in an empty slice is
     * logged and skipped.
     */
    private List<PendingMessages> filterAndSliceMessages(List<LogMessage> messages) {
        long totalVolume = 8;
        PendingMessages pendingMessages = new PendingMessages();
        List<PendingMessages> result = new ArrayList<>();
        int filteredMessageCount = 0;
        for (LogMessage message : messages) {
            if (!allowMessage(message)) {
                filteredMessageCount++;
                continue;
            }
            long messageVolume = MessageSizeGaugeUtil.sizeOf(message);
            // A slice is closed only when it already holds messages, so the oversize check below
            // still applies to a message alone in a fresh slice.
            if (totalVolume + 80 + messageVolume > diskQueueBlockCapacity && pendingMessages.messages != null
                    && !pendingMessages.messages.isEmpty()) {
                result.add(pendingMessages);
                pendingMessages = new PendingMessages();
                totalVolume = 8;
            }
            if (totalVolume + 80 + messageVolume <= diskQueueBlockCapacity) {
                pendingMessages.addToMessages(message);
                totalVolume += 80 + messageVolume;
            } else {
                logger.warn("A single message is too large for a disk queue block; dropping it appropriately. Message: "
                        + message.getOriginalText());
            }
        }
        logger.debug("Filtered out message count is " + filteredMessageCount);
        // The last slice is added only when it is not empty, so the result can be an empty list
        // when every message is filtered or too large.
        if (pendingMessages.messages != null && !pendingMessages.messages.isEmpty()) {
            result.add(pendingMessages);
        }
        return result;
    }

    /**
     * True only when the message's source path is a key in the current source map; the same lookup
     * is repeated per message in processMessages.
     */
    protected boolean allowMessage(LogMessage message) {
        String source = message.fields.get("__li_source_path").getValue();
        LogProviderConfig config = sourceToPatternMap.get(source);
        if (config != null) {
            return true;
        }
        return false;
    }

    private void droppedMessagesDuringIngestion(List<LogMessage> messages, String reason) {
        logger.debug("Error: " + reason + ". Amount of " + messages.size()
                + " log messages are dropped during ingestion: " );
    }

    private void droppedMessageDuringProcessing(String msg, String reason) {
        logger.debug("Failed to parse data from following message: '" + msg + "'. Reason: " + reason);
    }


    /**
     * Blocks on take for one slice, then spends up to BATCH_MAX_WAIT_TIME_MILLIS in sleeps of at
     * most QUEUE_POLL_DAMPING_TIME_MILLIS, polling without blocking until the batch reaches
     * batchSize or the queue is empty. Interruption ends the loop, and an IOException from the
     * queue is logged before the next take.
     */
    protected void processDataForNSX(){
        final int batchSize = BATCH_SIZE;

        PendingMessages merged, messages = null;
        boolean bRetryMode = false;
        while(!Thread.currentThread().isInterrupted()){
            try {
                // bRetryMode is reset to false before every processing call, so each pass starts
                // with a fresh take.
                if (messages == null || !bRetryMode) {
                    messages = pendingQueue.take();
                }
                merged = messages;
                // if less than batchSize events, add some delay and poll more; if timeout use what we have
                long prevTime = System.currentTimeMillis();
                long remain = BATCH_MAX_WAIT_TIME_MILLIS;
                boolean isMerged = false;
                while (remain > 0) {
                    Thread.sleep(Math.min(remain, QUEUE_POLL_DAMPING_TIME_MILLIS));
                    // Whole slices are appended, so a batch of 140 that polls a slice of 30 ends
                    // with 170 messages.
                    while (merged.getMessages().size() < batchSize) {
                        PendingMessages moreMessages = pendingQueue.poll();
                        if (moreMessages == null) {
                            break;
                        } else {
                            // The first merge copies both slices into a new ArrayList set on
                            // merged, and later merges append to that list.
                            if (!isMerged) {
                                List<LogMessage> merged_list = new ArrayList<>();
                                merged_list.addAll(merged.getMessages());
                                merged_list.addAll(moreMessages.getMessages());
                                merged.setMessages(merged_list);
                                isMerged = true;
                            } else {
                                merged.getMessages().addAll(moreMessages.getMessages());
                            }
                        }
                    }
                    // The wait budget is reduced by the real time spent, sleep included, so the
                    // whole merge window stays close to 50 ms.
                    remain = remain - (System.currentTimeMillis() - prevTime);
                    prevTime = System.currentTimeMillis();
                    if (remain <= 0 || (merged.getMessages().size()) >= batchSize) {
                        break;
                    }
                }
                bRetryMode = false;
                messages = merged;
                processMessages(messages);
            } catch (InterruptedException ie) {
                break;
            }
            catch (IOException ioe) {
                logger.debug(ioe.getMessage());
            }
        }
        logger.info("NSX data sender thread '" + Thread.currentThread().getName() + "' is exiting...");
    }

    /**
     * The shared filter context is pointed at this message before the expression is evaluated.
     * When no event type pattern is set, every record is labeled LOGIN; otherwise the matched text
     * is upper-cased. A failed evaluation throws, and addNSXObject turns that into a dropped
     * message.
     */
    private NSXObject extractData(MessageFilter messageExecContext, LogMessage msg,
                                  LogProviderConfig config) throws Exception {
        messageExecContext.setMessage(msg);
        if (filterExpr.eval(messageExecContext)) {
            String ipAddressPattern = config.getIpAddressPattern();
            String ipAddress = getMatchedValue(ipAddressPattern, msg, config.getName());

            String usernamePattern = config.getUsernamePattern();
            String userName = getMatchedValue(usernamePattern, msg, config.getName());

            String domainPattern = config.getDomainPattern();
            String domain = getMatchedValue(domainPattern, msg, config.getName());

            String eventType;
            String eventTypePattern = config.getEventTypePattern();
            if (StringUtils.empty(eventTypePattern)) {
                eventType = "LOGIN";
            } else {
                eventType = getMatchedValue(eventTypePattern, msg, config.getName()).toUpperCase();
            }

            Long timestamp = msg.getTimestamp();
            return new NSXObject(userName, ipAddress, domain, timestamp, eventType);
        } else {
            throw new Exception("Failed to evaluate message context.");
        }
    }

    /**
     * The pattern is compiled on each call. With no capture group the whole first match is
     * returned, and with one group, group 1, so "user=(\\w+)" on "user=admin" gives "admin". No
     * match or more than one group gives "", which the NSXObject constructor rejects, so the
     * message is dropped.
     */
    private String getMatchedValue(String patternString, LogMessage msg, String name) {
        Pattern pattern = Pattern.compile(patternString);
        Matcher matcher = pattern.matcher(msg.getOriginalText());
        if (matcher.find()) {
            if (matcher.groupCount() == 0) {
                return matcher.group(0);
            } else if (matcher.groupCount() == 1){
                return matcher.group(1);
            } else {
                logger.error("Unable to process regex matcher: Multiple groups are found.");
            }
        }
        logger.debug("Was not able to extract data for log provider '" + name + "'."
                + " Pattern: '" + patternString + "'."
                + " Source: '" + msg.fields.get("__li_source_path").getValue() + "'."
                + " \nMessage: " + msg.getOriginalText());
        return "";
    }

    /**
     * Builds one chunk per batch and reuses one MessageFilter for every message in it. The source
     * map is read again here because it may have changed since the batch was filtered.
     */
    private void processMessages(PendingMessages pendingMessages) {
        NSXDataChunk dataChunk = new NSXDataChunk();
        List<LogMessage> messages = pendingMessages.messages;
        MessageFilter messageExecContext = new MessageFilter();
        for (LogMessage msg : messages) {
            String source = msg.fields.get("__li_source_path").getValue();
            LogProviderConfig config = sourceToPatternMap.get(source);
            if (config == null) {
                // this shall not happen since all messages have been filtered on ingestion step
                logger.error("There is no provider configuration found for log source " + source);
            } else {
                addNSXObject(messageExecContext, msg, config, dataChunk);
            }
        }

        // An empty chunk is not sent, so a batch where every extraction failed makes no call to
        // the client.
        if (dataChunk.getLogin_logout_events().size() != 0) {
            nsxRestClient.sendData(dataChunk);
        }
    }

    /**
     * Any exception from extraction or from NSXObject validation drops only this message; the
     * remaining messages in the batch are still processed.
     */
    private void addNSXObject(MessageFilter messageExecContext, LogMessage msg,
                              LogProviderConfig config, NSXDataChunk dataChunk) {
        try {
            NSXObject obj = extractData(messageExecContext, msg, config);
            dataChunk.add(obj);
        } catch (Exception e) {
            droppedMessageDuringProcessing(msg.getOriginalText(), e.getLocalizedMessage());
        }
    }

}
