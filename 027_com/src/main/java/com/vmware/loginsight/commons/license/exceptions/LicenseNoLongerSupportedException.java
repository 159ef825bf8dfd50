/*
 * Message-only LicenseException subtype, so callers can tell this license failure apart by its
 * type alone.
 */
package com.vmware.loginsight.commons.license.exceptions;

public class LicenseNoLongerSupportedException extends LicenseException {
    private static final long serialVersionUID = 1L;

    public LicenseNoLongerSupportedException(String message) {
        super(message);
    }
}
