/*
 * Single shared Configurable that asks only for the Log4JConfig section. On each reconfigure it
 * re-applies the logging configuration and prints logger status, and it reports false in every
 * case. configure does nothing. runLogDeletionWatcher starts at most one background thread, which
 * runs a LogFileWatchService over the "var" directory under the projects root.
 */
package com.vmware.loginsight.commons.logging;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.Log4JConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class Log4jManager implements Configurable {

    private static final Log4jManager instance = new Log4jManager();
    private final Set<Class<? extends IConfigSectionHandler>> configSections = Collections.singleton(Log4JConfig.class);

    private static Thread logFileWatcherThread;

    public static synchronized Log4jManager getInstance() {
        return instance;
    }

    @Override
    public synchronized void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
    }

    @Override
    public synchronized boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // These steps run before the dryRun check, so a dry run also applies the configuration.
        LoggingConfig.applyLoggingConfiguration();
        Log4JConfig.printLoggerStatus();
        if (dryRun) {
            return false;
        }
        return false;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

    public static void runLogDeletionWatcher() {
        // Once a watcher thread has been created, later calls return without starting another.
        if (logFileWatcherThread != null) {
            return;
        }
        LogFileWatchService logFileWatchService = new LogFileWatchService(FileManager.getUnsafeFileInProjectsRoot("var").getAbsolutePath());
        logFileWatcherThread = new Thread(logFileWatchService);
        logFileWatcherThread.start();
    }
}
