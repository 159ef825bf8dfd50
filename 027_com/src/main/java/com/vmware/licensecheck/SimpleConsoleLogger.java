/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * Writes warnings to the standard error stream, each line stamped with the time and the class
 * name; debug lines are written only when the system property licensecheck.debug is true.
 */
package com.vmware.licensecheck;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SimpleConsoleLogger extends Logger {
   private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

   private final String name;
   private final String dateFormat;

   public SimpleConsoleLogger(Class<?> clazz) {
      this(clazz, DEFAULT_DATE_FORMAT);
   }

   public SimpleConsoleLogger(Class<?> clazz, String dateFormat) {
      this.name = clazz.getName();
      this.dateFormat = dateFormat;
   }

   @Override
   public void warn(String message) {
      print("WARN", message, null);
   }

   @Override
   public void debug(String message) {
      debug(message, null);
   }

   @Override
   public void debug(String message, Throwable t) {
      if (Boolean.getBoolean("licensecheck.debug")) {
         print("DEBUG", message, t);
      }
   }

   private synchronized void print(String level, String message, Throwable t) {
      System.err.println(new SimpleDateFormat(dateFormat).format(new Date()) + " " + level + " " + name + " - " + message);
      if (t != null) {
         t.printStackTrace(System.err);
      }
   }
}
