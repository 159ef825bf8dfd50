/*
 * A plain success answer for a response body: one message, as {"message": ...}.
 */
package com.vmware.loginsight.api.providers;

public class SuccessBody
{
   private final String message;

   public SuccessBody(String message) {
      this.message = message;
   }

   public String getMessage() {
      return message;
   }
}
