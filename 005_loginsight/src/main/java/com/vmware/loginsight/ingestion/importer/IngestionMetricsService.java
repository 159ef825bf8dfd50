/*
 * Counts ingested, stored and archived volume and, while usage reports are enabled, periodically
 * turns those counts into usage-report log messages sent to the usage-reports partition. The
 * counters are static, so the static add methods called from ingestion and bucket code feed
 * whichever instance's timer drains them. configure stores the shared config and starts or stops
 * the timer; each tick drains every counter to zero, builds one message per non-zero value and
 * submits them as one parsed batch. Ingestion and storage volume are measured in characters of
 * text, while archive volume is whatever size the caller passes.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.UsageReportsConfig;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.stats.IngestionStats;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

public class IngestionMetricsService implements Configurable {

    /**
     * Static and shared by all instances; null until configure runs, which keeps every add method
     * a no-op before then.
     */
    private static UsageReportsConfig usageReportsConfig;

    private Timer timer;

    private final ThreadPoolImporter threadPoolImporter;

    /**
     * Volume across all partitions since the last tick; reset to zero by submitUsageStats.
     */
    private static final AtomicLong ingestionVolume = new AtomicLong(0);

    // For measuring the volume per partition.
    private static final ConcurrentHashMap<String, AtomicLong> storageVolume = new ConcurrentHashMap<>();

    /**
     * Per-partition archive volume keyed by partition id, drained the same way as storageVolume.
     */
    private static final ConcurrentHashMap<String, AtomicLong> archiveVolume = new ConcurrentHashMap<>();

    /**
     * Field names used in each usage-report message for the stat type, its volume and, when
     * present, the partition.
     */
    public static final String USAGE_REPORTS_TYPE = "__type_usage_reports";
    public static final String USAGE_REPORTS_VOLUME = "__volume_usage_reports";
    public static final String USAGE_REPORTS_INDEX = "__index_usage_reports";

    private static final Logger logger = CustomLogger.getLogger(IngestionMetricsService.class);

    private final Set<Class<? extends IConfigSectionHandler>> configSections =
            Stream.of(
                    UsageReportsConfig.class
            ).collect(Collectors.toSet());

    public IngestionMetricsService(ThreadPoolImporter threadPoolImporter) {
        this.threadPoolImporter = threadPoolImporter;
    }

    public void start() {

        logger.info("Starting ingestion metrics service.");

        // Cancelling the old timer first keeps a reconfigure from leaving two schedules submitting
        // the same stats.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        // First run after five seconds, then at the configured cadence; usageReportsConfig must
        // already be set, which configure does before calling start. An IOException from a tick is
        // logged rather than propagated.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                try {
                    submitUsageStats();
                } catch (IOException e) {
                    logger.error("Failed to submit usage stats.", e);
                }
            }
        }, TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(usageReportsConfig.getMetricRecordingCadenceSeconds()));
    }

    public void stop() {

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        logger.info("Ingestion metrics service stopped.");
    }

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // The config is stored before isServiceEnabled reads it, and start needs it for the
        // cadence.
        usageReportsConfig = (UsageReportsConfig) ConfigurationHolder.getConfiguration(configs, UsageReportsConfig.class);

        if (isServiceEnabled()) {
            start();
        } else {
            stop();
        }
        logger.info("Ingestion Metrics configuration changed.");
    }

    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // A dry run makes no change; both paths return false.
        if (dryRun) {
            return false;
        }
        configure(configs);
        return false;
    }

    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

    private void submitUsageStats() throws IOException {

        // Each counter is read and reset in one getAndSet, so volume added while a report is built
        // goes into the next report rather than being lost or counted twice.
        List<LogMessage> stats = new ArrayList<>();

        // Add ingestion stats.
        long ingestion = ingestionVolume.getAndSet(0L);

        // Ignore the case when ingestion volume equals 0.
        // To avoid an useless event with zero volume.
        if (ingestion != 0L) {
            stats.add(constructLogMessage(
                    "Usage reports: Ingestion stats",
                    constructLogField("ingestion", ingestion, "")));
        }


        // Add storage stats per partitions.
        addByPartitions(storageVolume, stats, "storage");

        // Add archive stats per partitions.
        addByPartitions(archiveVolume, stats, "archive");

        // Send usage messages to the internal partition.
        if (stats.isEmpty()) {
            return;
        }

        // The batch is already parsed and forced to the usage-reports partition; the add methods
        // skip ingestion and storage volume for tasks in that partition.
        MessagesParsingContext context = new MessagesParsingContext();
        context.setParsedMessages(stats);
        context.setForcedPartitionId(DataPartitionDef.SYSTEM_USAGE_REPORTS_PARTITION_ID);

        threadPoolImporter.submit(context);
    }

    private void addByPartitions(ConcurrentHashMap<String, AtomicLong> storage, List<LogMessage> stats, String type) {
        for (Map.Entry<String, AtomicLong> entry : storage.entrySet()) {
            // Each counter is drained on its own; a non-zero value becomes one message carrying
            // the partition id as its index field.
            long value = entry.getValue().getAndSet(0L);
            if (value == 0L) {
                // An idle counter is removed, but computeIfPresent re-checks it atomically, so a
                // merge that added volume after getAndSet keeps the entry and its count. A removed
                // partition is recreated by its next merge.
                storage.computeIfPresent(entry.getKey(), (key, counter) -> counter.get() == 0L ? null : counter);
            } else {
                // Any type other than storage is labelled as archive stats.
                stats.add(constructLogMessage(
                        Objects.equals(type, "storage") ? "Usage reports: Storage stats" : "Usage reports: Archive stats",
                        constructLogField(type, value, entry.getKey())));
            }
        }
    }

    private LogMessage constructLogMessage(String message, HashMap<String, LogField> fields) {
        LogMessage logMessage = new LogMessage();
        // The timestamp is when the report is built, not when the volume was added.
        logMessage.setTimestamp(System.currentTimeMillis());
        logMessage.setOriginalText(message);
        logMessage.setFields(fields);
        return logMessage;
    }

    private HashMap<String, LogField> constructLogField(String type, long volume, String partition) {
        HashMap<String, LogField> fields = new HashMap<>();
        fields.put(USAGE_REPORTS_TYPE, new LogField().setValue(type));
        fields.put(USAGE_REPORTS_VOLUME, new LogField().setValue(String.valueOf(volume)));
        // The ingestion total passes an empty partition, so its message has no index field.
        if (!partition.isEmpty()) {
            fields.put(USAGE_REPORTS_INDEX, new LogField().setValue(partition));
        }
        return fields;
    }

    /**
     * Returns size (in characters) of the unparsed raw messages.
     *
     * @return size of the messages
     */
    private static long getUnarsedMessagesSize(List<UnparsedMessage> messages) {
        assert messages != null : "'messages' cannot be <null> here.";
        long volume = 0;
        for (UnparsedMessage message : messages) {
            // Counts characters of the message text; a message with null text adds 0.
            volume += message.getText() != null ? message.getText().length() : 0;
        }
        return volume;
    }

    /**
     * Returns size (in characters) of the parsed messages.
     *
     * @return size of the messages
     */
    private static long getParsedMessagesSize(List<LogMessage> messages) {
        assert messages != null : "'messages' cannot be <null> here.";
        long volume = 0;
        for (LogMessage message : messages) {
            // Counts the original text plus every field name and value; e.g. text abc with field
            // host = h1 adds 3 + 4 + 2 = 9.
            volume += message.getOriginalText().length(); // original text
            for (Map.Entry<String, LogField> e : message.getFields().entrySet()) {
                volume += e.getKey().length(); // name of the field
                volume += e.getValue().getValue().length(); // value of the field
            }
        }
        return volume;
    }

    private static boolean isServiceEnabled() {
        // Enabled only after configure has stored a config that turns usage reports on.
        return usageReportsConfig != null && usageReportsConfig.isUsageReportsEnabled();
    }

    /**
     * Add directly ingested volume. The volume of the usage reports partition is skipped,
     * so the usage report messages are not counted as ingested.
     */
    public static void addIngestionVolume(MessagesParsingContext request, IngestionTaskInfo taskInfo) {
        // Returns early for the usage-reports partition and when reports are off, so
        // IngestionStats also receives nothing in those cases.
        if ((taskInfo.getPartitionId() != null &&
                taskInfo.getPartitionId().equals(DataPartitionDef.SYSTEM_USAGE_REPORTS_PARTITION_ID)) ||
                !isServiceEnabled()) {
            return;
        }
        long volume = 0;
        // Both the size getter and the list are checked, so a request with a positive size but a
        // null list adds nothing for that part.
        if (request.getUnparsedMessagesSize() > 0 && request.getUnparsedMessages() != null) {
            volume += getUnarsedMessagesSize(request.getUnparsedMessages());
        }
        if (request.getParsedMessagesSize() > 0 && request.getParsedMessages() != null) {
            volume += getParsedMessagesSize(request.getParsedMessages());
        }

        // Adds volume to the aggregated value of all partitions.
        ingestionVolume.addAndGet(volume);

        // Notify ingestion statistics service of the new number of bytes ingested.
        IngestionStats.getInstance().ingested(volume);

    }

    public static void addStorageVolume(List<LogMessage> messages, IngestionTaskInfo taskInfo) {

        String partitionId = taskInfo.getPartitionId();

        // Skip those messages that are actually usage reports.
        if (messages.size() == 0 ||
                (partitionId != null && partitionId.equals(DataPartitionDef.SYSTEM_USAGE_REPORTS_PARTITION_ID))
                || !isServiceEnabled()) {
            return;
        }

        // Getting messages volume
        AtomicLong storageBytes = new AtomicLong(getParsedMessagesSize(messages));

        // A null or empty partition id is recorded under the default partition's alternative id.
        String partition = StringUtils.notEmpty(partitionId) ? partitionId :
                DataPartitionDef.getDefaultPartitionAlternativeId();
        // The first add for a partition inserts this AtomicLong; later adds increase the existing
        // counter and keep it in the map, so addByPartitions drains the instance the map holds.
        storageVolume.merge(partition, storageBytes, (current, added) -> {
            current.addAndGet(added.longValue());
            return current;
        });
    }

    /**
     * Add archive volume to the ConcurrentHashMap.
     */
    public static void addArchiveVolume(long archiveSize, String partitionId) {
        // Unlike the other add methods, this one does not skip the usage-reports partition.
        if (!isServiceEnabled()) {
            return;
        }
        String partition = StringUtils.notEmpty(partitionId) ? partitionId :
                DataPartitionDef.getDefaultPartitionAlternativeId();
        archiveVolume.merge(partition, new AtomicLong(archiveSize), (current, added) -> {
            current.addAndGet(added.longValue());
            return current;
        });
    }
}
