package com.vmware.loginsight.agents;

/**
 * Thrown when a request from an agent or an API client is missing data or holds invalid data.
 */
public class BadRequestException extends Exception
{
   private static final long serialVersionUID = 1L;

   public BadRequestException(String message)
   {
      super(message);
   }

}
