/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * Names of the entries of a dormant licence file, and the option bits of its Option entry.
 */
package com.vmware.licensecheck;

public final class DLFConstants {
   public static final String PRODUCT_ID = "ProductID";
   public static final String PRODUCT_VERSION = "ProductVersion";
   public static final String HASH = "Hash";
   public static final String HASH2 = "Hash2";
   public static final String OPTION = "Option";
   public static final String COUNT = "Count";
   public static final String EXPIRATION_DATE = "ExpirationDate";
   /** Expiration dates are written as yyyy-MM-dd. */
   public static final String DATE_FORMAT = "yyyy-MM-dd";

   /** Option bit: the licence also accepts serial numbers matching its Hash2 entry. */
   public static final int LICENSECHECK_OPTION_HASH2 = 0x1;

   private DLFConstants() {
   }
}
