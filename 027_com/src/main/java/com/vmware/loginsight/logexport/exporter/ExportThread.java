/*
 * Exports the results of a log query to a gzip-compressed tar archive on a mounted location,
 * walking backward in time from the end of the range in windows whose width adapts to the number
 * of results. run opens the archive, checks for cancellation before each step and calls
 * writeEntry. writeEntry rewrites the query's time bounds, searches, drops messages already seen
 * in the previous window, resizes the next window, and adds one archive entry per non-empty batch
 * while reporting progress. When the loop ends, run renames the in-progress file, unmounts the
 * location and reports a finished, canceled or failed status to the export service, sending an
 * email when the task asks for one. The window bounds, the previous batch and the processed count
 * are instance fields carried from one writeEntry call to the next.
 */
package com.vmware.loginsight.logexport.exporter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logexport.ExportFormat;
import com.vmware.loginsight.logexport.ExportTask;
import com.vmware.loginsight.logexport.ExportTaskStatus;
import com.vmware.loginsight.logexport.GetExportTaskRequest;
import com.vmware.loginsight.logexport.GetExportTaskResponse;
import com.vmware.loginsight.logexport.LogExport;
import com.vmware.loginsight.logexport.MarkExportTaskAsFailedRequest;
import com.vmware.loginsight.logexport.MarkExportTaskAsFailedResponse;
import com.vmware.loginsight.logexport.MarkExportTaskAsFinishedRequest;
import com.vmware.loginsight.logexport.MarkExportTaskAsFinishedResponse;
import com.vmware.loginsight.logexport.SendExportTaskEmailNotificationRequest;
import com.vmware.loginsight.logexport.SetCanceledTaskFilePathRequest;
import com.vmware.loginsight.logexport.SetCanceledTaskFilePathResponse;
import com.vmware.loginsight.logexport.UpdateExportTaskProgressRequest;
import com.vmware.loginsight.logexport.UpdateExportTaskProgressResponse;
import com.vmware.loginsight.logexport.service.LogExportService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.search.LogSearchResultsFormatter;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * The window, counter and archive fields are changed by run and never reset, so an instance
 * carries state for a single run.
 */
public class ExportThread extends Thread {

    /**
     * Used as the client timeout when it cannot be derived from the per-search timeout below.
     */
    private static final int RPC_TIMEOUT_FALLBACK = (int) TimeUnit.MINUTES.toMillis(2);

    /**
     * Passed both as the timeout of each search call and as the basis of the search client's
     * timeout.
     */
    private static final int INCREMENTAL_INTERVAL = (int) TimeUnit.MINUTES.toMillis(5);

    /**
     * A batch of exactly this many message ids is taken as a sign that the window held more
     * results than were returned, so the window is narrowed.
     */
    private static final int MAX_RECEIVE_COUNT = 20000;

    private static final Logger logger = CustomLogger.getLogger(ExportThread.class);

    /**
     * Lower bound of the window being queried; it moves downward until it reaches
     * fromTimestampOrigin.
     */
    private long fromTimestamp;

    /**
     * Lower end of the whole export range; the loop ends after a window that starts here and is
     * not capped.
     */
    private long fromTimestampOrigin;

    /**
     * Upper bound of the window being queried; it starts at the end of the range and moves
     * backward.
     */
    private long toTimestamp;

    /**
     * Width of the next window, in the same units as the timestamps; it doubles on sparse windows
     * and halves on capped ones.
     */
    private long timestampInterval = 1000;

    /**
     * Expected number of events, used as the progress denominator and compared with numProcessed
     * at the end.
     */
    private long totalResults;

    /**
     * Rewritten in place for each window by writeEntry, using the group offsets held in matcher.
     */
    private String query;

    private String tempFile;

    private String fileName;

    private String canceledFileName;

    private String mountPoint;

    private MasterSearchRequest masterSearchRequest;

    private ExportTask exportTask;

    /**
     * Its groups 1 and 2 give the character ranges of the lower and upper time bounds inside the
     * query.
     */
    private Matcher matcher;

