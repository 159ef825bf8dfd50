/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * One dormant licence file, as the entries read from it.
 */
package com.vmware.licensecheck;

import java.util.Properties;

public class DormantLicense {
   private final Properties properties;

   public DormantLicense(Properties properties) {
      this.properties = properties;
   }

   public String getProperty(String name) {
      return properties.getProperty(name);
   }

   public String getProductName() {
      return getProperty(DLFConstants.PRODUCT_ID);
   }

   public String getProductVersion() {
      return getProperty(DLFConstants.PRODUCT_VERSION);
   }

   public String getHash() {
      return getProperty(DLFConstants.HASH);
   }

   public String getHash2() {
      return getProperty(DLFConstants.HASH2);
   }

   public String getPath() {
      return getProperty("_path");
   }
}
