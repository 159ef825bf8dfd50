/*
 * Holds an upgrade status with its message. Public fields and a no-argument constructor let it be
 * filled field by field.
 */
package com.vmware.loginsight.upgrade;

import com.vmware.loginsight.database.dao.upgrade.UpgradeStatus;

public class UpgradeSetStatusRequest {
    public UpgradeStatus status;
    public String message;

    public UpgradeSetStatusRequest() { }

    public UpgradeSetStatusRequest(UpgradeStatus status, String message) {
        this.status = status;
        this.message = message;
    }
}
