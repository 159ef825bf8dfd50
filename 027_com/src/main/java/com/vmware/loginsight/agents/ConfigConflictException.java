/*
 * Checked exception with a message and an optional cause, both passed straight to Exception.
 */
package com.vmware.loginsight.agents;

public class ConfigConflictException extends Exception
{
   private static final long serialVersionUID = 1L;

   public ConfigConflictException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public ConfigConflictException(String message)
   {
      super(message);
   }

}
