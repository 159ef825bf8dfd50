/*
 * Creates a new SimpleConsoleLogger for every requested class, passing along the date format
 * chosen at construction when one was given.
 */
package com.vmware.licensecheck;

public class SimpleConsoleLogFactory implements LogFactory {
  private String dateFormat;
  
  public SimpleConsoleLogFactory() {
    this.dateFormat = null;
  }

  // A null date format makes the loggers use the default SimpleConsoleLogger constructor.
  public SimpleConsoleLogFactory(String dateFormat) {
    this.dateFormat = dateFormat;
  }

  public Logger getLogger(Class<?> clazz) {
    if (this.dateFormat != null) {
      return new SimpleConsoleLogger(clazz, this.dateFormat);
    } else {
      return new SimpleConsoleLogger(clazz);
    } 
  }
}
