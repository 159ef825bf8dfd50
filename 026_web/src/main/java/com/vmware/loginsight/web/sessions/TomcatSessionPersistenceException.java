/*
 * A checked exception for session persistence failures, built from a message, a cause or both;
 * every mock DAO method declares it.
 */
package com.vmware.loginsight.web.sessions;

public class TomcatSessionPersistenceException extends Exception {
    private static final long serialVersionUID = 1L;

    public TomcatSessionPersistenceException(String message, Throwable t) {
        super(message, t);
    }

    public TomcatSessionPersistenceException(Throwable t) {
        super(t);
    }

    public TomcatSessionPersistenceException(String message) {
        super(message);
    }
}
