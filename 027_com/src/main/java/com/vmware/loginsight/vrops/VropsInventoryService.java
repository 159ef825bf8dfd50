/*
 * Keeps an inventory in step with the hosts, virtual machines and virtual-center adapters that a
 * remote operations server reports through its API. Configuration arrives through configureItself
 * or reconfigureItself, and both go through onConfig. onConfig stops any running update thread,
 * cleaning matched resources first, then builds a requester and poll interval and, on the leader
 * only, starts a background thread. That thread repeatedly calls doUpdate, which fetches the three
 * resource kinds in a fixed order, hands each list to the shared static matcher, and removes
 * resources that vanished since the previous pass. setInventory must run before any configuration,
 * because the matcher is used unguarded.
 */
package com.vmware.loginsight.vrops;

import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.vrops.stats.VropsStats;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.database.dao.CACertificateDO;
import com.vmware.loginsight.inventory.Inventory;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;
import com.vmware.loginsight.vropssuite.VropsSuiteApiException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.Logger;

public class VropsInventoryService extends LeaderBasedEmbeddedService {
    private int pollSeconds;
    /**
     * Static and volatile, so every instance shares the matcher most recently built by
     * setInventory, and the update thread sees a replacement immediately.
     */
    private static volatile VropsInventoryMatcher matcher;
    private VropsSuiteApiRequest requester;
    private Thread updateThread = null;
    /**
     * Loop flag for the update thread. onStart sets it before starting the thread, and onStop
     * clears it before interrupting, so the do-while loop exits after its current pass.
     */
    private AtomicBoolean runUpdate = new AtomicBoolean(false);

    /**
     * The lists returned by the previous pass, used as the baseline for computing removals. They
     * are replaced wholesale on every pass and are reset only after a cleanup that actually ran.
     */
    private List<VropsSuiteApiResource> currentHosts = new ArrayList<>();
    private List<VropsSuiteApiResource> currentVirtualMachines = new ArrayList<>();
    private List<VropsSuiteApiResource> currentVirtualCenters = new ArrayList<>();

    private final Logger logger = CustomLogger.getLogger(VropsInventoryService.class);
    private VropsConfig vropsConfig;

    private static VropsInventoryService instance;
    protected static final String OPS_PRODUCT_NAME = "VMware Aria Operations";

    public VropsInventoryService() {
        super(VropsInventoryService.class.getName());
        // Registers interest in the VropsConfig section so that configureItself and
        // reconfigureItself are handed that section.
        this.configurationHolder.addSectionInterestedByItself(VropsConfig.class); 
    }

    /**
     * Builds a fresh service on every call and overwrites the static instance, so two calls return
     * two different objects.
     */
    public static synchronized VropsInventoryService getServiceInstance() {
        instance = new VropsInventoryService();
        return instance;
    }

    /**
     * Replacing the matcher affects all instances at once. It must happen before onConfig, which
     * calls setVropsServer on it directly.
     */
    public static void setInventory(Inventory inventory) {
        matcher = new VropsInventoryMatcher(inventory);
    }

    /**
     * Stops with cleanup=true first, so resources matched against the old server leave the
     * inventory before the new requester and server take effect. A failure there is logged and
     * does not block reconfiguration.
     */
    public void onConfig() {
        try {
            logger.info("stopping inventory update thread");
            onStop(true);
            logger.info("stopped inventory update thread");
        } catch (Throwable ex) {
            logger.error("exception ", ex);
        }

        try {
            // A null or empty location means the integration is off. The thread stopped above then
            // stays stopped, and the old requester is left in place.
            if (vropsConfig.getLocation() != null && !vropsConfig.getLocation().isEmpty()) {
                logger.info(OPS_PRODUCT_NAME + " is configured");
                logger.debug("setting " + OPS_PRODUCT_NAME + " server for matcher to " + vropsConfig.getLocation());
                matcher.setVropsServer(vropsConfig.getLocation());
                logger.debug("making request object");
                // The truststore is refreshed before the requester is built, so certificate
                // verification uses the current trusted set.
                if (vropsConfig.isVerifySslCertificate()) {
                    logger.info("Updating the truststore with trusted certificates before initializing " + OPS_PRODUCT_NAME
                            + " API requester.");
                    CACertificateDO.checkAndUpdateTruststore();
                }
                String baseURL = NetUtils.httpsURL(vropsConfig.getLocation());
                logger.info("Initializing " + OPS_PRODUCT_NAME + " API requester for URL " + baseURL);
                requester = new VropsSuiteApiRequest(baseURL, vropsConfig.getUsername(), vropsConfig.unencryptedPassword(),
                        vropsConfig.isVerifySslCertificate());
                logger.debug("setting poll seconds to " + vropsConfig.getPollSeconds());
                pollSeconds = vropsConfig.getPollSeconds();
                getMatcher().setMatchingPolicy(vropsConfig.getMatchingPolicy());
                // Followers keep the new settings but do not poll. leadershipStatusUpdated starts
                // the thread if this node later becomes leader.
                if (isLeader()) {
                    logger.info("starting inventory update thread");
                    onStart();
                    logger.info("started inventory update thread");
                }
            } else {
                logger.info(OPS_PRODUCT_NAME + " is not configured");
            }
        } catch (Throwable ex) {
            logger.error("Exception while updating config ", ex);
        }
    }

