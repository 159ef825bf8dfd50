/*
 * Stand-in for the phone-home client library's PhClientException, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api.exceptions;

public class PhClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public PhClientException(String message) {
        super(message);
    }
}
