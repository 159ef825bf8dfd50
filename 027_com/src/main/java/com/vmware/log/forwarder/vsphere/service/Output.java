/*
 * Holds either a result or an error message with its exception.
 */
package com.vmware.log.forwarder.vsphere.service;

public class Output<T> {
   private final T t;
   private final String error;
   private final Exception exception;

   public Output(T t) {
      this(t, null, null);
   }

   public Output(String error, Exception exception) {
      this(null, error, exception);
   }

   private Output(T t, String error, Exception exception) {
      this.t = t;
      this.error = error;
      this.exception = exception;
   }

   /**
    * Success depends only on error being null, so an error built with a null message still reports
    * success.
    */
   public boolean isSuccess() {
      return this.error == null;
   }

   public T getOutput() {
      return this.t;
   }

   public String getError() {
      return this.error;
   }

   public Exception getException() {
      return this.exception;
   }
}
