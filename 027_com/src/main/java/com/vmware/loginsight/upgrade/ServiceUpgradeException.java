package com.vmware.loginsight.upgrade;

import com.vmware.loginsight.services.UpgradableService;

/**
 * Represents an exception that occurred during some upgrade process for a service.
 * This message by itself is somewhat weak without context of the error type/time, the current
 * upgrade process state and its associated version, and the service whose upgrade hook
 * triggered the exception, so those aspects are included in this class.
 */
public class ServiceUpgradeException extends Exception {

    // The version that was being upgraded when the exception occurred
    public final String version;

    // The service that was being upgraded when the exception occurred
    public final UpgradableService service;

    /**
     * There is no message and no cause. The version and service fields carry the context.
     */
    public ServiceUpgradeException(String version, UpgradableService service) {
        this.version = version;
        this.service = service;
    }

    /**
     * The cause is kept, so the failing hook's original exception stays reachable.
     */
    public ServiceUpgradeException(String version, UpgradableService service, Throwable cause) {
        super(cause);

        this.version = version;
        this.service = service;
    }

    public String getVersion() {
        return version;
    }

    public UpgradableService getService() {
        return service;
    }
}
