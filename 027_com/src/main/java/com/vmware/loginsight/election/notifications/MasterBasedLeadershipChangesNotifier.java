/*
 * Decides leadership from configuration instead of an election: a service counts as leader only
 * when the current host's daemon is flagged master in the distributed config. Each service is
 * notified once, during registration, and never again from here.
 */
package com.vmware.loginsight.election.notifications;

import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class MasterBasedLeadershipChangesNotifier implements ILeadershipChangesNotifier {

    private static final Logger logger = CustomLogger.getLogger(MasterBasedLeadershipChangesNotifier.class);

    private final DistributedConfig distributedConfig;

    public MasterBasedLeadershipChangesNotifier(DistributedConfig distributedConfig) {
        this.distributedConfig = distributedConfig;
    }

    @Override
    public void addLeaderBasedEmbeddedService(LeaderBasedEmbeddedService service) {
        // The config is read on each add, so services added later see whatever the config says at
        // that moment.
        service.onLeadershipUpdate(isRunningOnMaster());
    }

    private boolean isRunningOnMaster() {
        try {
            return distributedConfig.getDaemonForCurrentHost().getIsMaster();
        } catch (ConfigurationException e) {
            logger.error("Unable to detect configuration", e);
            return false;
        }
    }

}
