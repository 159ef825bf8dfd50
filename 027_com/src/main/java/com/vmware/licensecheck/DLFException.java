/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * A dormant licence file (DLF) could not be used. The error code tells why: 1 the path or file is
 * unusable, 2 a file is not a valid DLF, 3 no DLF was found, 4 the licence has expired.
 */
package com.vmware.licensecheck;

public class DLFException extends Exception {
   private final long errorCode;
   private final LicenseAttributes attributes;

   public DLFException(long errorCode, String message) {
      super(message);
      this.errorCode = errorCode;
      this.attributes = null;
   }

   public DLFException(long errorCode, LicenseAttributes attributes) {
      super(errorCode == 4L ? "The license has expired" : "License error " + errorCode);
      this.errorCode = errorCode;
      this.attributes = attributes;
   }

   public DLFException(Throwable cause) {
      super(cause.getMessage(), cause);
      this.errorCode = 1L;
      this.attributes = null;
   }

   public long getErrorCode() {
      return errorCode;
   }

   public LicenseAttributes getLicenseAttributes() {
      return attributes;
   }
}