    /**
     * Messages of the previous window after duplicates are removed; its last element has the
     * oldest timestamp and is the anchor for deduplication.
     */
    private List<MessageIdTimestamp> lastReceivedMessages = null;

    private String canceledFileDisplayName;

    private String finishedFileDisplayName;

    /**
     * Numbers the archive entries and advances only when an entry is written, so entry names stay
     * consecutive.
     */
    private int fileNumber = 1;

    private boolean moreLeft = true;

    private long numProcessed = 0;

    /**
     * Opened in run; addToArchive depends on it, so writeEntry must not be called before run has
     * set it.
     */
    private TarArchiveOutputStream tarArchiveOutputStream;

    public ExportThread(long fromTimestamp, long toTimestamp, long totalResults, String query,
                        String mountPoint, MasterSearchRequest masterSearchRequest, ExportTask exportTask,
                        Matcher matcher) {
        super("EventExportThread");
        this.fromTimestampOrigin = fromTimestamp;
        this.toTimestamp = toTimestamp;
        this.totalResults = totalResults;
        this.query = query;
        long now = System.currentTimeMillis();

        // Every character outside ASCII letters and digits is removed from the task name. For
        // example, "Daily-Export #1" becomes "DailyExport1", and with a JSON format the finished
        // file becomes mountPoint/DailyExport1_now.json.tar.gz.
        String taskIdReplaced = exportTask.getName().replaceAll("[^a-zA-Z0-9]", "");
        String fileHelper = mountPoint + "/" + taskIdReplaced + "_" + now;
        tempFile = fileHelper + "_in_progress";
        fileName = fileHelper + getExportFormatExtension(exportTask.getExportFormat()) + ".tar.gz";
        canceledFileName = fileHelper + "_canceled" + getExportFormatExtension(exportTask.getExportFormat()) + ".tar.gz";
        // The display names use the task's storage path instead of the local mount point and are
        // the paths reported to the export service.
        canceledFileDisplayName = exportTask.getStoragePath() + "/" + taskIdReplaced + "_" + now
                + "_canceled" + getExportFormatExtension(exportTask.getExportFormat()) + ".tar.gz";
        finishedFileDisplayName = exportTask.getStoragePath() + "/" + taskIdReplaced + "_" + now
                + getExportFormatExtension(exportTask.getExportFormat()) + ".tar.gz";
        this.mountPoint = mountPoint;
        this.masterSearchRequest = masterSearchRequest;
        this.exportTask = exportTask;
        this.matcher = matcher;
    }

