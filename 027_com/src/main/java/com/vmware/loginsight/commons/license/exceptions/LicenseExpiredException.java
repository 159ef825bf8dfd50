/*
 * Message-only LicenseException subtype, so callers can catch this license failure by its type.
 */
package com.vmware.loginsight.commons.license.exceptions;

public class LicenseExpiredException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public LicenseExpiredException(String message) {
        super(message);
    }
}
