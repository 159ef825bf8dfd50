package com.vmware.loginsight.commons.filesystem;

import java.io.IOException;

/**
 * Exception thrown when a write attempt on a file fails because there is no
 * space left available.
 */
public class DiskOutOfSpaceException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * Extends IOException, so callers that already handle IO failures also catch this.
     */
    public DiskOutOfSpaceException(String message) {
        super(message);
    }

    public DiskOutOfSpaceException() {
        super("No available space left on disk.");
    }
}
