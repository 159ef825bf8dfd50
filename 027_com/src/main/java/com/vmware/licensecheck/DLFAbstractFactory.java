/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * Common part of the licence sources: keeps the licences that belong to the product name and
 * version asked for (either may be null, meaning any).
 */
package com.vmware.licensecheck;

import java.util.Properties;
import java.util.Vector;

public abstract class DLFAbstractFactory {
   private String productName;
   private String productVersion;
   private String encoding;

   public void setProductName(String productName) {
      this.productName = productName;
   }

   public void setProductVersion(String productVersion) {
      this.productVersion = productVersion;
   }

   public void setEncoding(String encoding) {
      this.encoding = encoding;
   }

   public String getEncoding() {
      return encoding;
   }

   protected boolean matchFilters(DormantLicense dlf) {
      return (productName == null || productName.equals(dlf.getProductName()))
            && (productVersion == null || productVersion.equals(dlf.getProductVersion()));
   }

   protected void addLicense(Vector<DormantLicense> dlfs, Properties prop) {
      if (prop == null) {
         return;
      }
      DormantLicense dlf = new DormantLicense(prop);
      if (matchFilters(dlf)) {
         dlfs.add(dlf);
      }
   }

   protected void addLicense(Vector<DormantLicense> dlfs, Vector<Properties> props) {
      for (Properties prop : props) {
         addLicense(dlfs, prop);
      }
   }
}
