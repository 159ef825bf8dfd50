/*
 * Part of the licence check library (stand-in written from its callers in this package and in LicenseCheck).
 * The library's own logging: loggers come from the LogFactory set with setLogFactory, by default
 * SimpleConsoleLogFactory.
 */
package com.vmware.licensecheck;

public abstract class Logger {
   private static volatile LogFactory logFactory = new SimpleConsoleLogFactory();

   public static void setLogFactory(LogFactory factory) {
      logFactory = factory;
   }

   public static Logger getLogger(Class<?> clazz) {
      return logFactory.getLogger(clazz);
   }

   public abstract void warn(String message);

   public abstract void debug(String message);

   public abstract void debug(String message, Throwable t);
}
