/*
 * Stand-in for the phone-home client library's Bug, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.exceptions;

/** A failure that can only come from a programming error. */
public class Bug extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public Bug(String message, Throwable cause) {
        super(message, cause);
    }
}
