/*
 * Runs scheduled reports only on the cluster leader. A background thread polls the database for
 * enabled reports and hands each report due within the next sync interval to a
 * ScheduledReportGenerator on a thread pool. The service lifecycle calls start and stop.
 * configureItself and reconfigureItself replace the shared scheduledReportsConfig, which the
 * thread reads on each pass. The thread creates the pool while the node is leader and reports are
 * not suspended, and tears it down otherwise. A shared atomic flag, together with an interrupt,
 * ends the loop at shutdown.
 */
package com.vmware.loginsight.scheduled;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReport;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportModel;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.ScheduledReportsConfig;
import com.vmware.loginsight.database.dao.ScheduledReportDAO;
import com.vmware.loginsight.jmx.JMXConfigManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceInstanceType;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;

import java.net.InetSocketAddress;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

public class ScheduledReportsService 
    extends LeaderBasedEmbeddedService 
    implements ScheduledReportsServiceMBean {

    private static final Logger logger = CustomLogger.getLogger(ScheduledReportsService.class);
    /**
     * Pause in milliseconds added after every loop pass, whether it succeeded or failed.
     */
    private static final long ERROR_BREAK = 5000l;
    
    // the singleton scheduled reports service instance
    private static ScheduledReportsService instance;
    
    private volatile ScheduledReportsServiceThread reportsServiceThread;
    private final InetSocketAddress mainAddress;
    /**
     * Set by shutdown and read by the thread's loop and by shouldSendReport; start clears it so
     * the service can be started again after stop.
     */
    private final AtomicBoolean timeToShutdown = new AtomicBoolean(false);
    private ScheduledReportsConfig scheduledReportsConfig;
    /**
     * Shared by run and processReport for failure messages, so repeated failures go through one
     * suppressor.
     */
    private final LogWarningSuppressor getEnabledReportsWarningLogger = new LogWarningSuppressor(logger, (long)300e3);

    /**
     * creates the scheduled reports service and registers it as a managed bean
     */
    public ScheduledReportsService () {
        super(ScheduledReportsService.class.getName());
        logger.info("Launching Scheduled Reports Service.");
        // Registered under a fixed object name, so constructing a second instance in the same JVM
        // would register the same name again.
        JMXConfigManager.registerManagedBean(this, "com.vmware.loginsight.scheduled:type=ScheduledReportsService");
        // The service asks for ScheduledReportsConfig updates, which reach configureItself and
        // reconfigureItself.
        this.configurationHolder.addSectionInterestedByItself(ScheduledReportsConfig.class);
        // no explicit port is required for this service
        mainAddress = new InetSocketAddress(0);
    }

    protected void start(ServiceRegistryClient registry) throws Exception {
        logger.info("Preparing to start Scheduled Reports Service.");
        timeToShutdown.set(false);
        // start the scheduled reports service thread
        reportsServiceThread = new ScheduledReportsServiceThread("ScheduledReportsServiceThread");
        reportsServiceThread.start();
        // register the scheduled reports service instance to service registry
        if(registry != null) {
            // Registration is skipped when no registry is given; the service still runs its
            // thread.
            registry.registerInstance(RegistryUtils.serviceRegisterRequest(
                    registry,
                    mainAddress,
                    ServiceName.SCHEDULED_REPORTS_SERVICE.getInternalName(),
                    ServiceInstanceType.REST
            ));
        }
    }

    protected void stop(ServiceRegistryClient registry) throws Exception {
        logger.info("Preparing to shutdown Scheduled Reports Service.");
        if (reportsServiceThread != null) {
            // Deregistration below uses a request built exactly as in start, so the same instance
            // entry is removed.
            shutdown();
            reportsServiceThread = null;
        }
        if (registry != null) {
            registry.deregisterInstance(RegistryUtils.serviceRegisterRequest(
                    registry,
                    mainAddress,
                    ServiceName.SCHEDULED_REPORTS_SERVICE.getInternalName(),
                    ServiceInstanceType.REST
            ));
        }
    }

    /**
     * method responsible for shutting down the scheduled report service
     */
    private void shutdown () {
        logger.info("Preparing to shutdown Scheduled Reports Service");
        try {
            timeToShutdown.set(true);
            // The interrupt wakes the thread from its sleeps, so it sees timeToShutdown without
            // waiting out the sync interval.
            reportsServiceThread.interrupt();
            // Waits at most 3 seconds. If the thread is still running, it will exit on its next
            // check of the flag.
            reportsServiceThread.join(3000);
            reportsServiceThread = null;
        } catch (InterruptedException e) {
            // If the join itself is interrupted, the field is not cleared here, but stop clears it
            // after this returns.
            logger.warn("Failed to join with Scheduled Reports Service", e);
        }
        logger.info("Scheduled Reports Service shutting down");
    }

    /**
     * Thread safe singleton getServiceInstance method, will
     * create the instance if it doesn't has a instance
     * @return instance of type ScheduledReportsService
     */
    public static synchronized ScheduledReportsService getServiceInstance () {
        if (instance == null) {
            logger.info("Initializing scheduled reports service...");
            // Synchronized on the class, so concurrent first callers share one instance.
            instance = new ScheduledReportsService();
        }
        return instance;
    }
        

    private ScheduledReportsConfig getScheduledReportsConfig() {
        return scheduledReportsConfig;
    }

    protected void configureItself() throws ConfigurationException {
         // The thread dereferences this field on every pass, so the configuration must be loaded
         // before the thread starts running.
         scheduledReportsConfig = (ScheduledReportsConfig) configurationHolder.getConfiguration(ScheduledReportsConfig.class);
    }

    /**
     * method responsible for getting the updated config section
     * @param <T> a parameter of type IConfigSectionHandler
     * @param configurations, collection objects of type IConfigSectionHandler
     * @param section , section class of instance type IConfigSectionHandler
     * @param defaultValue , of type T, default value 
     * @return the updated section, or defaultValue if the section is not present
     */
    private <T extends IConfigSectionHandler> T updateConfig(Collection<IConfigSectionHandler> configurations, Class<? extends IConfigSectionHandler> section, T defaultValue){
        // The cast is unchecked; callers must pass a default whose type matches the section class.
        T value = (T) ConfigurationHolder.getConfiguration(configurations, section);
        if(value != null){
            logger.info("Updating config for " + section.getSimpleName());
        }else{
            // If the section is absent from the new set, the current value is kept.
            value = defaultValue;
        }
        return value;
    }
    /**
     * method responsible for reconfiguring the scheduled reports service, updates with the current one
     * @param current, configurations with IConfigSectionHandler type
     * @param dryRun, boolean type value
     * @return always false
     */
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun) 
        throws ConfigurationException {

        // A dry run changes nothing; both paths report false.
        if (dryRun) return false;

        // special case the configurations which needs to be updated
        scheduledReportsConfig = updateConfig(current, ScheduledReportsConfig.class, scheduledReportsConfig);
        return false;
    }

    protected void leadershipStatusUpdated(boolean isLeader) {
        // Only logs. The thread polls isLeader itself and reacts on its next pass, within about 10
        // seconds while it is idle.
        logger.info("Leadership status changed to '" + isLeader + "'");
    }

    /**
     * method returns an instance of database access object type ScheduledReportDAO
     * @return instance of ScheduledReportDAO
     */
    protected ScheduledReportDAO getScheduledReportsDao(){
        // A new DAO is returned on each call; run asks for one on every pass.
        return new ScheduledReportDAO();
    }
    
    /**
     * class ScheduledReportsServiceThread is an core implementation of the scheduled report service
     */
    class ScheduledReportsServiceThread extends Thread {
        //thread pooling executor service
        private ScheduledExecutorService scheduler;

        //The database access object for the reports
        ScheduledReportDAO scheduledReportsDAO;
        //report generator, which will generated report once the next run time is reached
        protected Map<UUID, ScheduledReportGenerator> scheduledReportGenerators = Collections.synchronizedMap(new HashMap<>());
        //time of the last retrieval of all enabled reports
        private long lastGetAll;

        /**
         * This constructor initialized the scheduledReportService thread instance
         * @param name , string name of thread instance
         */
        public ScheduledReportsServiceThread (String name) {
            super(name);
            this.scheduledReportsDAO = new ScheduledReportDAO();
            this.lastGetAll = Long.MIN_VALUE;
        }

        /**
         * core scheduled reports service implementation happens here
         */
        @Override
        public void run () {
            logger.info("Scheduled Reports Service Started.");

            while (!timeToShutdown.get() && ScheduledReportsService.this.reportsServiceThread == this) {
                // While not leader or suspended, any pool is torn down and the thread idles in 10
                // second steps. An interrupt only ends the sleep early, and the loop re-checks the
                // flag.
                if (!isLeader() || scheduledReportsConfig.getSuspendReports()) {
                    shutdownScheduledReports();
                    try {
                        TimeUnit.SECONDS.sleep(10);
                    } catch (InterruptedException e) {
                        //Empty
                    }
                    continue;
                }

                //creating a scheduler
                if (null == this.scheduler) {
                    logger.debug("Scheduler is not null. Creating Thread pool.");
                    // The pool size is read only when the pool is created, so a later change to
                    // the parallel count applies only after the next teardown.
                    this.scheduler = Executors.newScheduledThreadPool(scheduledReportsConfig.getParallelReportsCount(),
                            new NamedThreadFactory("ScheduledReportsServiceScheduler"));
                }

                try {
                    // The current time in UTC, truncated to whole seconds, gives every report in
                    // this pass the same reference time.
                    long currentDateTimeMS = ZonedDateTime.now(ZoneOffset.UTC).withNano(0).toInstant().toEpochMilli();
                    ScheduledReportDAO scheduledReportsDAO = getScheduledReportsDao();
                    long passStartMS = System.currentTimeMillis();
                    //isUpdatedSince checks whether any scheduled report was updated since the last retrieval
                    boolean isUpdated = scheduledReportsDAO.isUpdatedSince(this.lastGetAll);
                    // The config is taken once per pass, so all reports in a pass use the same
                    // interval, even if reconfigureItself replaces the config meanwhile.
                    ScheduledReportsConfig scheduledReportsConfig = getScheduledReportsConfig();

                    logger.debug("Performing scheduled reports iteration.");

                    //getting all the reports which are enabled
                    Iterable<ScheduledReport> enabledScheduledReports = scheduledReportsDAO.getAllEnabledScheduledReports(true);


                    //Scheduling job for each scheduled report
                    for (ScheduledReport enabledScheduledReport : enabledScheduledReports) {
                        // Each report handles its own errors in processReport, so one failing
                        // report does not stop the rest of the pass.
                        processReport(enabledScheduledReport, scheduledReportsDAO, currentDateTimeMS, isUpdated, scheduledReportsConfig);
                    }

                    //setting the time of the last retrieval in milliseconds
                    this.lastGetAll = passStartMS;
                    logger.debug("Performed scheduled reports iteration.");

                    //getting the sync interval, from the config handler
                    TimeUnit.SECONDS.sleep(scheduledReportsConfig.getScheduledQueryDbSyncIntervalSeconds());

                } catch (InterruptedException ie) {
                    //Do nothing
                } catch (Exception ex) {
                    getEnabledReportsWarningLogger.warn("Error handling reports", ex);
                } finally {
                    try {
                        logger.trace("Sleeping because of error");
                        //ERROR_BREAK pause after every iteration
                        Thread.sleep(ScheduledReportsService.ERROR_BREAK);
                    } catch (InterruptedException e) {
                        //Do nothing
                    }
                }
            }
            //shutdown the scheduled reports instance
            logger.info("Scheduled Reports Service shutdown.");
            // Runs after the loop ends, so pending report runs are discarded at shutdown.
            shutdownScheduledReports();
        }

        private void shutdownScheduledReports() {
            if (null != this.scheduler) {
                logger.info("Shutting down the reports sending because leadership status has changed from true to false, reports were disabled or the service is shutting down.");
                // shutdownNow interrupts running generators and drops those still waiting for
                // their delay.
                this.scheduler.shutdownNow();
                this.scheduler = null;

                for( Map.Entry<UUID, ScheduledReportGenerator> entry : scheduledReportGenerators.entrySet()) {
                    logger.warn("Report sending for '" + entry.getKey() + "' was canceled");
                }
            }
            // Runs even without a scheduler. The map and lastGetAll return to their initial state,
            // so a new leadership term starts as on a first start.
            this.scheduledReportGenerators.clear();
            this.lastGetAll = Long.MIN_VALUE;
        }

        private boolean shouldSendReport(ScheduledReport scheduledReport) {
            // Checks are made in this order, and the first failing check decides which reason is
            // logged.
            if (!scheduledReport.isEnabled()) {
                logger.info("Not sending scheduled report '" + scheduledReport.getName() + "' because scheduled report are no longer enabled.");
                return false;
            }
            
            if (!ScheduledReportsService.this.isLeader()) {
                logger.info("Not sending report '" + scheduledReport.getName() + "' because leadership status changed to false.");
                return false;
            }

            if (scheduledReportsConfig.getSuspendReports()) {
                logger.info("Not sending report '" + scheduledReport.getName() + "' because scheduled reports were disabled.");
                return false;
            }

            if (ScheduledReportsService.this.timeToShutdown.get()) {
                logger.info("Not sending report '" + scheduledReport.getName() + "' because scheduled reports service is shutting down.");
                return false;
            }

            return true;
        }

        /**
         * method responsible for removing the scheduled report with Id = id
         * @param id , which is a UUID object
         */
        public void removeGenerator(UUID id){
            this.scheduledReportGenerators.remove(id);
        }

        /**
         * Schedules the report generation when the next run time falls within the sync interval
         * @param scheduledReport
         * @param scheduledReportsDAO
         * @param currentDateTimeMS
         * @param isUpdated
         * @param scheduledReportsConfig
         */
        private synchronized void processReport(ScheduledReport scheduledReport, ScheduledReportDAO scheduledReportsDAO,
                                                long currentDateTimeMS, boolean isUpdated,
                                                ScheduledReportsConfig scheduledReportsConfig) {
            try {
                if (!shouldSendReport(scheduledReport)) {
                    return;
                }

                // A report whose id is already in the map is not scheduled again in this pass.
                if (this.scheduledReportGenerators.containsKey(scheduledReport.getId())) {
                    logger.info("Scheduled report '" + scheduledReport.getName()
                                + "' , ID '" + scheduledReport.getId()
                                + "' is already scheduled, skipping.");
                    return;
                }

                ScheduledReportModel.Stats stats = scheduledReport.getStats();
                // Next run times are recomputed only when the DAO reports changes since the last
                // retrieval; otherwise the stats loaded from the database are used as is.
                if (isUpdated) {
                    //Calculate the next run time and update the statistics
                    long nextRunAt = scheduledReport.calcNextRunDateTime();
                    //Update stats only if necessary
                    if (stats.getNextRunAt() == 0 || stats.getNextRunAt() != nextRunAt) {
                        try {
                            stats.setNextRunAt(nextRunAt);
                            scheduledReportsDAO.updateReportStats(scheduledReport.getId(), stats);
                            scheduledReport.setStats(stats);
                        } catch (CassandraException ex) {
                            // The failure is logged, and the pass goes on to the due check with
                            // the stats object already carrying the new time.
                            logger.warn("Failed to save stats info to database for " + scheduledReport.getName()
                                            + " with id  " + scheduledReport.getId()
                                            + " because of the following issue " + ex);
                        }
                    }
                    logger.debug("Current time is : '" + currentDateTimeMS + "' , Next run time of report : '" + scheduledReport.getName()
                                    + "' with id '" + scheduledReport.getId() + "' is : '"
                                    + stats.getNextRunAt() + "'");
                }

                // A report is due if it runs before the end of this sync window. With now at
                // 1,000,000 ms and a 60 s interval, a next run at 1,030,000 is scheduled; a next
                // run of 0 is always due.
                if ((currentDateTimeMS + (scheduledReportsConfig.getScheduledQueryDbSyncIntervalSeconds() * 1000L)) >= stats.getNextRunAt()) {
                    //initializing the ScheduledReportGenerator ,
                    ScheduledReportGenerator scheduledReportGenerator =
                            new ScheduledReportGenerator(this, scheduledReport, scheduledReportsDAO, scheduledReportsConfig);
                    this.scheduledReportGenerators.put(scheduledReport.getId(), scheduledReportGenerator);
                    // For the example above the delay is 30,000 ms. A next run time in the past
                    // gives a negative value, clamped to 0 so the report runs at once.
                    long sleepUntilRunMilliseconds = stats.getNextRunAt() - currentDateTimeMS;
                    if (sleepUntilRunMilliseconds < 0) {
                        sleepUntilRunMilliseconds = 0;
                    }
                    logger.info("Report : '" + scheduledReport.getName() + "', ID : '" + scheduledReport.getId()
                                    + "' scheduled to send from : '" + sleepUntilRunMilliseconds + "' milliseconds."
                    );
                    // The scheduler is non-null here, because run creates it before any call to
                    // processReport.
                    this.scheduler.schedule(scheduledReportGenerator,
                                            sleepUntilRunMilliseconds, TimeUnit.MILLISECONDS);
                }
            } catch (Exception ex) {
                // Errors are contained per report, including failures in the scheduling call
                // itself.
                String log = String.format("Error occurred while processing report with name : '%s' and ID : '%s'",
                                scheduledReport.getName(), scheduledReport.getId());
                getEnabledReportsWarningLogger.error(log, ex);
                removeGenerator(scheduledReport.getId());
            }
        }
    }
}
