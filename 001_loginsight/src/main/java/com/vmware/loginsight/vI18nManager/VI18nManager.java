/*
 * Keeps one shared instance that drives an external vI18nManager program found under the
 * application's sbin directory. start first sets up the VIP i18n client: it loads the "vipconfig"
 * configuration, initializes the service, creates the translation and formatting caches, sets the
 * offline resource base and hands the config to I18nFactory. Only after all of that does it run
 * the binary with "start". stop only runs the binary with "stop". Both methods are synchronized on
 * the instance, so their calls never overlap. Failures are logged rather than thrown, so callers
 * get no signal that a start or stop failed.
 */
package com.vmware.loginsight.vI18nManager;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.daemon.shared.executors.ExternalProcessExecutor;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.vipclient.i18n.I18nFactory;
import com.vmware.vipclient.i18n.VIPCfg;
import com.vmware.vipclient.i18n.base.cache.FormattingCache;
import com.vmware.vipclient.i18n.base.cache.MessageCache;
import com.vmware.vipclient.i18n.exceptions.VIPClientInitException;

import org.apache.logging.log4j.Logger;

/**
 * This is a singleton class that initializes the VIP i18n client and controls the vI18nManager
 * service.
 */
public final class VI18nManager {
    /**
     * Created eagerly when the class loads, so getInstance needs no locking and never returns
     * null.
     */
    private static VI18nManager instance = new VI18nManager();

    private static Logger logger = CustomLogger.getLogger(VI18nManager.class);

    /**
     * Returns the singleton instance.
     *
     * @return the singleton instance
     */
    public static VI18nManager getInstance() {
        return instance;
    }

    /**
     * Initializes VIPClient with a {@link MessageCache} and a {@link FormattingCache} and starts
     * the vI18nManager service.
     */
    public synchronized void start() {
        // The executor is built here but run last, so the process is started only after every
        // client setup step succeeded. A VIPClientInitException skips the start entirely.
        ExternalProcessExecutor externalProcessExecutor = new ExternalProcessExecutor(
                false,
                MaskedCommand.fromList(new String[]{getFile(), "start"}),
                false,
                false
        );

        try {
            VIPCfg cfg = VIPCfg.getInstance();
            logger.warn("Log in VI18nManager start ");
            // This runs first so that the product name read and every later service, cache and URL
            // call act on the configuration loaded from "vipconfig".
            cfg.initialize("vipconfig");
            logger.warn("Log in VI18nManager start, cfg.getProductName() returns "+cfg.getProductName());
            cfg.initializeVIPService();
            cfg.createTranslationCache(MessageCache.class);
            cfg.createFormattingCache(FormattingCache.class);
            cfg.setOfflineResourcesBaseUrl("loginsight/lib3rd");
            I18nFactory.getInstance(cfg);
            // If this throws ProcessExecutionFailure, the error is only logged, and the client
            // configuration and caches set up above stay in place.
            externalProcessExecutor.run(null);
        } catch (ProcessExecutionFailure | VIPClientInitException e) {
            logger.error("Error starting vI18nManager service", e);
        }
    }

    /**
     * Stops the vI18nManager service.
     */
    public synchronized void stop() {
        // stop leaves the VIP client configuration untouched, so the caches and factory set up by
        // start remain after the service is stopped.
        ExternalProcessExecutor externalProcessExecutor = new ExternalProcessExecutor(
                false,
                MaskedCommand.fromList(new String[]{getFile(), "stop"}),
                false,
                false
        );

        try {
            externalProcessExecutor.run(null);
        } catch (ProcessExecutionFailure e) {
            logger.error("Error stopping vI18nManager service", e);
        }
    }

    /**
     * Returns the path to the vI18nManager binary file.
     */
    private String getFile() {
        // Resolves sbin/vI18nManager inside the application and returns its absolute path. start
        // and stop use this path as the first command element, followed by their action word.
        return FileManager.getUnsafeFileInApplication(FileUtils.join(new String[]{"sbin", "vI18nManager"}))
                .getAbsolutePath();
    }
}
