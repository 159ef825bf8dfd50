/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 */
package com.vmware.licensecheck;

import java.util.Calendar;

public final class ExpirationDateHelper {
   private ExpirationDateHelper() {
   }

   /** A licence without an expiration date never expires; one with a date expires when it is past. */
   public static boolean hasExpired(Calendar expirationDate) {
      return expirationDate != null && expirationDate.before(Calendar.getInstance());
   }
}
