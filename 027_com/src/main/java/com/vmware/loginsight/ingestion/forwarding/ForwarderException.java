/*
 * Checked exception carrying a localized message for forwarding target test failures.
 */
package com.vmware.loginsight.ingestion.forwarding;

public class ForwarderException extends Exception {

    private static final long serialVersionUID = -1264429973403925772L;
    
    public ForwarderException() {
    }

    public ForwarderException(String message) {
        super(message);
    }
}