    @Override
    public void run() {
        String errorMessage = "";
        FileOutputStream outputStream = null;
        try {
            // The search client's timeout is derived from the five-minute search interval, falling
            // back to two minutes.
            LogSearchMaster.Iface client = (LogSearchMaster.Iface) ThriftStubsRegistry.getClientStub(
                    ServiceName.LOGSEARCH_MASTER_SERVICE, "search",
                    ThriftUtils.deriveClientTimeoutMillis(INCREMENTAL_INTERVAL, RPC_TIMEOUT_FALLBACK));

            File tempFile = new File(this.tempFile);
            outputStream = new FileOutputStream(tempFile);
            tarArchiveOutputStream = new TarArchiveOutputStream(new GzipCompressorOutputStream(outputStream));

            // The first window covers only the last 1000 units before toTimestamp; writeEntry
            // widens it when results are sparse.
            fromTimestamp = toTimestamp - timestampInterval;

            boolean canceled = false;
            while (moreLeft) {
                // Cancellation is checked before every window, and an unreachable service also
                // counts as canceled, so a partial archive is kept under the canceled name.
                if (isExportTaskCanceled()) {
                    logger.info("Export task " + exportTask.getId() + " was canceled.");
                    canceled = true;
                    break;
                }
                moreLeft = writeEntry(client);
            }
            // Closing the tar stream also closes the gzip and file streams beneath it, writing the
            // trailers before the file is moved.
            tarArchiveOutputStream.close();

            Files.move(Paths.get(this.tempFile), Paths.get(canceled ? canceledFileName : fileName));

            logger.info("Export task " + exportTask.getId() + " finished. Archive file name: " + (canceled ? canceledFileDisplayName : finishedFileDisplayName));

            if (numProcessed == totalResults) {
                logger.info("Exported events count is " + totalResults + " and it equals to the number of actual processed events, task id: " + exportTask.getId());
            } else {
                logger.warn("Total exporting events count is " + totalResults + ", but actual processed events count is " + numProcessed + ", task id: " + exportTask.getId());
            }

            boolean success = false;
            // Unmounting is tried up to three times, sleeping 1000, 2000 and then 4000 ms after
            // each failure (1 << i seconds). An interrupt stops the retries early.
            for (int i = 0; i < 3; i++) {
                success = FileUtils.umount(mountPoint, false);
                if (success) {
                    break;
                }
                long sleepPeriod = (1 << i) * 1000;
                try {
                    Thread.sleep(sleepPeriod);
                } catch (InterruptedException e) {
                    break;
                }
            }
            if (success) {
                new File(mountPoint).delete();
            } else {
                logger.error("Failed to unmount NFS location at " + mountPoint);
            }

            try {
                LogExport.Iface logExportClient = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
                // A canceled task only has its file path recorded, while a finished task is marked
                // finished and may trigger an email.
                if (canceled) {
                    SetCanceledTaskFilePathResponse response = logExportClient.setCanceledTaskFilePath(new SetCanceledTaskFilePathRequest(exportTask.getId(), canceledFileDisplayName));
                    if (!response.isSuccess()) {
                        logger.error("Failed to update canceled export task file path, UUID: " + exportTask.getId());
                    }
                } else {
                    MarkExportTaskAsFinishedResponse response = logExportClient.markExportTaskAsFinished(new MarkExportTaskAsFinishedRequest(exportTask.getId(), finishedFileDisplayName));
                    if (!response.isSuccess()) {
                        logger.error("Failed to mark export task as finished, UUID: " + exportTask.getId());
                    }
                    notifyViaEmail(ExportTaskStatus.FINISHED);
                }
            } catch (TException e1) {
                logger.error("Failed to set export task as finished", e1);
            }
        } catch (IOException e) {
            errorMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.nfsExportException", e.getMessage());
            logger.error("NFS related exception while exporting events", e);
        } catch (Exception e) {
            errorMessage = I18nUtil.getMessage("com.vmware.loginsight.logexport.exportException");
            logger.error("Exception while exporting events", e);
        }
        // errorMessage stays empty on success, so this block runs only when the main body threw.
        if (StringUtils.notEmpty(errorMessage)) {
            try {
                LogExport.Iface logExportClient = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
                MarkExportTaskAsFailedResponse response = logExportClient.markExportTaskAsFailed(new MarkExportTaskAsFailedRequest(exportTask.getId(), errorMessage));
                if (!response.isSuccess()) {
                    logger.error("Failed to mark export task as failed, UUID: " + exportTask.getId());
                }
                notifyViaEmail(ExportTaskStatus.FAILED);
            } catch (TException e) {
                logger.error("Failed to set export task error string", e);
            }
        }

        try {
            if (outputStream != null) {
                outputStream.close();
            }
            // After a successful move the temp path no longer exists, so this only removes a
            // partial file left by a failure.
            Files.deleteIfExists(Paths.get(tempFile));
            // After a failure the location may still be mounted.
            if (StringUtils.notEmpty(errorMessage) && FileUtils.umount(mountPoint, false)) {
                new File(mountPoint).delete();
            }
        } catch(Exception e) {
            logger.error("Events export thread exception", e);
        }

        // Clears the in-progress flag once cleanup is done, whatever the outcome, so that another
        // export can start.
        LogExportService logExportService = (LogExportService) LogExportService.getServiceInstance();
        logExportService.setExportInProgress(false);
    }

