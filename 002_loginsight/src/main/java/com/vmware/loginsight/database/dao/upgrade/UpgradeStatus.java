/*
 * Defines nine status constants without fields or methods; declaration order sets each ordinal.
 */
package com.vmware.loginsight.database.dao.upgrade;

public enum UpgradeStatus {
    Pending,
    TransferringPak,
    Upgrading,
    Restarting,
    Verifying,
    Complete,
    Cancelled,
    Failed,
    NewDeployment;
}
