/*
 * Runs the phone-home telemetry reporters on a single background thread at a configurable period.
 * It registers for the configuration sections its reporters read, keeps them in one shared
 * ConfigurationHolder and hands that holder to the reporters that need it. start must come after
 * configure. initialize reads PhoneHomeConfig from the holder to set the time unit, the reporters'
 * static interval fields and the upload environment, then builds the reporter list once, and start
 * schedules every reporter. stop shuts the thread pool down for good.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.executor.SafeScheduledExecutor;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.EventForwardingConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogFilterConfig;
import com.vmware.loginsight.config.LogMaskConfig;
import com.vmware.loginsight.config.LogPartitioningConfig;
import com.vmware.loginsight.config.NSXConfig;
import com.vmware.loginsight.config.PhoneHomeConfig;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.ph.upload.service.UploadServiceBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class PeriodicPhoneHome implements Configurable {
    protected final ConfigurationHolder configurationHolder = new ConfigurationHolder();

    public PeriodicPhoneHome() {
        // Each section added here is delivered through configure and reconfigure and becomes
        // readable from the holder, including by the reporters that receive it.
        configurationHolder.addSectionInterestedByItself(PhoneHomeConfig.class);
        configurationHolder.addSectionInterestedByItself(AlertsConfig.class);
        configurationHolder.addSectionInterestedByItself(VsphereConfig.class);
        configurationHolder.addSectionInterestedByItself(NSXConfig.class);
        configurationHolder.addSectionInterestedByItself(VropsConfig.class);
        configurationHolder.addSectionInterestedByItself(EventForwardingConfig.class);
        configurationHolder.addSectionInterestedByItself(LogMaskConfig.class);
        configurationHolder.addSectionInterestedByItself(LogFilterConfig.class);
        configurationHolder.addSectionInterestedByItself(LogPartitioningConfig.class);
    }


    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // dryRun is passed through to the holder; the feedback flag below changes only on a real
        // run.
        configurationHolder.reconfigure(configs, dryRun);

        if (dryRun == false) {

            // Read from the incoming configs rather than the holder, so a reconfigure that omits
            // PhoneHomeConfig leaves the flag untouched and logs nothing.
            PhoneHomeConfig config = ConfigurationHolder.getConfiguration(configs, PhoneHomeConfig.class);
            if (config != null) {
                boolean configEnabled = config.getFeedback();
                if (this.feedbackEnabled != configEnabled) {
                    this.feedbackEnabled = configEnabled;

                }
                logger.info(this.getClass().getSimpleName() +" has been reconfigured successfully");
            }
        }
        // Always returns false, whatever happened above.
        return false;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    /**
     * One worker thread, so reporters run one at a time and a slow reporter delays the next one
     * that is due.
     */
    private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory(this.getClass().getSimpleName()));
    /**
     * All scheduling goes through this wrapper; stop shuts down the scheduler underneath it.
     */
    protected final SafeScheduledExecutor scheduledExecutor = new SafeScheduledExecutor(scheduler, null);

    private boolean feedbackEnabled = false;
    /**
     * DAYS until initialize replaces it with PhoneHomeConfig's unit; it applies to every
     * reporter's initial delay and interval.
     */
    protected TimeUnit timeUnit = TimeUnit.DAYS;

    /**
     * Guards only reporter creation, so each start call schedules the existing list again.
     */
    private boolean isInitialized = false;

    private boolean isRunning = false;

    protected final List<BasePHReporter> reporters = new ArrayList<>();

    protected void initialize() throws Exception {
        DistributedConfig config = ConfigReader.getConfigSection(DistributedConfig.class);
        //get timeUnit and timePeriod from PhoneHomeConfig
        //set timeUnit and timePeriod for BasePHReporter class's interval calculated methods
        PhoneHomeConfig phConfig = configurationHolder.getConfiguration(PhoneHomeConfig.class);
        timeUnit = phConfig.getTimeUnit();
        int period = phConfig.getTimePeriod();
        // These fields are static, so the period is shared by every BasePHReporter instance and is
        // re-applied on each call, before the isInitialized check.
        BasePHReporter.DAILY_INTERVAL_IN_HOUR = period;
        BasePHReporter.DEFAULT_DUMP_INTERVAL_IN_HOUR = period;

        // Case-insensitive: "production" or "Production" selects PRODUCTION, any other value
        // selects TESTING, and a null environment throws.
        boolean isProduction = phConfig.getEnvironment().equalsIgnoreCase("PRODUCTION");
        BasePHReporter.initPhClient(isProduction ? UploadServiceBuilder.Environment.PRODUCTION
                : UploadServiceBuilder.Environment.TESTING);


        // Everything above runs on every call; only the reporter list below is built once.
        if (isInitialized) {
            return;
        }
        // The reporters in this block are created only when this host's daemon is the master; the
        // ones after it are created on every node.
        boolean isMaster = config.getDaemonForCurrentHost().getIsMaster();
        if(isMaster) {
            reporters.add(new LicenseReporter());
            reporters.add(new AssetReporter());
            reporters.add(new UsersStatsReporter());
            reporters.add(new SystemAlertsReporter(configurationHolder));
            reporters.add(new HostsAgentsReporter());
            reporters.add(new ContentPackStatsReporter());
            reporters.add(new DashboardsAlertsReporter());
            reporters.add(new WebhookConfigurationReporter());
            reporters.add(new ScheduledReportConfigurationReporter());
            reporters.add(new ProxyConfigurationReporter());
            reporters.add(new UsageReportsReporter());
            reporters.add(new IntegrationReporter(configurationHolder));
            reporters.add(new LogManagementStatsReporter(configurationHolder));
            reporters.add(new LogForwardingStatsReporter(configurationHolder));
            reporters.add(new IndexPartitionRetentionStatsReporter(configurationHolder));
        }
        reporters.add(new QueryStatsReporter());
        reporters.add(new QueryCacheStatsReporter());
        reporters.add(new OriginQueryStatsReporter());
        reporters.add(new LogIngestionStatsReporter());
        reporters.add((new ClusterConfigurationReporter(configurationHolder)));
        reporters.add(new SpockStatsReporter());
        reporters.add(new RepositoryStatsReporter());
        isInitialized = true;
    }

    public void start() throws Exception {
        logger.info("Starting periodic phone home service");
        initialize();
        // Each reporter is scheduled with its own initial delay and interval, both read in
        // timeUnit.
        for (BasePHReporter reporter : reporters) {
            scheduleToRunReport(reporter);
        }
        isRunning = true;
    }

    public void stop() {
        // shutdownNow interrupts a running report and drops pending ones; a
        // ScheduledThreadPoolExecutor cannot be restarted, so this instance cannot run reports
        // again after stop.
        scheduler.shutdownNow();
        isRunning = false;
        logger.info("Stopped periodic phone home service");
    }

    public boolean isRunning() { return isRunning; }

    protected void scheduleToRunReport(BasePHReporter phReporter) {
        scheduledExecutor.schedulePeriodicTask(phReporter, phReporter.getInitialDelay(), phReporter.getInterval(), timeUnit);
    }
    private static Logger logger = CustomLogger.getLogger(PeriodicPhoneHome.class);
}
