/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * A serial number is malformed or matches no dormant licence.
 */
package com.vmware.licensecheck;

public class SerialNumException extends Exception {
   public SerialNumException(String message) {
      super(message);
   }
}
