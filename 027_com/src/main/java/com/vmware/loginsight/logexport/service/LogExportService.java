/*
 * Runs the log export service as a lazily created singleton embedded service. The constructor
 * registers interest in five configuration sections. Start reads the Log4J and distributed
 * settings, then builds a master from the configuration holder, a dispatcher over that master, and
 * a Thrift handler over the dispatcher. It serves the handler over Thrift, publishes the endpoint
 * in the service registry and schedules a recurring task. Stop cancels the timer, then deregisters
 * and shuts down the server, and a mutex-guarded flag records whether an export is in progress.
 */
package com.vmware.loginsight.logexport.service;

import com.vmware.loginsight.commons.logging.Log4JUsageLogger;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.Log4JConfig;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.logexport.LogExport;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;

import java.util.Collection;
import java.util.Timer;

/**
 * Log Export service, responsible for receiving log export requests from clients
 * and scheduling export tasks.
 * <p>
 * Log Export service is singleton.
 */
public class LogExportService extends EmbeddedService {
    /**
     * Created with the object, so its thread exists from construction; once stop cancels it, this
     * timer accepts no new tasks, so start cannot be run again on the same instance.
     */
    private final Timer timer = new Timer();
    private static LogExportService instance;
    private LogExportMaster logExportMaster;
    /**
     * Set by configureItself; start hands the value held at that moment to the dispatcher and the
     * scheduled task.
     */
    private DistributedConfig distributedConfig;
    private LogExportDispatcher dispatcher;
    private LogExportThriftHandler exportServer;
    private ThriftServer thriftServer;

    /**
     * Guards exportInProgress so that reads and writes made from different threads see a
     * consistent value.
     */
    private final Object exportInProgressMutex = new Object();
    private boolean exportInProgress = false;

    /**
     * Protected constructor, singleton.
     */
    protected LogExportService() {
        super(LogExportService.class.getName());
        this.configurationHolder.addSectionInterestedByItself(Log4JConfig.class);
        this.configurationHolder.addSectionInterestedByItself(LogUiConfig.class);
        this.configurationHolder.addSectionInterestedByItself(LoadBalancerConfig.class);
        this.configurationHolder.addSectionInterestedByItself(SmtpConfig.class);
        this.configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
    }

    @Override
    protected void start(final ServiceRegistryClient registry) throws Exception {
        // Must run before the objects below are built, because it fills distributedConfig, which
        // the dispatcher and scheduler receive.
        configureItself();
        // Initialize internal services.
        this.logExportMaster = new LogExportMaster(this.configurationHolder);
        this.dispatcher = new LogExportDispatcher(distributedConfig, this.logExportMaster);
        this.exportServer = new LogExportThriftHandler(this.dispatcher);

        // Initialize RPC server.
        this.thriftServer = new ThriftServer(ServiceName.LOG_EXPORT_SERVICE.getInternalName(), new LogExport.Processor(this.exportServer));
        // Started before registration, so clients that look the service up find a server already
        // running.
        this.thriftServer.start();

        // Register RPC services to the service registry.
        registry.registerInstance(
                RegistryUtils.rpcServiceRegisterRequest(registry, this.thriftServer.getInetSocketAddress(), ServiceName.LOG_EXPORT_SERVICE.getInternalName()));

        // Schedule tasks
        this.timer.scheduleAtFixedRate(new LogExportScheduler(this.exportServer, this.distributedConfig),
                5000L,
                180000L);
    }

    @Override
    public void stop(final ServiceRegistryClient registry) {
        // Cancel stops future runs without interrupting one already executing; purge then drops
        // cancelled tasks from the timer's queue.
        this.timer.cancel();
        this.timer.purge();
        // The server is null if start never reached its creation, and then there is nothing to
        // deregister or shut down.
        if (thriftServer != null) {
            registry.deregisterInstance(
                    RegistryUtils.rpcServiceRegisterRequest(registry, this.thriftServer.getInetSocketAddress(), ServiceName.LOG_EXPORT_SERVICE.getInternalName()));
            thriftServer.shutdown();
        }
    }

    /**
     * Configure service
     *
     * @throws ConfigurationException
     *             when configuration incomplete or contains wrong values
     */
    @Override
    protected void configureItself() throws ConfigurationException {
        Log4JConfig log4jConfig = this.configurationHolder.getConfiguration(Log4JConfig.class);
        Log4JUsageLogger.configure(log4jConfig);
        this.distributedConfig = this.configurationHolder.getConfiguration(DistributedConfig.class);

    }

    /**
     * Re-configure service
     *
     * @throws ConfigurationException
     *             when configuration incomplete or contains wrong values
     */
    @Override
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> changedSections, boolean testOnly) throws ConfigurationException {
        // A test-only pass applies nothing; otherwise Log4J and distributedConfig are reloaded
        // from the holder, and false is returned in both cases.
        if(testOnly) {
            return false;
        }
        configureItself();
        return false;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized EmbeddedService getServiceInstance() {
        if(instance == null) {
            instance = new LogExportService();
        }
        return instance;
    }

    public boolean isExportInProgress() {
        synchronized (exportInProgressMutex) {
            return exportInProgress;
        }
    }

    public void setExportInProgress(boolean exportInProgress) {
        synchronized (exportInProgressMutex) {
            this.exportInProgress = exportInProgress;
        }
    }
}
