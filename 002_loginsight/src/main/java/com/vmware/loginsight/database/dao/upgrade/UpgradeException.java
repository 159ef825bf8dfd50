package com.vmware.loginsight.database.dao.upgrade;

/**
 * Raised when the upgrade record is missing or cannot be read or written.
 */
public class UpgradeException extends Exception {

    private static final long serialVersionUID = 1L;

    public UpgradeException(String msg) {
        super(msg);
    }

    public UpgradeException(Exception e) {
        super(e);
    }

    public UpgradeException(String msg, Exception e) {
        super(msg, e);
    }
}
