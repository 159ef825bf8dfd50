/*
 * Message-only LicenseException subtype, so callers can catch this license failure by its type.
 */
package com.vmware.loginsight.commons.license.exceptions;

public class LicenseFormatException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public LicenseFormatException(String message) {
        super(message);
    }
}
