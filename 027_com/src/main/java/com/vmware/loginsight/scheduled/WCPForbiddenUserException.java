/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.vmware.loginsight.scheduled;

@SuppressWarnings("serial")
class WCPForbiddenUserException extends Exception {
    public WCPForbiddenUserException(final String message) {
        super(message);
    }
}
