/*
 * Checked exception for failures in this code, such as a malformed event-type field value or an
 * unknown event type.
 */
package com.vmware.loginsight.spock.util;

public class SpockException extends Exception {

   private static final long serialVersionUID = 1L;

   public SpockException() {
      super();
   }
   
   public SpockException(String msg) {
      super(msg);
   }
   
   public SpockException(Throwable x) {
      super(x);
   }

   public SpockException(String msg, Throwable x) {
      super(msg, x);
   }
}
