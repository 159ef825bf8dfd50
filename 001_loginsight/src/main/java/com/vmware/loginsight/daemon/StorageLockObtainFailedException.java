/*
 * Checked IOException signalling that a storage lock could not be obtained, with or without an
 * underlying cause.
 */
package com.vmware.loginsight.daemon;

import java.io.IOException;

public class StorageLockObtainFailedException extends IOException {
    private static final long serialVersionUID = 1L;

    public StorageLockObtainFailedException(String message) {
        super(message);
    }

    public StorageLockObtainFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
