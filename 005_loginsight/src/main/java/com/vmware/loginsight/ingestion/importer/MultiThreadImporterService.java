/*
 * Serves the Thrift import interface in two ways: pushed message batches are split into chunks of
 * at most 1000 and handed to the messages importer, and a bulk path import walks every log unit
 * found under a path and then flushes. In the bulk path, repository archives are replayed as
 * already-parsed messages and plain log files are parsed into unparsed messages. A flush submits a
 * marker context to the request dispatcher, waits through the task manager for its signal and for
 * all earlier tasks, and only then commits indexes. A volatile flag shared across requests makes
 * both import entry points reject work while disabled, and partition status queries go either to
 * the local bucket manager or to the distributed partitioner.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.ingestion.IngestionServer;
import com.vmware.loginsight.ingestion.IngestionTaskManager;
import com.vmware.loginsight.ingestion.partitioning.distributed.DistributedLogPartitioner;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logparser.EventFinder;
import com.vmware.loginsight.logparser.LogParser;
import com.vmware.loginsight.logparser.LogParserManager;
import com.vmware.loginsight.logparser.LogTypeParser;
import com.vmware.loginsight.logparser.ParsePosition;
import com.vmware.loginsight.logparser.ParserConfigReader;
import com.vmware.loginsight.repository.ILogInputSource;
import com.vmware.loginsight.repository.RepositoryFileNames;
import com.vmware.loginsight.repository.RepositoryReader;
import com.vmware.loginsight.repository.RepositoryWriter;
import com.vmware.loginsight.repository.TFileLogInputSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class MultiThreadImporterService implements LogImporterService.Iface {

    private static Logger logger = CustomLogger.getLogger(MultiThreadImporterService.class);
    private final long IMPORT_FAILURE_WARNING_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    /**
     * Given a one-minute interval, it is used only for the disk-queue-full warning, which can
     * recur on every refused push request.
     */
    private final LogWarningSuppressor importFailureLogger = new LogWarningSuppressor(logger, IMPORT_FAILURE_WARNING_INTERVAL);

    static final int DEFAULT_POLLING_PERIOD_IN_SECONDS = 300;
    /**
     * Serves as the chunk size for each call into the messages importer and as the maximum batch
     * size each EventFinder read returns.
     */
    static final int DEFAULT_MAX_MESSAGE_LIST_SIZE = 1000;

    private final ILogMessagesImporter messagesImporter;
    private final ILogImportRequestDispatcher importRequestDispatcher;
    private final IngestionTaskManager taskManager;
    /**
     * Called only at the end of flush, after the task manager reports that all tasks before the
     * flush marker have finished.
     */
    private final IndexesCommitter indexesCommiter;
    private final IngestionServer ingestion;
    private final DistributedLogPartitioner dlp;

    @FunctionalInterface
    public static interface IndexesCommitter {
        void commitIndexes() throws IOException;
    }

    /**
     * Volatile so that a disable from one thread is seen at once by request threads; it is checked
     * only on entry, so an importLogs already in its loop keeps running.
     */
    protected volatile boolean disableImport = false;

    /**
     * Leaves ingestion and dlp null, which makes getLogPartitionStatus answer with an empty
     * response.
     */
    public MultiThreadImporterService(ILogMessagesImporter messagesImporter,
            ILogImportRequestDispatcher importRequestDispatcher, IndexesCommitter indexesCommiter,
            IngestionTaskManager taskManager) {
        this(messagesImporter, importRequestDispatcher, indexesCommiter, taskManager,
                null, null);
    }

    public MultiThreadImporterService(ILogMessagesImporter messagesImporter,
            ILogImportRequestDispatcher importRequestDispatcher, IndexesCommitter indexesCommiter,
            IngestionTaskManager taskManager, IngestionServer ingestion, DistributedLogPartitioner dlp) {
        this.messagesImporter = messagesImporter;
        this.importRequestDispatcher = importRequestDispatcher;
        this.indexesCommiter = indexesCommiter;
        this.taskManager = taskManager;
        this.ingestion = ingestion;
        this.dlp = dlp;
    }

    @Override
    public ImportMessagesResponse importMessages(ImportMessagesRequest request) throws TException {

        // Rejects with an exception rather than with a failure response.
        if (disableImport) { throw new TException("Importing is disabled and cannot accept any more data"); }

        // Starts as failure so that the IOException path returns success=false with only the error
        // text set.
        ImportMessagesResponse resp = new ImportMessagesResponse().setSuccess(false);
        try {
            // Pushed messages use the current time as fallback timestamp, whereas file imports use
            // the file's last-modified time.
            boolean success = importUnparsedMessages(request.getMessages(), request.getParserName(), System.currentTimeMillis());
            resp.setSuccess(success);
            // False means some chunk was refused; chunks before it may already have been accepted,
            // and the caller only sees the DiskQueueFull error string.
            if (!success) {
                importFailureLogger
                        .warn("Unable to import messages due to disk queue full, with " + request.getMessagesSize()
                                + " unparsed messages for parser " + request.getParserName());
                resp.setError("DiskQueueFull");
            }
        } catch (IOException e) {
            logger.error("Failed to import message request, with " + request.getMessagesSize()
                    + " unparsed messages for parser " + request.getParserName(), e);
            resp.setError(e.toString());
        }

        return resp;
    }

    @Override
    public ImportStreamResponse importStream(ImportStreamRequest request) throws TException {
        throw new TException("Not implemented");
    }

    @Override
    public ImportLogsResponse importLogs(ImportLogsRequest request) throws TException {
        if (disableImport) { throw new TException("Importing is disabled and cannot accept any more data"); }

        logger.info("Import process consist of 2 phases (parsing, ingesting)");

        logger.info("Starting <parsing> phase.");

        // A null filter list is replaced with an empty one so that prependFilterList always gets a
        // list.
        List<LogTypeFilter> filterList = request.getFilters();
        if(filterList==null) {
            filterList = new ArrayList<LogTypeFilter>();
        }

        ParserConfigReader parserConfigReader;
        LogParser logParser;
        try {
            // A bad parser name or config ends the request with a failure response before any unit
            // is touched.
            parserConfigReader = LogParserManager.parserConfigForName(request.getParserName());
            logParser = new LogParser(parserConfigReader);
        } catch (Exception e) {
            logger.error("Failed to read parser configuration", e);
            return new ImportLogsResponse(false).setError(e.getMessage());
        }

        LogTypeParser logTypeParser = parserConfigReader.getLogTypeParser();
        // The request's filters are put in front of the parser's own log type filters, and the
        // combined parser is what DataRetriever is built with.
        logTypeParser.prependFilterList(filterList);
        logger.info("Log Filter List: "+logTypeParser.toString());

        DataRetriever dataRetriever = null;
        try {
            dataRetriever = new DataRetriever(request.getPath(), logTypeParser);
        } catch (IOException e) {
            logger.error("Failed to initialize DataRetriever for directory " + request.getPath());
            return new ImportLogsResponse(false).setError("Unable to read input logs: " + e.getMessage());
        }

        logger.info(dataRetriever.getTotalCount()  + " log units found.");
        // Units are processed one after another; a failing unit is logged and recorded, and the
        // loop moves on to the next.
        while (dataRetriever.nextLogUnit()) {
            // Stays "unknown" in the finally log if getCanonicalPath throws.
            String sourcePath = "unknown";
            ILogInputSource source = dataRetriever.logUnitLocation();
            long startImportTime = System.currentTimeMillis();
            boolean success = true;

            // calculateETA is divided by 60 to print minutes, so a value of 90 prints 1.500
            // minutes; a zero or negative estimate is not logged.
            final double ETAinMinutes = dataRetriever.calculateETA()/60;
            if (ETAinMinutes > 0) {
                logger.info(String.format("Parsing of rest log units will take about %.3f minutes.", ETAinMinutes));
            }

            try {
                sourcePath = source.getCanonicalPath();
                logger.info("Starting to import file: " + sourcePath);

                // Only TFileLogInputSource instances flagged as repositories take the archive
                // path; every other source is parsed with the request's parser and extra fields.
                if (source instanceof TFileLogInputSource && ((TFileLogInputSource) source).isStrataRepo()) {
                    File file = new File(source.getPath());
                    if (!importArchive(file)) {
                        logger.error("Failed to import archive at " + sourcePath + " will continue");
                        success = false;
                    }
                } else {
                    if(!this.importLogFile(source, logParser, request.getFields(), request.getParserName())) {
                        logger.error("Failed to import log file " + sourcePath + " + will continue");
                        success = false;
                    }
                }
            } catch (IOException e) {
                logger.error("Failed to parse source " + source, e);
                success = false;
            } finally {
                double importDuration = (System.currentTimeMillis() - startImportTime) / 1000.0;
                logger.info("Finished importing file: " + sourcePath + " time taken: " + importDuration + " seconds");
                dataRetriever.registerLastImportStatus(success, importDuration);
                logger.info(String.format("Parsed %d out of %d total log units.", dataRetriever.getImportedCount(), dataRetriever.getTotalCount()));
            }
        }

        loggingDetailsOfParsing(dataRetriever);
        logger.info("Starting 'ingesting' phase");
        
        // A flush failure or a false result is only logged; the response below still reports
        // success.
        try{
            // Passes 0 as the timeout, which flush forwards unchanged to both task manager waits.
            this.flush(0);
        } catch (TException e ) {
            logger.error("Failed to flush ingestion pipeline", e);
        }
        
        logger.info("Importing task finished.");
        // Success here covers the request as a whole; per-unit failures appear only in the log
        // lists written by loggingDetailsOfParsing.
        return new ImportLogsResponse().setSuccess(true);
    }

    /**
     * Logs the canonical paths of succeeded and failed units separately; a path lookup error is
     * logged and does not stop the listing.
     */
    private void loggingDetailsOfParsing(DataRetriever dataRetriever) {
        if(dataRetriever.getInputListSuccesses().size()==0) {
            logger.info("Failed to import all log units.");
        }else{
            logger.info("List of all successfully imported log units");
            for(ILogInputSource input : dataRetriever.getInputListSuccesses()) {
                try {
                    logger.info(input.getCanonicalPath());
                } catch (IOException e) {
                    logger.error("Failed to get path for log unit", e);
                }
            }
        }

        if(dataRetriever.getInputListFailures().size()==0) {
            logger.info("All log units imported successfully.");
        }else{
            logger.info("List of failed log units to import");
            for(ILogInputSource input : dataRetriever.getInputListFailures()) {
                try {
                    logger.info(input.getCanonicalPath());
                } catch (IOException e) {
                    logger.error("Failed to get path for log unit", e);
                }
            }
        }
    }

    @Override
    public boolean flush(long timeoutMillis) throws TException {
        // The id registered here is removed in the finally block on every exit, including the
        // TException thrown when submit fails.
        long flushId = taskManager.newFlushTask();
        try {
            logger.info("Begin to flush ingestion pipeline, id=" + flushId);

            // The context carries only the flush id and no messages, so it acts as a marker in the
            // dispatcher's queue.
            MessagesParsingContext flushContext = new MessagesParsingContext().setFlushId(flushId);
            boolean success = false;
            IOException error = null;
            try {
                success = importRequestDispatcher.submit(flushContext);
            } catch (IOException e) {
                logger.error("Failed to submit flush task (id=" + flushId + ")" , e);
                error = e;
            }

            // A false return and an IOException both end as TException; the IOException, when
            // present, is kept as the cause.
            if (!success) {
                throw new TException("Failed to submit flush task (id=" + flushId + ")", error);
            }

            try {
                long start = System.currentTimeMillis();
                Long taskId = taskManager.waitForFlushTaskSignal(flushId, timeoutMillis);
                // A null id means no signal arrived within the timeout, so the method returns
                // false without committing indexes.
                if (taskId == null) {
                    return false;
                }

                // Gives the second wait only what is left of the budget: with timeoutMillis 5000
                // and a signal after 4200 ms, wait is 800; after 5100 ms it would be -100 and is
                // raised to 1. A timeout of 0 or less leaves wait at 0.
                long wait = 0;
                if (timeoutMillis > 0) {
                    wait = timeoutMillis - (System.currentTimeMillis() - start);
                    if (wait <= 0) {
                        wait = 1;
                    }
                }
                taskManager.waitForPreviousTasksFinish(taskId, wait);
            } catch (TimeoutException e) {
                logger.error("Timed out when waiting for flush (id=" + flushId + ")", e);
                return false;
            } catch (InterruptedException e) {
                logger.info("Flush (id=" + flushId + ") got interrupted", e);
                return false;
            }
        } finally {
            taskManager.removeFlushTask(flushId);
        }

        try {
            // Runs only after both waits succeeded, so the commit covers everything submitted
            // before the flush marker.
            indexesCommiter.commitIndexes();
        } catch (IOException e) {
            logger.error("IO error occurred when flushing index (id=" + flushId + ")", e);
            return false;
        }
        logger.info("Flush ingestion pipeline succeeded (id=" + flushId + ")");
        return true;
    }

    @Override
    public LogPartitionStatusResponse getLogPartitionStatus(LogPartitionStatusRequest request)
            throws TException {
        try {
            // With either collaborator absent, as after the four-argument constructor, an empty
            // status is returned.
            if (ingestion == null|| dlp == null) {
                return new LogPartitionStatusResponse();
            }

            // Local-only requests ask this node's bucket manager about one partition id; otherwise
            // the whole request goes to the distributed partitioner.
            LogPartitionStatusResponse statusResp =
                    request.isLocalOnly() ?
                            ingestion.getBucketManager().getLogPartitionStatus(request.getPartitionId()) :
                            dlp.getLogPartitionStatus(request);

            return statusResp;
        } catch(IOException | NoSuchFieldException ex){
            logger.error("Failed to get partition status for partition: "+request.partitionId);
            throw new TException(ex);
        }
    }

    public void disableImport() {
        logger.info("Importer is disabled");
        disableImport = true;
    }

    public void enableImport() {
        logger.info("Importer is enabled");
        disableImport = false;
    }

    /**
     * Returns the list itself, uncopied, when the range covers all of it; otherwise it copies
     * from..min(to, size). With 2500 elements and chunk size 1000, the chunks 0-1000, 1000-2000
     * and 2000-2500 are copies, while an 800-element list is passed through as is.
     */
    private static <E> List<E> copySubListIfNecessary(List<E> list, int from, int to) {
        if (from == 0 && to >= list.size()) {
            return list;
        }

        if (to > list.size()) {
            to = list.size();
        }

        List<E> copy = new ArrayList<>(to - from);

        for (int i = from; i < to; ++i) {
            copy.add(list.get(i));
        }
        return copy;
    }

    /**
     * An empty list returns true without calling the importer; otherwise chunks go in order and
     * the first refused chunk stops the loop, leaving earlier chunks imported.
     */
    private boolean importUnparsedMessages(List<UnparsedMessage> messages, String parserName, long fallbackTimestamp) throws IOException {
        for (int fromIdx = 0; fromIdx < messages.size();) {
            int toIdx = Math.min(messages.size(), fromIdx + DEFAULT_MAX_MESSAGE_LIST_SIZE);
            if (!messagesImporter.importMessages(copySubListIfNecessary(messages, fromIdx, toIdx), parserName, fallbackTimestamp)) {
                logger.error("failed to import unparsed messages from " + fromIdx + " to " + toIdx);
                return false;
            }
            fromIdx = toIdx;
        }
        return true;
    }

    /**
     * Same chunking and stop-on-first-refusal rule as importUnparsedMessages, for already-parsed
     * messages.
     */
    private boolean importParsedMessages(List<LogMessage> messages) throws IOException {
        for (int fromIdx = 0; fromIdx < messages.size();) {
            int toIdx = Math.min(messages.size(), fromIdx + DEFAULT_MAX_MESSAGE_LIST_SIZE);
            if (!messagesImporter.importMessages(copySubListIfNecessary(messages, fromIdx, toIdx))) {
                logger.error("failed to import parsed messages from " + fromIdx + " to " + toIdx);
                return false;
            }
            fromIdx = toIdx;
        }
        return true;
    }

    private boolean importArchive(File archiveFile) throws IOException {
        RepositoryFileNames fileNames = new ArchiveImportRepositoryFileNames(archiveFile);
        // Reads the archive through a repository reader so that its stored segments can be
        // replayed without parsing.
        RepositoryReader repoReader = new RepositoryReader(new ArchiveImportRepositoryStore(archiveFile), fileNames);

        // Scanning begins right after the repository header, and a default BucketId stands for the
        // archive's single bucket.
        long pos = RepositoryWriter.HEADER_LENGTH;
        BucketId dummy = new BucketId();
        long totalLength = repoReader.getBucketFileLength(dummy, fileNames.main());
        long previewPercent = -1L;
        while (pos < totalLength) {
            RepositoryReader.SegmentAndPosition segment = repoReader.getSegmentAndPosition(dummy, pos);
            // A missing segment ends the scan early but still counts as success.
            if (segment == null) {
                break;
            }

            // Integer percent of the main file consumed, e.g. pos 512 of 2048 gives 25; it is
            // logged only when the value changes.
            final long percent = 100 * pos / totalLength;
            if (previewPercent != percent) {
                logger.info(String.format("Parsed %d percent", percent));
                previewPercent = percent;
            }

            // Taken from the segment so the next read starts where this one ended.
            pos = segment.endPos;

            if (!importParsedMessages(segment.messages)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The loop relies on findMessages moving parsePos forward; it ends when the position reaches
     * the source size or a batch comes back empty, and the stream is closed by try-with-resources.
     */
    private boolean importLogFile(ILogInputSource source, LogParser logParser, List<MessageField> fields, String parserName) throws IOException {
        ParsePosition parsePos = new ParsePosition(0);
        try (InputStream inputStream = source.newInputStream()) {
            long size = source.size();
            EventFinder eventFinder = logParser.createEventFinder(source, inputStream);
            while (true) {
                if (parsePos.getPosition() >= size) {
                    break;
                }
                // Asks for at most DEFAULT_MAX_MESSAGE_LIST_SIZE messages, with Long.MAX_VALUE as
                // the other bound.
                List<UnparsedMessage> msgs = eventFinder.findMessages(Long.MAX_VALUE, DEFAULT_MAX_MESSAGE_LIST_SIZE, parsePos);
                if (msgs.isEmpty()) {
                    break;
                }

                // append each message with the path of the file
                for (UnparsedMessage m : msgs) {
                    // offset -1 marks a synthesized field
                    m.addToFields(new MessageField().setName("__li_source_path").setContent(source.getCanonicalPath()).setStartPosition(-1));
                    // Caller-supplied fields are appended to every message after the source path
                    // field.
                    if (fields != null) {
                        for (MessageField f : fields) {
                            m.addToFields(f);
                        }
                    }
                }

                // The file's last-modified time is the fallback timestamp for messages whose own
                // time cannot be used.
                if (!importUnparsedMessages(msgs, parserName, source.lastModified())) {
                    logger.error("failed to import " + msgs.size() + " unparsed messages");
                    return false;
                }
            }
        }
        return true;
    }
}
