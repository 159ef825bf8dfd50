/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * What a licence grants: option bits, the licensed count (0 means unlimited) and the expiration
 * date (null means permanent), plus the attributes of the serial number that matched it.
 */
package com.vmware.licensecheck;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseAttributes {
   private final int option;
   private final int count;
   private final Calendar expirationDate;
   private final Map<String, String> serialAttributes = new LinkedHashMap<String, String>();

   public LicenseAttributes(int option, int count, Calendar expirationDate) {
      this.option = option;
      this.count = count;
      this.expirationDate = expirationDate;
   }

   public int getOption() {
      return option;
   }

   public int getCount() {
      return count;
   }

   public Calendar getExpirationDate() {
      return expirationDate;
   }

   public boolean isExpired() {
      return ExpirationDateHelper.hasExpired(expirationDate);
   }

   public Map<String, String> getSerialAttributes() {
      return serialAttributes;
   }

   public void addSerialAttributes(Map<String, String> atts, LicenseHandle handle) {
      serialAttributes.putAll(atts);
      handle.record(atts);
   }
}
