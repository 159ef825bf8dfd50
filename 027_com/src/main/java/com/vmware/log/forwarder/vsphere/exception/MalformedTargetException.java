/*
 * Checked exception for a malformed target, built from a message, a cause, or both.
 */
package com.vmware.log.forwarder.vsphere.exception;

public class MalformedTargetException extends Exception {
   public MalformedTargetException(String msg) {
      super(msg);
   }

   public MalformedTargetException(String msg, Exception cause) {
      super(msg, cause);
   }

   public MalformedTargetException(Exception cause) {
      super(cause);
   }
}
