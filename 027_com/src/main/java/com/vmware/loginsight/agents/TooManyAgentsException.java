/*
 * Checked exception that AgentManager throws when a new agent would pass the hard agent limit.
 */
package com.vmware.loginsight.agents;

public class TooManyAgentsException extends Exception
{
   private static final long serialVersionUID = 1L;

   public TooManyAgentsException(String message, Throwable cause)
   {
      super(message, cause);
   }

   public TooManyAgentsException(String message)
   {
      super(message);
   }

}
