/*
 * Runs, on the cluster leader only, a background thread that periodically computes log count
 * metrics and pushes them to the configured Operations server. Configuration arrives through
 * configureItself or reconfigureItself, both of which store vropsConfig and call onConfig, which
 * stops any running worker, rebuilds the three calculators when a location is set and restarts the
 * worker if this node leads. leadershipStatusUpdated stops or starts the same worker as leadership
 * changes. The synchronized onStart and onStop share metricCalculationThread, the single handle
 * that keeps at most one worker alive; onStop clears it only after the worker has exited.
 */
package com.vmware.loginsight.scheduled.metrics;

import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceInstanceType;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.ops.api.model.stat.ResourceStatContent;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public class ScheduledMetricCalculationService extends LeaderBasedEmbeddedService {
    /**
     * Null means no worker; onStart creates one only while this is null and onStop resets it.
     */
    private Thread metricCalculationThread = null;

    private static final Logger logger = CustomLogger.getLogger(ScheduledMetricCalculationService.class);

    private VropsConfig vropsConfig = null;

    /**
     * Created lazily by getServiceInstance.
     */
    private static ScheduledMetricCalculationService instance;

    /**
     * Rebuilt by configureMetricCalculators and iterated by the worker in processMetrics.
     */
    private List<MetricCalculator> metricCalculators = new ArrayList<>();

    //Wildcard address used for the registry requests
    private InetSocketAddress mainAddress;

    protected static final String OPS_PRODUCT_NAME = "VMware Aria Operations";

    /**
     * Synchronized on the class, so concurrent first callers receive the same instance.
     */
    public static synchronized ScheduledMetricCalculationService getServiceInstance() {
        if (instance == null) {
            logger.info("Initializing query service...");
            instance = new ScheduledMetricCalculationService();
        }
        return instance;
    }

    public ScheduledMetricCalculationService() {
        super(ScheduledMetricCalculationService.class.getName());
        configurationHolder.addSectionInterestedByItself(VropsConfig.class);
        mainAddress = new InetSocketAddress(0);
    }

    /**
     * Requires vropsConfig to be set; configureItself and reconfigureItself assign it before
     * calling here.
     */
    public synchronized void onConfig() {
        //Stop, update, start
        logger.info("Stopping Scheduled Push Metric thread");
        // Stopping first joins the worker, so it is not iterating the calculators while they are
        // cleared, and a restart picks up the new interval and enable flag.
        onStop();
        logger.info("Stopped Scheduled Push Metric thread");

        String vropsLocation = vropsConfig.getLocation();

        if (!StringUtils.isEmpty(vropsLocation)) {
            //Configure the metric calculator
            configureMetricCalculators();

            //We need to be a leader for this as we are a leader based service
            if (isLeader()) {
                // On a non-leader node the worker stays stopped until leadershipStatusUpdated
                // starts it.
                logger.info("Starting Scheduled Push Metric thread");
                onStart();
                logger.info("Started Scheduled Push Metric thread");
            }
        } else {
            logger.info("VMware Aria Operations integration is not configured");
        }
    }

    /**
     * Builds a new requester from the current config on each call; returns null when no location
     * is set or when construction throws anything.
     */
    private VropsSuiteApiRequest getVropsRequester() {
        String vropsLocation = vropsConfig.getLocation();
        if (StringUtils.isEmpty(vropsLocation)) {
            logger.info("The VMware Aria Operations requester is not initialized. There is no integration");
            return null;
        }
        try {
            logger.debug("Making requester object");
            String baseURL = NetUtils.httpsURL(vropsLocation);
            return	new VropsSuiteApiRequest(
                    baseURL,
                    vropsConfig.getUsername(),
                    vropsConfig.unencryptedPassword(),
                    vropsConfig.isVerifySslCertificate());
        } catch (Throwable e) {
            logger.error("Exception while creating VMware Aria Operations requester " , e);
            return null;
        }
    }

    /**
     * Clearing first keeps repeated onConfig calls from adding duplicate calculators.
     */
    private void configureMetricCalculators() {
        // Add the metric calculators. We track errors, warnings and total count.
        metricCalculators.clear();
        addMetricCalculator("loginsight_generated|error_count", "error");
        addMetricCalculator("loginsight_generated|warning_count", "warn*");
        addMetricCalculator("loginsight_generated|total_log_count", StringUtils.EMPTY);
    }

    private void addMetricCalculator(String metricName, String searchText) {
        LogBasedMetricCalculator metricCalculator = new LogBasedMetricCalculator(metricName, searchText);
        // The configured interval is in seconds, e.g. 300 becomes 300,000 ms; the worker uses the
        // same setting as its sleep period.
        metricCalculator.setQueryIntervalInMillis(vropsConfig.getMetricCalculationInterval() * 1000L);
        metricCalculators.add(metricCalculator);
    }

    /**
     * A dry run returns false without applying anything; otherwise a present VropsConfig section
     * replaces the stored config and reruns onConfig.
     */
    @Override
    public boolean reconfigureItself(Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {
        logger.info("Applying configuration change");

        if (dryRun) {
            return false;
        }

        if (ConfigurationHolder.getConfiguration(configs, VropsConfig.class) != null) {
            logger.debug("Checking for reconfiguration of VropsConfig");
            vropsConfig = ConfigurationHolder.getConfiguration(configs, VropsConfig.class);
            onConfig();
            return true;
        }

        return false;
    }

    /**
     * Does nothing while a worker handle exists, so repeated starts from config and leadership
     * changes do not create a second thread.
     */
    public synchronized void onStart() {
        logger.info("Trying to create Push Metrics Service thread");

        if (metricCalculationThread != null)
            return;

        logger.info("Creating Scheduled Push Metric Service thread");
        // Leadership and the enable flag are checked once at thread start; if either check fails
        // the thread ends but the handle stays set, so later onStart calls do nothing until onStop
        // clears it.
        metricCalculationThread = new Thread() {
            @Override
            public void run() {
                if (!isLeader()) {
                    logger.info("Not running Push Metrics service on non leader node");
                    return;
                }
                if (!vropsConfig.getEnableMetricCalculation()) {
                    logger.info("Push metrics feature is NOT enabled.");
                    return;
                }

                // Read once per worker, so a new interval applies only after onConfig restarts the
                // thread.
                long pushIntervalMillis = vropsConfig.getMetricCalculationInterval() * 1000L;
                while (true) {
                    logger.info("Push metrics feature is enabled. Processing metrics ...");
                    try {
                        //We need a consistent time for query and calculation, so we use system time
                        processMetrics(System.currentTimeMillis());
                    } catch (Exception e) {
                        // An exception from processMetrics still waits the interval before the
                        // next cycle.
                        logger.error("Failed to process metrics: ", e);
                    }
                    try {
                        // Sleeps after processing, so cycles are spaced by the processing time
                        // plus the interval.
                        Thread.sleep(pushIntervalMillis);
                    } catch (InterruptedException e) {
                        // An interrupt from onStop during the sleep ends the worker.
                        return;
                    }
                }
            }
        };

        metricCalculationThread.start();
    }

    /**
     * Interrupts and then joins, blocking the caller until the worker exits; being synchronized, a
     * concurrent onStart waits until the handle is cleared.
     */
    public synchronized void onStop() {
        if (metricCalculationThread != null) {
            logger.info("Signal Scheduled Push Metric thread to stop");
            logger.debug("Interrupting Scheduled Push Metric thread");
            metricCalculationThread.interrupt();
            try {
                logger.debug("Waiting for Scheduled Push Metric thread to exit");
                metricCalculationThread.join();
                logger.debug("Scheduled Push Metric thread exit completed");
            } catch (InterruptedException e) {
                // If the caller is interrupted while joining, the handle is still cleared below.
                logger.debug(e);
            }
            metricCalculationThread = null;
            logger.debug("Released Scheduled Metric Sender thread");
        }
    }

    /**
     * Process all the metrics
     */
    private void processMetrics(long nextRunMillis) {
        // All calculators receive the same end time, so their windows and sample timestamps match
        // within a cycle.
        for (MetricCalculator metricCalculator : metricCalculators) {
            // Set the query time
            metricCalculator.setNextRun(nextRunMillis);
            List<ResourceStatContent> resourceStatContent = metricCalculator.calculateMetricsForVropsResources();
            // Send to vROps
            if (resourceStatContent != null && !resourceStatContent.isEmpty()) {
                // A requester is created only for a non-empty batch; when none can be created the
                // batch is dropped.
                VropsSuiteApiRequest requester = getVropsRequester();
                if (requester != null) {
                    requester.pushMetrics(resourceStatContent);
                }
            }
        }
    }

    /**
     * Stops the worker when this node is not leader and starts it otherwise; onStart is a no-op if
     * a worker already exists.
     */
    @Override
    protected void leadershipStatusUpdated(boolean isLeader) {
        logger.info("Leadership status changed to " + isLeader);
        if (!isLeader()) {
            logger.info("Stopping Scheduled Push Metric thread");
            onStop();
            logger.info("Stopped Scheduled Push Metric thread");
        } else {
            logger.info("Starting the service after leadership status change.");
            onStart();
        }
    }

    /**
     * Loads the initial VropsConfig from the holder and applies it through onConfig.
     */
    protected void configureItself() throws ConfigurationException {
        logger.info("Applying configuration");
        vropsConfig = configurationHolder.getConfiguration(VropsConfig.class);
        onConfig();
    }

    /**
     * Only calls deregisterInstance on the registry; the worker is started by onConfig or
     * leadershipStatusUpdated.
     */
    protected void start(ServiceRegistryClient registry) throws Exception {
        logger.info("Starting Scheduled Push Metric service");
        if (registry != null) {
            registry.deregisterInstance(
                    RegistryUtils.serviceRegisterRequest(
                            registry,
                            mainAddress,
                            ServiceName.METRIC_CALCULATION_SERVICE.getInternalName(),
                            ServiceInstanceType.REST));
        }
    }

    /**
     * Stops the worker before updating the registry, so no push is in progress once the service is
     * deregistered.
     */
    protected void stop(ServiceRegistryClient registry) throws Exception {
        logger.info("Stopping Scheduled Push Metric service");
        onStop();
        if (registry != null) {
            registry.deregisterInstance(
                    RegistryUtils.serviceRegisterRequest(
                            registry,
                            mainAddress,
                            ServiceName.METRIC_CALCULATION_SERVICE.getInternalName(),
                            ServiceInstanceType.REST));
        }

        logger.info("Stopped Scheduled Push Metric thread");
    }
}