    /**
     * Returns false only when the service answers successfully with a task whose status is not
     * CANCELED; an error response or a TException leads to true, which stops the export.
     */
    private boolean isExportTaskCanceled() {
        try {
            LogExport.Iface logExportClient = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
            GetExportTaskResponse response = logExportClient.getExportTask(new GetExportTaskRequest(exportTask.getId()));
            if (response.isSuccess() && response.getTask() != null) {
                return response.getTask().getStatus() == ExportTaskStatus.CANCELED;
            } else {
                logger.error("Failed to check is export task canceled, UUID: " + exportTask.getId());
            }
        } catch (TException e) {
            String errorMessage = "Exception while trying to get " + exportTask.getId() + " export task status, marking this as canceled";
            logger.error(errorMessage, e);
        }
        return true;
    }

    /**
     * Looks the task up again before sending, so the email settings and address used are the
     * stored ones rather than those in exportTask; any TException is only logged.
     */
    private void notifyViaEmail(ExportTaskStatus status) {
        try {
            LogExport.Iface logExportClient = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
            GetExportTaskResponse response = logExportClient.getExportTask(new GetExportTaskRequest(exportTask.getId()));
            if (response.isSuccess() && response.getTask() != null && response.getTask().isEmailNotificationEnabled() && StringUtils.notEmpty(response.getTask().getEmail())) {
                ExportTask task = response.getTask();
                logExportClient.sendExportTaskEmailNotification(new SendExportTaskEmailNotificationRequest(task.getName(), task.getStoragePath(), task.getEmail(), false, status));
            }
        } catch (TException e) {
            String errorMessage = "Exception while sending email notification for task " + exportTask.getId();
            logger.error(errorMessage, e);
        }
    }

