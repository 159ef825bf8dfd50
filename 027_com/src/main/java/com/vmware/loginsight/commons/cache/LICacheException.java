/*
 * Checked, message-only exception that LICacheManager throws when adding a cache fails.
 */
package com.vmware.loginsight.commons.cache;

public class LICacheException extends Exception {

   private static final long serialVersionUID = 1L;

   public LICacheException(String msg) {
      super(msg);
   }
}
