/*
 * Restarts log files that are deleted out from under log4j2. The constructor registers one
 * directory, not its subdirectories, for delete events, and run blocks its thread in
 * processEvents. For each deleted "name.log" file whose lower-cased name is not ignored,
 * processEvents schedules a check four seconds later on a single-thread executor. If the file is
 * still missing, the check finds the RollingFileAppender in the current log4j2 configuration whose
 * file name equals the joined path and forces its manager to roll over.
 */
package com.vmware.loginsight.commons.logging;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.config.Configuration;

public class LogFileWatchService implements Runnable {

    /**
     * One thread, so the delayed deletion checks run one after another.
     */
    private ScheduledExecutorService executorService = new ScheduledThreadPoolExecutor(1,
            new NamedThreadFactory("LogFileWatchServiceHandler"));
    private static final Logger logger = CustomLogger.getLogger(LogFileWatchService.class);

    private WatchService watchService = null;
    /**
     * Maps each watch key to the directory it was registered for.
     */
    private Map<WatchKey, Path> keys = null;
    private String tempPath;

    /**
     * Lower-case names matched against the part of the file name before its first dot, e.g.
     * "cassandra.log".
     */
    final String[] ignoreList = {"cassandra", "osstats", "health", "cfstats"};

    /**
     * Errors are logged rather than thrown, so construction succeeds even when the directory could
     * not be registered.
     */
    public LogFileWatchService(String tempPath) {
        try {
            watchService = FileSystems.getDefault().newWatchService();
            keys = new HashMap<WatchKey, Path>();
            this.tempPath = tempPath;

            Path path = Paths.get(tempPath);
            register(path);
            logger.info("Watch service has been initiated.");
        } catch (Exception e) {
            logger.error("The error occurred in process of registering watch service", e);
        }
    }

    /**
     * Only ENTRY_DELETE is requested, and only for this directory itself.
     */
    private void register(Path tempPath) throws IOException {
        logger.debug("Registering folder {} for watching.", tempPath.getFileName());
        WatchKey key =
            tempPath.register(watchService, StandardWatchEventKinds.ENTRY_DELETE);
        keys.put(key, tempPath);

    }

    @Override
    public void run() {
        try {
            // Renames whichever thread runs this, replacing the name it was given.
            Thread.currentThread().setName("FileWatchService");
            processEvents();
        } catch (InterruptedException e) {
            // An interrupt ends the watch loop and the thread; only a stack trace is printed.
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the file is NOT ignored; e.g. "Health.log" maps to "health" and gives
     * false.
     */
    private boolean checkIgnoreList(String fileName) {
        String prefix = getLoggerNameByFileName(fileName);

        for (String ignore : ignoreList) {
            if (ignore.equals(prefix)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkLogFile(String fileName) {
        // Splits on a literal dot, so "runtime.log" passes but "runtime.log.1" and "a.b.log" do
        // not.
        String[] parts = fileName.split("[.]");

        return (parts.length == 2) && (parts[1].equals("log"));
    }

    private void processEvents() throws InterruptedException {
        WatchKey key;

        // take blocks until a key is signalled and never yields null, so the loop ends only
        // through an exception such as an interrupt.
        while ((key = watchService.take()) != null) {
            // Iterate all the events delivered for this key
            for (WatchEvent<?> event : key.pollEvents()) {
                WatchEvent.Kind kind = event.kind();
                // Overflow events carry no file name, so they are skipped.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                String fileName = event.context().toString();

                // A deleted .log file that is not in the ignore list
                if (kind == StandardWatchEventKinds.ENTRY_DELETE && checkLogFile(fileName) &&
                    checkIgnoreList(fileName)) {
                    logger.debug("Received event about file deletion. File: {}", fileName);
                    // The delay lets a rotation that briefly removes the file recreate it before
                    // existence is checked.
                    executorService.schedule(() -> {
                        handleLogFileDeletionEvent(FileUtils.join(tempPath, fileName));
                    }, 4, TimeUnit.SECONDS);
                }
            }

            // Without a reset, the key is not queued again and no further events for the directory
            // arrive.
            key.reset();
        }
    }

    private static String getLoggerNameByFileName(String fileName) {

        String[] parts = fileName.split("/");

        String lastPart = parts[parts.length - 1];
        // Keeps the text before the first dot of the last path segment, so "Runtime.log" gives
        // "runtime"; a name without a dot would throw.
        String componentName = lastPart.substring(0, lastPart.indexOf("."));

        return componentName.toLowerCase();
    }

    private static void handleLogFileDeletionEvent(String logFile) {

        // We need to check if file deleted or we just rotated it.
        File file = new File(logFile);

        // A file that exists again was recreated, e.g. by a rotation, so nothing is done.
        if (!file.exists()) {

            logger.debug("File {} is not exist. Starting manual rollover...", file.toString());

            // Okay, we need to restart rollover for this logger because log has been deleted
            RollingFileAppender appender = getAppenderNameByFileName(logFile);

            if (appender != null) {
                RollingFileManager manager = appender.getManager();
                // Rolling over makes the manager switch to a new file at the configured path.
                manager.rollover();
                logger.debug("Rollover finished for " + logFile);
            } else {
                logger.warn("Can't get appender for log {}. Please, check lo4j2 config.", logFile);
            }
        } else {
            logger.debug("Received notification about file {} was deleted, but it exist.", file.getAbsolutePath());
        }
    }

    private static RollingFileAppender getAppenderNameByFileName(String fileName) {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration conf = ctx.getConfiguration();

        Map<String, Appender> appenders = conf.getAppenders();

        for (Map.Entry<String, Appender> entry : appenders.entrySet()) {
            Appender app = entry.getValue();

            if (app instanceof RollingFileAppender) {
                RollingFileAppender rollApp = (RollingFileAppender) app;
                // Exact string comparison, so the configured file name must be written the same
                // way as the joined path; the first match wins and null means none matched.
                if (rollApp.getFileName().equals(fileName)) {
                    return rollApp;
                }
            }
        }

        return null;
    }

}