    /**
     * Runs one window: returns true while more windows remain and false once a window starting at
     * fromTimestampOrigin was not capped. Throws if the search or the archive write fails, which
     * run treats as a failed export.
     */
    private boolean writeEntry(LogSearchMaster.Iface client) throws Exception {
        // swap timestamp interval param
        query = new StringBuilder(query).replace(matcher.start(1), matcher.end(1), Long.toString(fromTimestamp))
                .replace(matcher.start(2), matcher.end(2), Long.toString(toTimestamp)).toString();
        masterSearchRequest.setQuery(query);
        masterSearchRequest.setRequestToken(LogSearchMasterTokenGenerator.next());
        SearchResults searchResults = client.search(masterSearchRequest, INCREMENTAL_INTERVAL);
        MessageSearchResults messageResults = searchResults.getMessageResults();
        // A missing or empty result leaves an empty batch, so no entry is written, but the window
        // still moves.
        if (messageResults != null && messageResults.getMsgIds() != null && !messageResults.getMsgIds().isEmpty()) {
            // If the previous batch's oldest timestamp is newer than this batch's newest one, the
            // windows cannot overlap and the whole batch is new.
            if (lastReceivedMessages == null || lastReceivedMessages.isEmpty() ||
                    lastReceivedMessages.get(lastReceivedMessages.size() -1).getTimestamp() > messageResults.getMsgIds().get(0).getTimestamp()) {
                lastReceivedMessages = messageResults.getMsgIds();
            } else {
                MessageIdTimestamp lastReceivedMessage = lastReceivedMessages.get(lastReceivedMessages.size() - 1);
                List<MessageIdTimestamp> newMsgs = messageResults.getMsgIds();
                int targetIndex = -1;
                // The scan looks for the previous batch's oldest message, matched by timestamp,
                // bucket uuid and message id, and everything after it is kept. For example, if it
                // sits at index 2 of 10, indices 3 to 9 remain. If it is not found, the whole
                // batch is kept.
                for (int i = 0; i < newMsgs.size(); i++) {
                    MessageIdTimestamp message = newMsgs.get(i);
                    if (lastReceivedMessage.getTimestamp() == message.getTimestamp() &&
                            lastReceivedMessage.getBucketId().getUuid().equals(message.getBucketId().getUuid()) && lastReceivedMessage.getMsgId() == message.getMsgId()) {
                        targetIndex = i;
                        break;
                    }
                    // This means that we had found the messages that are new, since the messages
                    // we have received already are older, and we are checking new messages, that are newer, and older messages
                    // are sorted, so we will not find the last message
                    if (lastReceivedMessage.getTimestamp() > message.getTimestamp()) {
                        break;
                    }
                }
                lastReceivedMessages = targetIndex == -1 ? newMsgs : newMsgs.subList(targetIndex + 1, newMsgs.size());
            }
        } else {
            lastReceivedMessages = new LinkedList<>();
        }
        int resultsSize = lastReceivedMessages.size();
        // capped uses the raw batch size, so a full batch counts as capped even when deduplication
        // removed some of its messages.
        boolean capped = resultsSize > 0 && messageResults.getMsgIds().size() == MAX_RECEIVE_COUNT;
        // Computed from the window just queried, before the bounds change below.
        boolean reachedEnd = !capped && fromTimestamp == fromTimestampOrigin;
        if (capped) {
            // The upper bound drops to the oldest timestamp received while the lower bound stays
            // put. The next search therefore reads that timestamp again, and the deduplication
            // above removes the repeated messages.
            toTimestamp = lastReceivedMessages.get(lastReceivedMessages.size() - 1).getTimestamp();
            // Too many results, halve the interval to take less results
            timestampInterval /= 2;
            if (timestampInterval == 0) {
                // At least broke loop in case we can't find super precise interval
                // and will try to fetch that one more time, even if it would be too much
                timestampInterval = 1;
            }
        } else {
            // The threshold is 10000, half of the cap. For example, with interval 1000, from 10000
            // and 300 results, the interval becomes 2000, to becomes 9999 and from becomes 7999,
            // unless that falls below the origin.
            if (resultsSize < (MAX_RECEIVE_COUNT / 2)) {
                // Less than half results for this interval, double the interval to take more results
                timestampInterval *= 2;
            }
            // Subtracting 1 keeps windows from sharing the boundary timestamp once a window has
            // been fully read.
            toTimestamp = fromTimestamp - 1;
            fromTimestamp = toTimestamp - timestampInterval;
            if (fromTimestamp < fromTimestampOrigin) {
                fromTimestamp = fromTimestampOrigin;
            }
        }

        if (resultsSize > 0) {
            TarArchiveEntry tarEntry = new TarArchiveEntry("export" + fileNumber + getExportFormatExtension(exportTask.getExportFormat()));
            switch (exportTask.getExportFormat()) {
                case RAW:
                    exportRAW(lastReceivedMessages, tarEntry);
                    break;
                case JSON:
                    exportJSON(searchResults, tarEntry);
                    break;
                case CSV:
                    exportCSV(searchResults, tarEntry);
                    break;
                default:
                    break;
            }
            try {
                // Picks how many decimals the progress keeps: one more digit for each digit of
                // totalResults / 10^7. For 5,000,000 it gives 1, so 123456 processed gives
                // floor(24.69) / 10 = 2.4; for 250,000,000 it gives 3.
                int powLvl = 1;
                long temp = totalResults / 10000000;
                while (temp != 0) {
                    temp /= 10;
                    powLvl += 1;
                }
                double round = Math.pow(10, powLvl);
                // The percentage is capped at 100 and rounded down, so it can never exceed 100.
                double progress = Math.floor(Math.min(numProcessed * 100.0 / totalResults, 100.0) * round) / round;
                LogExport.Iface logExportClient = (LogExport.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOG_EXPORT_SERVICE);
                // A failed progress update is only logged and does not stop the export.
                UpdateExportTaskProgressResponse response = logExportClient.updateExportTaskProgress(new UpdateExportTaskProgressRequest(exportTask.getId(), progress));
                if (!response.isSuccess()) {
                    logger.error("Failed to update export task progress, UUID: " + exportTask.getId());
                }
            } catch (TException e) {
                logger.error("Failed to update export task progress", e);
            }
            fileNumber++;
        }

        return !reachedEnd;
    }

