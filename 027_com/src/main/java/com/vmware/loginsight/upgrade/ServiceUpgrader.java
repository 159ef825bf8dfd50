package com.vmware.loginsight.upgrade;

import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.UpgradableService;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class ServiceUpgrader {
    private final static Logger logger = CustomLogger.getLogger(ServiceUpgrader.class);

    private UpgradableServiceProvider provider;

    public ServiceUpgrader(UpgradableServiceProvider provider) {
        this.provider = provider;
    }

    /**
     * Approves the given upgrade version for each service.
     *
     * @param version version to approve
     */
    public void approveUpgrade(String version) throws ServiceUpgradeException {
        // Services are visited in the provider's collection order. The first failure stops the
        // loop, so later services are skipped and earlier ones are left as they are.
        for ( UpgradableService service : provider.getUpgradableServices() ) {
            try {
                service.approveUpgrade(version);
            } catch (Exception e) {
                throw new ServiceUpgradeException(version, service, e);
            }
        }
    }

    /**
     * Constructs the snapshots directory for the given service under snapshotRoot.
     * @param snapshotRoot Directory to put the new service snapshot dir in.
     * @param service Service who is being snapshotted and needs a dir.
     * @return Abstract path to the new directory.
     */
    protected File getSnapshotDir(File snapshotRoot, UpgradableService service) {
        // Use the class name of the service for file names
        return new File(snapshotRoot, service.getClass().getCanonicalName());
    }

    /**
     * Constructs the scripts directory for the given service under scriptsRoot.
     * @param scriptsRoot Directory to put the new service scripts dir in.
     * @param service Service whose scripts will be stored.
     * @return Abstract path to the new directory.
     */
    protected File getScriptDir(File scriptsRoot, UpgradableService service) {
        // Use the class name of the service for file names
        return new File(scriptsRoot, service.getClass().getCanonicalName());
    }

    /**
     * Starts the upgrading process for the given version for each service.
     *
     * @param version version to upgrade
     */
    public void beginUpgrade(String version) throws ServiceUpgradeException {
        for ( UpgradableService service : provider.getUpgradableServices() ) {
            try {
                // Stops at the first failing service, as in approveUpgrade.
                service.beginUpgrade(version);
            } catch (Exception e) {
                throw new ServiceUpgradeException(version, service, e);
            }
        }
    }

    /**
     * Completes the upgrade process for the given version for each service.
     *
     * @param version version to upgrade
     */
    public void completeUpgrade(String version) throws ServiceUpgradeException {
        for ( UpgradableService service : provider.getUpgradableServices() ) {
            try {
                // Stops at the first failing service, as in approveUpgrade.
                service.completeUpgrade(version);
            } catch (Exception e) {
                throw new ServiceUpgradeException(version, service, e);
            }
        }
    }

    /**
     * Verifies a given version is in the expected state for each service.
     *
     * @param version version to verify
     */
    public void verifyUpgrade(String version) throws ServiceUpgradeException {
        for ( UpgradableService service : provider.getUpgradableServices() ) {
            try {
                // Stops at the first failing service, as in approveUpgrade.
                service.verifyUpgrade(version);
            } catch (Exception e) {
                throw new ServiceUpgradeException(version, service, e);
            }
        }
    }

    /**
     * Returns null when no registered service has the given canonical class name.
     */
    protected UpgradableService getService(String serviceName) {
        for ( UpgradableService service : provider.getUpgradableServices() ) {
            // Services are identified by their class name
            if ( service.getClass().getCanonicalName().equals(serviceName) ) {
                return service;
            }
        }
        return null;
    }

    public Set<String> getRegisteredServiceNames() {
        Collection<UpgradableService> services = provider.getUpgradableServices();
        // Two registered services of the same class produce only one name.
        Set<String> serviceIds = new HashSet<>(services.size());
        for (UpgradableService service : services) {
            serviceIds.add(service.getClass().getCanonicalName());
        }
        return serviceIds;
    }

    /**
     * Abstract class for enabling upgradable services to be synchronized through a single upgrader.
     */
    public static abstract class UpgradableServiceProvider {
        /**
         * Asked again on every call, so each upgrade step sees the provider's current services.
         */
        public abstract Collection<UpgradableService> getUpgradableServices();

        /**
         * Default is a no-op that subclasses may override.
         */
        public void upgradeCompleted() {}
    }
}
