/*
 * Keeps a worker's copy of the configuration in step with a remote provider, with the current
 * generation number and XML blob guarded by configMutex. onStartup loads the stored generation and
 * blob through DistributedConfigManager; before it runs, the generation is Integer.MIN_VALUE.
 * setConfig accepts a change only for the next generation, merges it into the current blob,
 * forwards it to the remote provider and, on success, saves and applies it locally. syncConfig
 * pulls newer generations from the remote provider. Both local paths go through
 * writeConfigAndNotifyObserver, which saves the blob before updating the single observer.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.config.distributed.DistributedConfigManager;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.StringReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public final class WorkerConfigurationProvider implements IConfigurationProvider {
    /**
     * Sentinel generation that makes setConfig skip its version check. The forwarded request is
     * still stamped with the next generation.
     */
    public static final int IGNORE_CONFIG_GENERATION = -42;
    private static Logger logger = CustomLogger.getLogger(WorkerConfigurationProvider.class);
    /**
     * Two suppressors, each with a one-minute window. Sync failures go through supLogger and slow
     * syncs through syncLatencyLogger, so each kind is throttled on its own.
     */
    private static final LogWarningSuppressor supLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));
    private static final LogWarningSuppressor syncLatencyLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));

    private static final String SET_CONFIG_STALE_VERSION_ERROR = I18nUtil.encodeKey(
            "com.vmware.loginsight.config.WorkerConfigurationProvider.setConfigInconsistentVersion");

    private final Object configMutex = new Object();

    private final DistributedConfigManager distributedConfigManager = new DistributedConfigManager();
    private final IConfigurationProvider remoteProvider;
    private final IConfigurationObserver theOneObserver;

    // configMutex MUST be held whenever these members are read or modified.
    private int currentVersion = Integer.MIN_VALUE;
    private String currentConfigBlob = "";

    public WorkerConfigurationProvider(IConfigurationProvider remoteProvider,
        IConfigurationObserver theOneObserver) {
        this.remoteProvider = remoteProvider;
        this.theOneObserver = theOneObserver;
    }

    /**
     * Queries the local DistributedConfigManager with last-known generation -1 and the newer-only
     * flag off, so the blob is requested unconditionally. An error result throws
     * ConfigurationException before either field is assigned.
     */
    public void onStartup() throws ConfigurationException {
        synchronized (configMutex) {
            GetConfigRequest req = new GetConfigRequest()
                                       .setLastKnownConfigGeneration(-1)
                                       .setIncludeBlobInResponseIFFNewerVersion(false);

            GetConfigResult res = distributedConfigManager.getConfig(req);

            if (res.isSetError())
                throw new ConfigurationException(res.getError());

            currentVersion = res.getConfigGeneration();
            currentConfigBlob = res.getConfigBlob();
            logger.info("WorkerConfigurationProvider read config from disk, using version = " + currentVersion);
        }
    }

    @Override
    public SetConfigResult setConfig(SetConfigRequest request) {

        if (request.getConfigGeneration() == IGNORE_CONFIG_GENERATION)
            logger.info("Request to SetConfig with 'Ignore Config Generation' flag");
        else
            logger.info("Request to SetConfig with version # " + request.getConfigGeneration());

        // Timing starts before the lock is taken, so logged elapsed times include the wait for
        // configMutex.
        long startTime = System.nanoTime();
        synchronized (configMutex) {

            // Only the next generation is accepted. With currentVersion 7, generation 8 passes,
            // while 7 or 9 fail and the result reports 7 as the last known generation.
            if (request.getConfigGeneration() != IGNORE_CONFIG_GENERATION
                && request.getConfigGeneration() != currentVersion + 1) {

                long endTime = System.nanoTime();
                long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
                logger.warn("SetConfig failed, reason: stale version provided. Expected config version # " + (currentVersion + 1) + " but provided config version #" + request.getConfigGeneration() + ", ElapsedTimeMillis: " + elapsedMillis);
                return new SetConfigResult()
                           .setError(SET_CONFIG_STALE_VERSION_ERROR)
                           .setLastKnownConfigGeneration(currentVersion);
            }

            try {
                // Merges the change into the current blob and sends a copy of the request carrying
                // the merged XML and currentVersion + 1, not the change alone.
                String userXml = generateUserConfigBlobForChange(request.getConfigBlob());
                SetConfigRequest r = new SetConfigRequest(request);
                r.setConfigBlob(userXml);
                r.setConfigGeneration(currentVersion + 1);
                // The remote call runs while configMutex is held, so getConfig and syncConfig on
                // this worker wait until it returns.
                SetConfigResult result = remoteProvider.setConfig(r);

                long endTime = System.nanoTime();
                long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
                // The caller receives the remote result in both branches.
                // writeConfigAndNotifyObserver advances currentVersion only when its save
                // succeeds.
                if (!result.isSetError()) {
                    writeConfigAndNotifyObserver(userXml, currentVersion + 1);
                    logger.info("SetConfig succeeded, config updated to version #" + currentVersion + ", ElapsedTimeMillis: " + elapsedMillis);
                } else {
                    logger.warn("SetConfig failed, reason: " + result.getError() + ", ElapsedTimeMillis: " + elapsedMillis);
                }
                return result;
            } catch (Exception e) {
                long endTime = System.nanoTime();
                long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
                logger.warn("SetConfig failed, reason: " + e + ", ElapsedTimeMillis: " + elapsedMillis);
                return new SetConfigResult()
                           .setError(I18nUtil.encodeKey("com.vmware.loginsight.config.WorkerConfigurationProvider.setConfigFailed", e.toString()));
            }
        }
    }

    /**
     * When the caller asks for the blob only if newer and already holds currentVersion, the reply
     * carries just the generation. Otherwise the current blob is included.
     */
    @Override
    public GetConfigResult getConfig(GetConfigRequest request) {
        synchronized (configMutex) {
            if (request.isIncludeBlobInResponseIFFNewerVersion()
                && request.getLastKnownConfigGeneration() == currentVersion) {
                return new GetConfigResult()
                           .setConfigGeneration(currentVersion);
            }
            return new GetConfigResult()
                       .setConfigGeneration(currentVersion)
                       .setConfigBlob(currentConfigBlob);
        }
    }

    /**
     * Returns one of three answers. TRUE means the worker already matches or has just applied the
     * remote generation. FALSE means the local save or observer update failed, or the worker is
     * ahead of the remote. null means the remote could not answer.
     */
    public Boolean syncConfig() {

        long startTime = System.nanoTime();
        Boolean inSync = null;

        synchronized (configMutex) {
            GetConfigRequest getConfigRequest = new GetConfigRequest()
                                                    .setIncludeBlobInResponseIFFNewerVersion(true)
                                                    .setLastKnownConfigGeneration(currentVersion);

            try {
                GetConfigResult getConfigResult = remoteProvider.getConfig(getConfigRequest);
                if (getConfigResult.isSetError()) {
                    supLogger.warn("syncConfig failed, reason: " + getConfigResult.getError());
                    inSync = null;
                } else if (getConfigResult.getConfigGeneration() > currentVersion) {
                    logger.info("syncConfig succeeded, updated to latest configuration version #" + getConfigResult.getConfigGeneration());
                    SetConfigResult result = writeConfigAndNotifyObserver(getConfigResult.getConfigBlob(), getConfigResult.getConfigGeneration());
                    if (result.isSetError()) {
                        supLogger.warn("syncConfig failed, reason: " + result.getError());
                        inSync = Boolean.FALSE;
                    } else {
                        inSync = Boolean.TRUE;
                    }
                } else if (getConfigResult.getConfigGeneration() < currentVersion) {
                    logger.error("Latest configuration on the worker is newer than the one on master");
                    inSync = Boolean.FALSE;
                } else {
                    inSync = Boolean.TRUE;
                }
            } catch (ConfigurationException e) {
                supLogger.warn("Failed to sync configuration, reason: " + e.getMessage());
                inSync = null;
            }
        }

        long endTime = System.nanoTime();
        long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(endTime - startTime);
        // Syncs longer than five seconds are reported through the throttled logger, whatever their
        // outcome.
        if (elapsedMillis > TimeUnit.SECONDS.toMillis(5)) {
            syncLatencyLogger.warn("SyncConfig took long. ElapsedMillis: " + elapsedMillis + ", Success: " + (inSync != null && inSync));
        }
        return inSync;
    }

    // Caller must be holding configMutex.
    private SetConfigResult writeConfigAndNotifyObserver(String blob, int version) {

        SetConfigResult result = new SetConfigResult();
        boolean restartRequired;
        try {

            result = distributedConfigManager.saveConfig(blob, version, false);
            if (result.isSetError()) {
                logger.error("Error saving config on worker: " + result.getError());
                return result;
            }

            currentVersion = version;
            currentConfigBlob = blob;

            // Assigned here so that restartRequired is definitely set even if the observer call
            // throws.
            restartRequired = false;
        } catch (Exception e) {
            logger.error("Error saving config on worker: ", e);
            result.setError("Failed to save configuration: " + e.getMessage());
            return result;
        }

        try {
            restartRequired = theOneObserver.update(blob, version);
            result.setAppliedConfigGeneration(version);
        } catch (ConfigurationException e) {
            logger.error("Failed to update configuration observers, reason: " + String.valueOf(e), e);
            result.setError("Failed to update configuration observers on worker: " + e.getMessage());
        }

        result.setRestartRequired(restartRequired);
        return result;
    }

    /**
     * Parses the sections named in changeXml, puts a VersionConfig handler first in the list, and
     * has ConfigWriter generate XML from those handlers against the current blob.
     */
    private String generateUserConfigBlobForChange(String changeXml) throws Exception {
        ConfigReader.ConfigSections sections = ConfigReader.getSections(changeXml);
        List<IConfigSectionHandler> handlers = ConfigReader.getConfigSections(sections, new StringReader(changeXml));
        handlers.add(0, new VersionConfig());
        return ConfigWriter.generateConfigXml(handlers, new StringReader(currentConfigBlob), false);
    }
}
