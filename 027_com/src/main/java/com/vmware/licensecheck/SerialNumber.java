/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * A decoded serial number: its normalized text and the attributes it carries.
 */
package com.vmware.licensecheck;

import java.util.Collections;
import java.util.Map;

public class SerialNumber {
   private final String serial;
   private final Map<String, String> atts;

   SerialNumber(String serial, Map<String, String> atts) {
      this.serial = serial;
      this.atts = Collections.unmodifiableMap(atts);
   }

   public String getSerial() {
      return serial;
   }

   public Map<String, String> getAtts() {
      return atts;
   }
}
