/*
 * Keeps UIConfigManager in step with the daemon service by pulling the user configuration over
 * Thrift. The constructor builds two client stubs: a setConfig stub wrapped as UIConfigManager's
 * provider, and a getConfig stub kept for pulls. syncConfig blocks until one pull succeeds, and
 * scheduleConfigUpdate starts a background pull every second. Both go through updateConfig, which
 * sends the last known generation and hands any newer blob to UIConfigManager.update.
 */
package com.vmware.loginsight.web.config;

import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.config.PersistentNodeToken;
import com.vmware.loginsight.config.RemoteNodeConfigurationProvider;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigResult;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class UIConfigPuller {
    private static final Logger logger = CustomLogger.getLogger(UIConfigPuller.class);
    /**
     * Pull failures are logged through this suppressor, built with a one-minute interval, because
     * the scheduled pull can fail every second.
     */
    private static final LogWarningSuppressor getConfigErrorLogger = new LogWarningSuppressor(UIConfigPuller.logger, TimeUnit.MINUTES.toMillis(1));
    /**
     * One minute in milliseconds, 60000, used as the Thrift call timeout.
     */
    private static final int GET_CONFIG_TIMEOUT = (int)TimeUnit.MINUTES.toMillis(1);
    private static final int SET_CONFIG_TIMEOUT = (int)TimeUnit.MINUTES.toMillis(1);
    /**
     * Guards only pullScheduled. updateConfig uses this object's own monitor instead.
     */
    private final Object synchLock = new Object();
    private final ScheduledExecutorService scheduler;
    private final PersistentNodeToken token = new PersistentNodeToken();
    private boolean pullScheduled = false;
    private DaemonCommands.Iface getConfigStub;
    private String nodeToken;
    /**
     * It is -1 until the first successful pull. It is sent with each request and raised only after
     * UIConfigManager accepts a newer blob.
     */
    private int lastKnownConfigGen = -1;
    private static UIConfigPuller instance;

    public synchronized static UIConfigPuller getInstance() {
        if(instance == null) {
            instance = new UIConfigPuller();
        }
        return instance;
    }

    /**
     * A stub failure is logged, not thrown. Without the setConfig stub no provider is set, and
     * without the getConfig stub every pull fails in updateConfig's catch and returns false.
     */
    private UIConfigPuller() {
        this.scheduler = Executors.newScheduledThreadPool(1, new NamedThreadFactory("UI-Config-Puller"));
        logger.info("Generate thrift stub for set config");
        try {
            DaemonCommands.Iface setConfigStub = (DaemonCommands.Iface)ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "setConfig", SET_CONFIG_TIMEOUT);
            RemoteNodeConfigurationProvider provider = new RemoteNodeConfigurationProvider(setConfigStub);
            UIConfigManager.getInstance().setConfigProvider(provider);
        } catch (TException e) {
            logger.error("Unable to get stub for setConfig! Reason: " + e);
        }
        logger.info("Generate thrift stub for get config");
        try {
            this.getConfigStub = (DaemonCommands.Iface)ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "getConfig", GET_CONFIG_TIMEOUT);
        } catch (TException e) {
            logger.error("Unable to get stub for getConfig! Reason: " + e);
        }
    }

    /**
     * Calls after the first do nothing, so at most one periodic task exists.
     */
    public void scheduleConfigUpdate() {
        synchronized(this.synchLock) {
            if(!this.pullScheduled) {
                Runnable configUpdateRunner = new Runnable() {
                    public void run() {
                        try {
                            // Exceptions are caught inside the task because one that escapes a run
                            // stops the executor from running the task again.
                            UIConfigPuller.this.updateConfig();
                        } catch (Exception e) {
                            UIConfigPuller.logger.error("Unexpected exception when trying to update config", e);
                        }

                    }
                };
                // The first run comes after one second, then one second passes between the end of
                // one run and the start of the next.
                this.scheduler.scheduleWithFixedDelay(configUpdateRunner, 1L, 1L, TimeUnit.SECONDS);
                this.pullScheduled = true;
            }
        }
    }

    /**
     * Blocks, retrying once a second, until one pull succeeds. An interrupt ends the wait with an
     * InterruptedIOException, the interrupt flag kept set.
     * The node token is read only here, so pulls made before this call carry no token.
     */
    public void syncConfig() throws IOException {
        if(this.nodeToken == null) {
            this.nodeToken = this.token.readNodeToken();
        }

        logger.info("Going to sync config");

        while(!this.updateConfig()) {
            try {
                Thread.sleep(TimeUnit.SECONDS.toMillis(1L));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for config sync");
            }
        }

    }

    /**
     * Synchronized so that a scheduled pull and syncConfig never run at the same time, and
     * lastKnownConfigGen is read and written by one pull at a time.
     */
    private synchronized boolean updateConfig() {
        try {
            GetConfigRequest req = (new GetConfigRequest()).setLastKnownConfigGeneration(this.lastKnownConfigGen).setIncludeBlobInResponseIFFNewerVersion(true).setWorkerToken(this.nodeToken);
            GetConfigResult res = this.getConfigStub.getConfig(req);
            if(res.isSetError()) {
                getConfigErrorLogger.warn("Unable to pull config, reason: " + res.getError());
                return false;
            } else {
                int version = res.getConfigGeneration();
                // For example, with lastKnownConfigGen 3, a reply of generation 3 changes nothing
                // and still counts as success, while generation 4 is applied and then recorded.
                if(version > this.lastKnownConfigGen) {
                    String blob = res.getConfigBlob();
                    logger.info("Going to update UIConfigManager with newer user config #" + version);
                    UIConfigManager.getInstance().update(blob, version);
                    // Set only after update returns. If update throws, the catch below returns
                    // false and the same generation is requested again on the next pull.
                    this.lastKnownConfigGen = version;
                }

                return true;
            }
        } catch (Exception e) {
            getConfigErrorLogger.warn("Unable to pull config, reason: " + e);
            return false;
        }
    }
}
