/*
 * Message-only LicenseException subtype, so callers can catch this license failure by its type.
 */
package com.vmware.loginsight.commons.license.exceptions;

public class CannotVerifyLicenseException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public CannotVerifyLicenseException(String message) {
        super(message);
    }
}