    /**
     * An unknown format gets no extension, so names end in ".tar.gz" alone and, in writeEntry, no
     * content is written for that batch.
     */
    private String getExportFormatExtension(ExportFormat exportFormat) {
        switch (exportFormat) {
            case RAW:
                return ".txt";
            case JSON:
                return ".json";
            case CSV:
                return ".csv";
            default:
                return "";
        }
    }

    /**
     * Writes one line per message, using the message's original text and the platform line
     * separator, and counts each one into numProcessed.
     */
    private void exportRAW(List<MessageIdTimestamp> lastReceivedMessages, TarArchiveEntry tarEntry) throws Exception {
        StringBuilder exportString = new StringBuilder();
        for (MessageIdTimestamp msg : lastReceivedMessages) {
            // Every message in the list is written; overlap with the next window is removed by
            // the deduplication in writeEntry.
            numProcessed += 1;
            exportString.append(msg.getMsgContent().getOriginalText()).append(System.lineSeparator());
        }
        // getBytes uses the platform default charset.
        byte[] rawExportBytes = exportString.toString().getBytes();
        tarEntry.setSize(rawExportBytes.length);
        addToArchive(tarEntry, rawExportBytes);
    }

    /**
     * The formatter receives numProcessed as the index of the first result, and its "to" value
     * becomes the new count, so indices continue across entries.
     */
    private void exportJSON(SearchResults searchResults, TarArchiveEntry tarEntry) throws Exception {
        ObjectNode jsonObject = LogSearchResultsFormatter.messagesToJsonObject(searchResults, query, numProcessed,
                false, false, null, toTimestamp);
        // "to" holds the index of the last exported result
        numProcessed = jsonObject.get("to").asInt() + 1;
        byte[] jsonExportBytes = jsonObject.toString().getBytes();
        addToArchive(tarEntry, jsonExportBytes);
    }

    private void exportCSV(SearchResults searchResults, TarArchiveEntry tarEntry) throws Exception {
        // Each returned row adds one to numProcessed.
        List<Iterable<String>> csv = LogSearchResultsFormatter.messagesToCsv(searchResults, query, 0, false, null, toTimestamp);
        numProcessed += csv.size();
        byte[] csvFileBytes = createCsvFile(csv).getBytes();
        addToArchive(tarEntry, csvFileBytes);
    }

    /**
     * Joins the values with commas, quoting each one. A null list gives an empty line and a null
     * element gives an empty unquoted field, so [a, null, b] becomes "a",,"b".
     */
    private static <T> String joinHelper(final Iterable<T> list) {
        if (list == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (T t : list) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            if (t != null) {
                sb.append(escapeCsv(t.toString()));
            }
        }
        return sb.toString();
    }

    /**
     * Wraps the value in double quotes and doubles any quote inside it, so a"b becomes "a""b".
     */
    private static String escapeCsv(final String csv) {
        StringWriter writer = new StringWriter();
        writer.write('"');
        for (int i = 0; i < csv.length(); i++) {
            char c = csv.charAt(i);
            if (c == '"') {
                writer.write('"');
            }
            writer.write(c);
        }
        writer.write('"');
        return writer.toString(); }

    /**
     * Ends each row with "\n", unlike the RAW export, which uses the platform separator.
     */
    private static String createCsvFile(Iterable<Iterable<String>> csv) {
        StringBuilder builder = new StringBuilder();
        for (Iterable<String> row : csv) {
            builder.append(joinHelper(row));
            builder.append("\n");
        }
        return builder.toString();
    }

    private void addToArchive(TarArchiveEntry tarEntry, byte[] byteArray) throws IOException {
        // The tar header records the size, so it must be set before putArchiveEntry and must match
        // the number of bytes written before closeArchiveEntry.
        tarEntry.setSize(byteArray.length);
        tarArchiveOutputStream.putArchiveEntry(tarEntry);
        tarArchiveOutputStream.write(byteArray);
        tarArchiveOutputStream.closeArchiveEntry();
    }
}
