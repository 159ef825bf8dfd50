/*
 * Checked exception that carries only a message, with no cause or extra fields.
 */
package com.vmware.loginsight.daemon.upgrade;

public class RemoteUpgradeException extends Exception {

    private static final long serialVersionUID = -6129550004970337736L;

    public RemoteUpgradeException( String message ) {
        super( message );
    }

}