    /**
     * Always returns false. A dry run returns immediately without reading or applying anything.
     */
    @Override
    public boolean reconfigureItself(Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {
        logger.info("Applying configuration change");
        if (dryRun) {
            return false;
        }
        boolean reconfigure = false;

        try {
            // Only a change that includes the VropsConfig section triggers onConfig. Changes to
            // other sections are ignored.
            if (ConfigurationHolder.getConfiguration(configs, VropsConfig.class) != null) {
                logger.debug("Checking for reconfiguration of VropsConfig");
                vropsConfig = (VropsConfig) ConfigurationHolder.getConfiguration(configs, VropsConfig.class);
                reconfigure = true;
            }

            if (reconfigure) {
                onConfig();
            }
        } catch (Throwable ex) {
            logger.error("Exception while checking for reconfiguration", ex);
        }
        return false;
    }

    /**
     * Does nothing if a thread already exists, so repeated calls never start a second poller. It
     * is synchronized with onStop so that start and stop cannot interleave.
     */
    public synchronized void onStart() {
        if (updateThread == null) {
            logger.debug("Creating inventory update thread");
            updateThread = new Thread() {
                @Override
                public void run() {
                    try {
                        updateVropsThreadProc();
                    } catch (Exception ex) {
                        logger.error("", ex);
                    }
                }
            };
            runUpdate.set(true);
            updateThread.start();
        }
    }

    /**
     * Order matters here: clear the flag, interrupt, join, then optionally clean up, so the
     * cleanup does not run alongside an update cycle. The cleanup checks the calling thread's
     * interrupt flag, not the update thread's. If the join is interrupted, the cleanup still runs
     * without waiting for the thread, and the field is still cleared.
     */
    public synchronized void onStop(boolean cleanup) {
        if (updateThread != null) {
            logger.info("Signal inventory update thread to stop");
            runUpdate.set(false);
            logger.debug("Interrupting inventory update thread");
            // The interrupt wakes the thread from its sleep. The thread's handler re-sets its
            // interrupt flag, so any update* calls still running in it skip their work.
            updateThread.interrupt();
            try {
                logger.debug("Waiting for inventory update thread to exit");
                updateThread.join();
                logger.debug("Inventory update thread exit complete");
            } catch (InterruptedException ex) {
                // ignore
            }
            try {
                if (cleanup) {
                    cleanVropsResources();
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
            updateThread = null;
            logger.debug("Released inventory update thread");
        }
    }

    public boolean isRunning() {
        return runUpdate.get();
    }

    public VropsSuiteApiRequest getRequester() {
        return requester;
    }

    public VropsInventoryMatcher getMatcher() {
        return matcher;
    }

    private boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }

    /**
     * The duration is recorded even when the cleanup is skipped. The cached lists are emptied only
     * when cleanVropsResourcesFromInventory reports that it ran, so the next pass diffs from
     * nothing.
     */
    protected void cleanVropsResources() {
        logger.info("Begin inventory clean");
        try {
            Long startTime = System.currentTimeMillis();
            if (cleanVropsResourcesFromInventory()) {
                currentHosts = new ArrayList<>();
                currentVirtualMachines = new ArrayList<>();
                currentVirtualCenters = new ArrayList<>();
            }
            VropsStats.vropsInventoryCleanupOpHistogram.update(System.currentTimeMillis() - startTime);
        } catch (Throwable ex) {
            logger.error("Error while cleaning inventory", ex);
        }

        logger.info("End inventory clean");
    }

    /**
     * Matches the new list first, then removes previous resources whose vropsId no longer appears.
     * For example, previous ids {a,b,c} and new ids {b,c,d} leave a removal list of {a}. When the
     * thread is interrupted, the new list is returned without matching or removal and still
     * becomes the caller's baseline.
     */
    protected List<VropsSuiteApiResource> updateVropsResources(List<VropsSuiteApiResource> prevResources,
            List<VropsSuiteApiResource> newResources) {
        if (!isInterrupted()) {
            getMatcher().matchVropsResourcesInInventory(newResources, getRequester());

            List<VropsSuiteApiResource> removeList = new ArrayList<>(prevResources);
            for (VropsSuiteApiResource newResource : newResources) {
                for (VropsSuiteApiResource prevResource : prevResources) {
                    if (prevResource.getVropsId().equals(newResource.getVropsId())) {
                        removeList.remove(prevResource);
                    }
                }
            }
            if (removeList.size() > 0) {
                getMatcher().removeVropsResourceFromInventory(removeList);
            }
        } else {
            return newResources;
        }
        return newResources;
    }

    /**
     * Reports whether cleanup ran, based on the calling thread's interrupt state.
     */
    protected boolean cleanVropsResourcesFromInventory() {
        if (!isInterrupted()) {
            getMatcher().cleanupVropsResourcesFromInventory();
            return true;
        }
        return false;
    }

    /**
     * On an API error the previous list is returned, so the next pass still diffs against the last
     * known hosts. The resource type is set on the matcher just before matching so that the
     * following match uses it.
     */
    protected List<VropsSuiteApiResource> updateVropsHosts(List<VropsSuiteApiResource> prevHosts) {
        if (!isInterrupted()) {
            logger.info("Update " + OPS_PRODUCT_NAME + " Hosts");
            List<VropsSuiteApiResource> hosts;
            try {
                hosts = getRequester().getHosts();
                getMatcher().setCurrentResource("HostSystem");
                return updateVropsResources(prevHosts, hosts);
            } catch (VropsSuiteApiException ex) {
                // Logs the cause's message when one exists, otherwise the exception's own message.
                logger.error(String.format("Error requesting list of esx hosts from %s : %s", OPS_PRODUCT_NAME,
                        ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
                return prevHosts;
            }
        } else {
            return prevHosts;
        }
    }

    /**
     * Follows the same pattern as updateVropsHosts for virtual machines, keeping the previous list
     * on an API error or an interrupt.
     */
    protected List<VropsSuiteApiResource> updateVropsVirtualMachines(List<VropsSuiteApiResource> prevVms) {
        if (!isInterrupted()) {
            logger.info("Update " + OPS_PRODUCT_NAME + " Virtual Machines");
            List<VropsSuiteApiResource> vms;
            try {
                vms = getRequester().getVirtualMachines();
                getMatcher().setCurrentResource("VirtualMachine");
                return updateVropsResources(prevVms, vms);
            } catch (VropsSuiteApiException ex) {
                logger.error(String.format("Error requesting list of virtual machines from %s : %s", OPS_PRODUCT_NAME,
                        ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
                return prevVms;
            }
        } else {
            return prevVms;
        }
    }

    /**
     * Follows the same pattern for virtual-center adapter instances.
     */
    protected List<VropsSuiteApiResource> updateVropsVirtualCenters(List<VropsSuiteApiResource> prevVcenters) {
        if (!isInterrupted()) {
            logger.info("Update " + OPS_PRODUCT_NAME + " Virtual Centers");
            List<VropsSuiteApiResource> vcs;
            try {
                vcs = getRequester().getVirtualCenters();
                getMatcher().setCurrentResource("VMwareAdapter Instance");
                return updateVropsResources(prevVcenters, vcs);
            } catch (VropsSuiteApiException ex) {
                logger.error(String.format("Error requesting list of  virtual centers from %s : %s", OPS_PRODUCT_NAME,
                        ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
                return prevVcenters;
            }
        } else {
            return prevVcenters;
        }
    }

    /**
     * With no clients the whole pass is skipped and the cached lists stay unchanged. Otherwise
     * inventory sources are created before any fetch, and each kind is timed separately. The order
     * is hosts, then virtual machines, then virtual centers.
     */
    public void doUpdate() {
        logger.info("Begin inventory update");
        if (!getMatcher().hasClients()) {
            logger.info("No clients available. Giving up update");
            return;
        }
        try {
            getMatcher().createInventorySources();
            Long startTime = System.currentTimeMillis();
            currentHosts = updateVropsHosts(currentHosts);
            VropsStats.vropsInventoryMatchHostsOpHistogram.update(System.currentTimeMillis() - startTime);
            startTime = System.currentTimeMillis();
            currentVirtualMachines = updateVropsVirtualMachines(currentVirtualMachines);
            VropsStats.vropsInventoryMatchVmsOpHistogram.update(System.currentTimeMillis() - startTime);
            startTime = System.currentTimeMillis();
            currentVirtualCenters = updateVropsVirtualCenters(currentVirtualCenters);
            VropsStats.vropsInventoryMatchVcentersOpHistogram.update(System.currentTimeMillis() - startTime);
        } catch (Throwable ex) {
            logger.error("Error while updating inventory", ex);
        }
        logger.info("End inventory update");
    }

    /**
     * Runs doUpdate at least once, even if the flag was cleared before the thread started.
     */
    protected void updateVropsThreadProc() {
        do {
            Long startTime = System.currentTimeMillis();
            doUpdate();
            if (runUpdate.get()) {
                Long nowTime = System.currentTimeMillis();
                // The sleep covers the rest of the poll interval and is at least 1 ms. With
                // pollSeconds 300 and a 12000 ms pass it sleeps 288000 ms. With a 400000 ms pass,
                // or with pollSeconds 0, it sleeps 1 ms.
                long timeToSleep = Math.max(1, 1000 * pollSeconds - (nowTime - startTime));
                logger.info(String.format("End %s sync, took %d ms, sleep for %d ms", OPS_PRODUCT_NAME, nowTime - startTime, timeToSleep));
                VropsStats.vropsInventoryMatchOpHistogram.update(nowTime - startTime);
                try {
                    Thread.sleep(timeToSleep);
                    logger.debug("Finished sleep for inventory query thread");
                } catch (InterruptedException ex) {
                    // Restores the interrupt flag so the update methods can see it. The loop then
                    // ends once runUpdate is false.
                    Thread.currentThread().interrupt();
                    logger.info("Sleep interrupted");
                } catch (Throwable ex) {
                    logger.error("Exception while running inventory update ", ex);
                }
            }
        } while (runUpdate.get());
    }

    @Override
    protected void leadershipStatusUpdated(boolean isLeader) {
        logger.info("Leadership status changed to " + isLeader);
        // Decides from isLeader() rather than from the isLeader parameter. Losing leadership stops
        // the thread without cleanup.
        if (!isLeader()) {
            logger.info("stopping inventory update thread");
            onStop(false);
            logger.info("stopped inventory update thread");
        } else {
            // Starts only when a location is configured, using the same test as onConfig. onStart
            // ignores the call if a thread is already running.
            if (vropsConfig.getLocation() != null && !vropsConfig.getLocation().isEmpty()) {
                onStart();
            }
        }
    }

    @Override
    protected void configureItself() throws ConfigurationException {
        logger.info("Applying configuration");
        // Reads the current section and applies it through the same path as a reconfiguration.
        vropsConfig = (VropsConfig) configurationHolder.getConfiguration(VropsConfig.class);
        onConfig();
    }

    @Override
    protected void start(ServiceRegistryClient registry) throws Exception {
        // Only logs. The update thread is started by onConfig or by a leadership change.
        logger.info("Starting " + OPS_PRODUCT_NAME + " inventory service");
    }

    @Override
    protected void stop(ServiceRegistryClient registry) throws Exception {
        logger.info("Stopping " + OPS_PRODUCT_NAME + " inventory service");
        // Stops without cleanup, so the matched resources remain in the inventory after shutdown.
        onStop(false);
        logger.info("stopped inventory update thread");
    }
}
