/*
 * Stand-in for the phone-home client library's AuditFileWritingFailedException, written from its callers here (the daemon's
 * phone-home reporters and the library's PhClientImpl): only the members they use. This stand-in
 * uploads nothing: PhClientBuilder's client writes each upload to a local folder (see PhRestClient).
 */
package com.vmware.ph.client.api.exceptions;

import java.io.IOException;

public class AuditFileWritingFailedException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AuditFileWritingFailedException(IOException cause) {
        super(cause);
    }
}
