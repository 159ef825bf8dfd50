/*
 * Checked exception thrown by StoredResultsReader methods, built from either a cause or a message.
 */
package com.vmware.loginsight.prodcheck.service;

public class StoredResultsReaderException extends Exception {

    private static final long serialVersionUID = 1L;

    public StoredResultsReaderException(Throwable t) {
        super(t);
    }

    public StoredResultsReaderException(String msg) {
        super(msg);
    }
}
