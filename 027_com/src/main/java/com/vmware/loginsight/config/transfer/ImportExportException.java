/*
 * Checked exception built from either a message or a wrapped cause, never both; with a cause, the
 * message comes from the cause.
 */
package com.vmware.loginsight.config.transfer;

/**
 * Exporting or importing the configuration failed.
 */
public class ImportExportException extends Exception {
    private static final long serialVersionUID = 1L;

    public ImportExportException(String message) {
        super(message);
    }

    public ImportExportException(Throwable cause) {
        super(cause);
    }
}
