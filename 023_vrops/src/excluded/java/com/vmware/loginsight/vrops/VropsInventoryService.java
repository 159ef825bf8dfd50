/*
 * Keeps the vROps resource lists (hosts, virtual machines, virtual centers) matched against the
 * local inventory through a background thread that runs only on the cluster leader. Configuration
 * changes arrive through configureItself or reconfigureItself and feed onConfig, which stops the
 * thread, cleans inventory, builds a new API requester and restarts polling if this node leads.
 * Each polling cycle asks the requester for each resource list, hands it to the shared matcher,
 * and removes resources that vanished since the last successful fetch. The static matcher must be
 * set through setInventory before configuration is applied.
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
     * Static and volatile, so every instance and the update thread share the one matcher that
     * setInventory last built; if setInventory was never called, onConfig fails with an exception
     * that is caught and logged.
     */
    private static volatile VropsInventoryMatcher matcher;
    private VropsSuiteApiRequest requester;

    // inventory update thread
    private Thread updateThread = null;
    /**
     * Loop flag for the update thread: onStart sets it before starting the thread and onStop
     * clears it, and the do-while in updateVropsThreadProc exits once it reads false.
     */
    private AtomicBoolean runUpdate = new AtomicBoolean(false);

    /**
     * Result of the last successful fetch of each kind, kept as the baseline for deciding which
     * resources to remove on the next cycle.
     */
    private List<VropsSuiteApiResource> currentHosts = new ArrayList<>();
    private List<VropsSuiteApiResource> currentVirtualMachines = new ArrayList<>();
    private List<VropsSuiteApiResource> currentVirtualCenters = new ArrayList<>();

    private final Logger logger = CustomLogger.getLogger(VropsInventoryService.class);

    private VropsConfig vropsConfig;

    private static VropsInventoryService instance;

    public VropsInventoryService() {
        super(VropsInventoryService.class.getName());
        configurationHolder.addSectionInterestedByItself(VropsConfig.class);
    }

    /**
     * Each call constructs a new service and stores it in the static field, replacing any earlier
     * instance.
     */
    public static synchronized VropsInventoryService getServiceInstance() {
        instance = new VropsInventoryService();
        return instance;
    }

    public static void setInventory(Inventory inventory) {
        matcher = new VropsInventoryMatcher(inventory);
    }

    /**
     * Create requester object (this is the actual API)
     * Restart inventory query thread
     */
    public void onConfig() {
        try {
            logger.info("stopping inventory update thread");
            // The thread is stopped with cleanup first, so the old thread never reads requester or
            // pollSeconds while they are replaced below, and matched vROps resources are removed
            // from inventory before the new settings apply.
            onStop(true);
            logger.info("stopped inventory update thread");
        } catch (Throwable ex) {
            logger.error("exception ", ex);
        }

        try {
            if (vropsConfig.getLocation() != null && !vropsConfig.getLocation().isEmpty()) {

                logger.info("vROps is configured");

                logger.debug("setting vROps server for matcher to " + vropsConfig.getLocation());
                // A null or empty location skips this whole branch, leaving the thread stopped
                // after the cleanup above.
                matcher.setVropsServer(vropsConfig.getLocation());

                logger.debug("making request object");
                if (vropsConfig.isVerifySslCertificate()) {
                    logger.info("Updating the truststore with trusted certificates before initializing vROps API requester.");
                    // The truststore is refreshed only when certificate verification is on, and
                    // before the requester is built, so the new requester sees the current trusted
                    // certificates.
                    CACertificateDO.checkAndUpdateTruststore();
                }
                String baseURL = NetUtils.httpsURL(vropsConfig.getLocation());
                logger.info("Initializing vROps API requester for URL " + baseURL);
                requester = new VropsSuiteApiRequest(baseURL,
                                                     vropsConfig.getUsername(),
                                                     vropsConfig.unencryptedPassword(),
                                                     vropsConfig.isVerifySslCertificate());

                logger.debug("setting poll seconds to " + vropsConfig.getPollSeconds());
                // Read by the update thread each cycle; it is only written here while the thread
                // is stopped.
                pollSeconds = vropsConfig.getPollSeconds();

                getMatcher().setMatchingPolicy(vropsConfig.getMatchingPolicy());

                // Followers keep the new settings but do not poll; leadershipStatusUpdated starts
                // the thread if this node later becomes leader.
                if (isLeader()) {
                    logger.info("starting inventory update thread");
                    onStart();
                    logger.info("started inventory update thread");
                }

            } else {
                logger.info("vROps is not configured");
            }
        } catch (Throwable ex) {
            logger.error("Exception while updating config ", ex);
        }
    }

    @Override
    public boolean reconfigureItself(Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {
        logger.info("Applying configuration change");

        // no validation for now
        if (dryRun) {
            // A dry run does no validation and changes nothing.
            return false;
        }

        boolean reconfigure = false;

        // check for vrops config change
        try {
            // Only a change that includes a VropsConfig section replaces vropsConfig and reruns
            // onConfig; other sections are ignored.
            if (ConfigurationHolder.getConfiguration(configs, VropsConfig.class) != null) {
                logger.debug("Checking for reconfiguration of VropsConfig");
                vropsConfig = ConfigurationHolder.getConfiguration(configs, VropsConfig.class);
                reconfigure = true;
            }
            if (reconfigure) {
                onConfig();
            }
        } catch (Throwable ex) {
            logger.error("Exception while checking for reconfiguration", ex);
        }

        // Returns false in every path, including after a reconfiguration.
        return false;
    }

    @Override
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

            // The flag is set before the thread starts so the loop keeps polling after its first
            // pass; a second onStart while a thread exists does nothing.
            runUpdate.set(true);
            updateThread.start();
        }
    }

    @Override
    public synchronized void onStop(boolean cleanup) {
        if (updateThread != null) {
            logger.info("Signal inventory update thread to stop");
            runUpdate.set(false);

            logger.debug("Interrupting inventory update thread");

            // Interrupting wakes the thread from its sleep and makes the isInterrupted checks in
            // the update steps skip the remaining work, so join returns without waiting for a full
            // cycle.
            updateThread.interrupt();

            try {
                logger.debug("Waiting for inventory update thread to exit");
                updateThread.join();
                logger.debug("Inventory update thread exit complete");

            } catch (InterruptedException e) {/* okay */}
            try{
                // Cleanup runs on the calling thread, after the update thread has been interrupted
                // and joined, so it does not run alongside an update cycle (if the join is
                // interrupted, it runs without waiting). Its interrupt check looks at the caller's flag.
                if (cleanup) {
                    cleanVropsResources();
                }
            } catch (Exception ex) {
                logger.error("", ex);
            }
            // Cleared so a later onStart creates a fresh thread instead of returning early.
            updateThread = null;
            logger.debug("Released inventory update thread");
        }
    }

    @Override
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

    protected void cleanVropsResources(){
        logger.info("Begin vROps inventory clean");
        try {
            Long startTime = System.currentTimeMillis();
            // The lists are reset only if the cleanup actually ran; if the calling thread is
            // interrupted, inventory and lists are left as they were, while the timing is still
            // recorded.
            if (cleanVropsResourcesFromInventory()) {
                currentHosts = new ArrayList<>();
                currentVirtualMachines = new ArrayList<>();
                currentVirtualCenters = new ArrayList<>();
            }
            VropsStats.vropsInventoryCleanupOpHistogram.update(System.currentTimeMillis() - startTime);
        }
        catch (Throwable ex) {
            logger.error("Error while cleaning vROps inventory", ex);
        }
        logger.info("End vROps inventory clean");
    }

    /**
     * Returns newResources whether or not matching ran, so an interrupted cycle still replaces the
     * baseline with the fetched list.
     */
    protected List<VropsSuiteApiResource> updateVropsResources(List<VropsSuiteApiResource> prevResources,
                                                               List<VropsSuiteApiResource> newResources){
        // avoid doing this if thread has been interrupted
        if (!isInterrupted()) {
            getMatcher().matchVropsResourcesInInventory(newResources);

            // clean out old resources
            List<VropsSuiteApiResource> removeList = new ArrayList<>(prevResources);
            // Starts from all previous resources and drops any whose vROps id appears in the new
            // list; for example previous ids A, B, C and new ids B, D leave A and C to remove,
            // while D is only matched.
            for (VropsSuiteApiResource newResource : newResources) {
                for (VropsSuiteApiResource prevResource : prevResources) {
                    if (prevResource.getVropsId().equals(newResource.getVropsId())) {
                        removeList.remove(prevResource);
                    }
                }
            }

            // Skips the matcher call when nothing disappeared.
            if (removeList.size() > 0) {
                getMatcher().removeVropsResourceFromInventory(removeList);
            }
        }
        return newResources;
    }

    /**
     * Returns whether cleanup ran, based on the interrupt flag of the calling thread.
     */
    protected boolean cleanVropsResourcesFromInventory(){
        // avoid doing this if thread has been interrupted
        if (!isInterrupted()) {
            getMatcher().cleanupVropsResourcesFromInventory();
            return true;
        }
        return false;
    }
    protected List<VropsSuiteApiResource> updateVropsHosts(List<VropsSuiteApiResource> prevHosts){
        //
        // update hosts
        //

        if (isInterrupted()) {
            // Returning the previous list unchanged keeps the baseline intact when the thread is
            // stopping.
            return prevHosts;
        }

        logger.info("Update vROps Hosts");

        try {
            List<VropsSuiteApiResource> hosts = getRequester().getHosts();
            // The resource type is set on the shared matcher right before matching the fetched
            // list.
            getMatcher().setCurrentResource("HostSystem");
            return updateVropsResources(prevHosts, hosts);
        } catch (VropsSuiteApiException ex) {
            logger.error(String.format("Error requesting list of esx hosts from vROps : %s",
                                    ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
        }
        // On an API error the previous list is kept, so resources are not removed because one
        // request failed, and the next cycle diffs against the last good result.
        return prevHosts;
    }

    protected List<VropsSuiteApiResource> updateVropsVirtualMachines(List<VropsSuiteApiResource> prevVms){
        //
        // update virtual machines
        //

        if (isInterrupted()){
            return prevVms;
        }

        logger.info("Update vROps Virtual Machines");

        try {
            List<VropsSuiteApiResource> vms = getRequester().getVirtualMachines();
            getMatcher().setCurrentResource("VirtualMachine");
            return updateVropsResources(prevVms, vms);
        } catch (VropsSuiteApiException ex) {
            logger.error(String.format("Error requesting list of virtual machines from vROps : %s",
                                    ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
        }
        return prevVms;
    }

    protected List<VropsSuiteApiResource> updateVropsVirtualCenters(List<VropsSuiteApiResource> prevVcenters){
        //
        // update virtual centers
        //

        if (isInterrupted()){
            return prevVcenters;
        }

        logger.info("Update vROps Virtual Centers");

        try {
            List<VropsSuiteApiResource> vcs = getRequester()
                    .getVirtualCenters();
            getMatcher().setCurrentResource("VMwareAdapter Instance");
            return updateVropsResources(prevVcenters, vcs);
        } catch (VropsSuiteApiException ex) {
            logger.error(String.format("Error requesting list of  virtual centers from vROps : %s",
                                    ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage()));
        }
        return prevVcenters;
    }

    public void doUpdate(){
        Long startTime;

        logger.info("Begin vROps inventory update");

        // Without clients the cycle returns before touching inventory or the stored lists.
        if (!getMatcher().hasClients()) {
            logger.info("No clients available. Giving up update");
            return;
        }

        try {

            // Inventory sources are prepared once per cycle, before any of the three resource
            // kinds is matched.
            getMatcher().createInventorySources();

            startTime = System.currentTimeMillis();
            // Hosts, then virtual machines, then virtual centers are updated in turn, each timed
            // separately; an exception in one step skips the later ones for this cycle.
            currentHosts = updateVropsHosts(currentHosts);
            VropsStats.vropsInventoryMatchHostsOpHistogram.update(System.currentTimeMillis() - startTime);

            startTime = System.currentTimeMillis();
            currentVirtualMachines = updateVropsVirtualMachines(currentVirtualMachines);
            VropsStats.vropsInventoryMatchVmsOpHistogram.update(System.currentTimeMillis() - startTime);

            startTime = System.currentTimeMillis();
            currentVirtualCenters = updateVropsVirtualCenters(currentVirtualCenters);
            VropsStats.vropsInventoryMatchVcentersOpHistogram.update(System.currentTimeMillis() - startTime);
        } catch (Throwable ex){
            logger.error("Error while updating vROps inventory", ex);
        }
        logger.info("End vROps inventory update");
    }

    /**
     * get hosts, virtual machines, and virtual centers from vrops, then find what (if any) resources
     * are associated with any incoming data source
     * Keep track of timings of each vrops request for analysis later
     **/
    protected void updateVropsThreadProc() {
        Long startTime;
        do {
            startTime = System.currentTimeMillis();

            doUpdate();

            if (runUpdate.get()) {

                Long nowTime = System.currentTimeMillis();
                // Sleeps for the rest of the poll interval, with at least 1 ms; for example 300
                // poll seconds and an update taking 4000 ms gives 300000 - 4000 = 296000 ms, while
                // an update longer than the interval gives 1 ms.
                long timeToSleep = Math.max(1, pollSeconds * 1000 - (nowTime - startTime));

                logger.info(String.format("End vROps sync, took %d ms, sleep for %d ms", nowTime - startTime.longValue(), timeToSleep));
                VropsStats.vropsInventoryMatchOpHistogram.update(nowTime - startTime);

                // sleep thread
                try {
                    Thread.sleep(timeToSleep);
                    logger.debug("Finished sleep for inventory query thread");
                } catch (InterruptedException ex) {
                    // somebody wants us to go away
                    Thread.currentThread().interrupt();
                    // The interrupt flag is set again because catching the exception cleared it,
                    // so the interrupt checks in the next cycle still see the stop request.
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
        // Branches on isLeader() rather than on the argument; a follower stops without cleanup,
        // and a leader starts polling only when a location is configured.
        if (!isLeader()) {
            logger.info("stopping inventory update thread");
            onStop(false);
            logger.info("stopped inventory update thread");
        }else if (vropsConfig.getLocation() != null && !vropsConfig.getLocation().isEmpty()) {
            onStart();
        }
    }

    @Override
    protected void configureItself() throws ConfigurationException {
        logger.info("Applying configuration");
        // Initial configuration reads VropsConfig from the holder and goes through the same
        // onConfig path as later changes.
        vropsConfig = configurationHolder.getConfiguration(VropsConfig.class);
        onConfig();
    }

    @Override
    protected void start(ServiceRegistryClient registry) throws Exception {
        logger.info("Starting vROps inventory service");
    }

    @Override
    protected void stop(ServiceRegistryClient registry) throws Exception {
        logger.info("Stopping vROps inventory service");
        // Stopping halts the thread without cleanup, so matched vROps resources stay in inventory.
        onStop(false);
        logger.info("stopped inventory update thread");
    }
}
