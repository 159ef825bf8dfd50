package com.vmware.loginsight.api.providers.forwarding;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

import play.libs.Json;

public class CloudForwarderRequestTest {

   /**
    * A PATCH that changes only the worker count, leaving out cloudChannelId, passes validation.
    */
   @Test
   public void patchWithoutChannelIdIsValid() throws Exception {
      CloudForwarderRequest request = Json.fromJson(Json.parse("{\"workerCount\":2}"), CloudForwarderRequest.class);
      request.setMethod("PATCH");
      assertFalse(request.getValidationErrors().hasErrors());
   }
}
