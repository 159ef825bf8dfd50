/*
 * Turns one parsing context into asynchronous writes and gathers all their futures into a single
 * WriteResultFuture. Already-parsed messages are processed first. Unparsed ones are then parsed
 * with the named parser, or converted as they are when no parser name is given or parsing throws.
 * For the default partition or none, messages pass through mutators, observers and mutators again
 * before the partitioner splits them into batches, and each batch is written; any other partition
 * is written directly as one batch.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.ingestion.AbstractLogMessagesMutator;
import com.vmware.loginsight.ingestion.AbstractLogMessagesObserver;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.partitioning.LogPartitioner;
import com.vmware.loginsight.ingestion.stats.IngestionStats;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logparser.LogParser;
import com.vmware.loginsight.logparser.ParserConfigReader;
import com.vmware.loginsight.repository.WriteResult;
import com.vmware.loginsight.repository.WriteResultFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Logger;

public class PartitioningLogImporter extends LogImporter {

    private static Logger logger = CustomLogger.getLogger(PartitioningLogImporter.class);

    private final LogPartitioner partitioner;

    public PartitioningLogImporter(IParsedLogMessagesConsumer bucketWriters, int configRefreshPeriodInSec,
                                   List<AbstractLogMessagesMutator> mutators, List<AbstractLogMessagesObserver> observers,
                                   LogPartitioner partitioner) {
        super(bucketWriters, configRefreshPeriodInSec, mutators, observers);
        this.partitioner = partitioner;
    }

    @Override
    public WriteResultFuture importMessages(MessagesParsingContext request, IngestionTaskInfo taskInfo) {
        WriteResultFuture futureResult = new WriteResultFuture();

        // record the ingestion volume for stats
        IngestionMetricsService.addIngestionVolume(request, taskInfo);

        if (request.getParsedMessagesSize() > 0) {
            List<Future<List<WriteResult>>> res = processMessages(request.getParsedMessages(), taskInfo);
            if (res != null) {
                futureResult.addFutures(res);
            }
        }

        if (request.getUnparsedMessagesSize() <= 0) {
            return futureResult;
        }

        List<LogMessage> parsedMsgs;
        // A null or empty parser name skips parsing entirely.
        if (request.parserName != null && !request.parserName.isEmpty()) {
            try {
                ParserConfigReader parserConfig = getParserConfigReader(request.parserName);
                LogParser logParser = new LogParser(parserConfig);
                parsedMsgs = logParser.parseMessages(request.unparsedMessages, request.fallbackTimestamp);
            } catch (Exception e) {
                logger.warn("Skipped parsing because: " + e.getMessage());
                // Any parsing error falls back to plain conversion, so the batch is still written
                // instead of dropped.
                parsedMsgs = MessagesParsingContextHelper.convertToParsed(request.unparsedMessages, request.fallbackTimestamp);
            }
        } else {
            parsedMsgs = MessagesParsingContextHelper.convertToParsed(request.unparsedMessages, request.fallbackTimestamp);
        }

        // Messages lost between input and output are reported to the task as the second count: 10
        // unparsed in and 8 parsed out gives incrementFinished(0, 2).
        int failed = request.unparsedMessages.size() - parsedMsgs.size();
        if (failed > 0) {
            taskInfo.incrementFinished(0, failed);
        }

        if (!parsedMsgs.isEmpty()) {
            List<Future<List<WriteResult>>> res = processMessages(parsedMsgs, taskInfo);
            if (res != null) {
                futureResult.addFutures(res);
            }
        }

        return futureResult;
    }

    private List<Future<List<WriteResult>>> processMessages(List<LogMessage> messages, IngestionTaskInfo taskInfo) {
        // Only a null or default partition id runs the mutator, observer and partitioner pipeline.
        if (taskInfo.getPartitionId() == null || taskInfo.getPartitionId().equals(DataPartitionDef.getDefaultPartitionId())) {
            // pass mutations which should apply before the listeners
            for (AbstractLogMessagesMutator mutator: mutators) {
                // Each mutator's output replaces the list; the first pass uses bounds up to 10000,
                // and the second pass after the observers uses 10001 upward.
                messages = mutator.processAndInstrument(messages, new Pair<Integer, Integer>(Integer.MIN_VALUE, 10000));
            }

            // pass through listeners
            for (AbstractLogMessagesObserver listener: observers) {
                // Observers' results are not kept; they see the list as left by the first mutator
                // pass.
                listener.processAndInstrument(messages, new Pair<Integer, Integer>(0, 0));
            }

            // pass mutations which should apply after the listeners
            for (AbstractLogMessagesMutator mutator: mutators) {
                messages = mutator.processAndInstrument(messages, new Pair<Integer, Integer>(10001,  Integer.MAX_VALUE));
            }

            // The partitioner may split one batch into several, each with its own task info, and
            // each one becomes a separate write future.
            List<Pair<List<LogMessage>, IngestionTaskInfo>> messagesTaskInfos = partitioner.partition(messages, taskInfo);

            List<Future<List<WriteResult>>> futureResults = new ArrayList<>();
            for (Pair<List<LogMessage>, IngestionTaskInfo> messagesTaskInfo : messagesTaskInfos) {
                futureResults.add(writeMessages(messagesTaskInfo.first, messagesTaskInfo.second));
            }

            // Counts the messages after mutation, which can differ from the number received.
            IngestionStats.getInstance().offered(messages == null ? 0 : messages.size());
            return futureResults;
        } else {
            // Other partitions skip mutators, observers and partitioning and become a single
            // write.
            IngestionStats.getInstance().offered(messages == null ? 0 : messages.size());
            return Arrays.asList(writeMessages(messages, taskInfo));
        }
    }

}
