/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * Audit record of the serial numbers checked: their attributes as "name=value" lines. The state
 * can be saved (getState) and given back later (setState); isDirty tells whether it changed since.
 */
package com.vmware.licensecheck;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Properties;

public class LicenseHandle {
   private final Properties audit = new Properties();
   private boolean dirty;

   public synchronized void setState(String state) {
      audit.clear();
      try {
         audit.load(new StringReader(state));
      } catch (IOException e) {
         throw new IllegalArgumentException("Unreadable license state", e);
      }
      dirty = false;
   }

   public synchronized String getState() {
      StringWriter out = new StringWriter();
      for (String name : audit.stringPropertyNames()) {
         out.write(name + "=" + audit.getProperty(name) + "\n");
      }
      dirty = false;
      return out.toString();
   }

   public synchronized boolean isDirty() {
      return dirty;
   }

   synchronized void record(Map<String, String> attributes) {
      for (Map.Entry<String, String> e : attributes.entrySet()) {
         Object old = audit.setProperty(e.getKey(), e.getValue());
         dirty |= !e.getValue().equals(old);
      }
   }
}
