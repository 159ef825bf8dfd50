/*
 * Checks that testing NTP servers with an empty request fails with an ApiProvidersException
 * carrying BAD_REQUEST.
 */
package com.vmware.loginsight.api.providers.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;

import org.junit.Test;

public class TimeProviderTest {

   @Test
   public void testingNoServersIsRefused() throws Exception {
      try {
         // The TimeRequest is passed exactly as constructed, with no server set on it.
         TimeProvider.getInstance().testNtpServers(new TimeRequest());
         fail("NTP servers were tested without any");
      } catch (ApiProvidersException e) {
         assertEquals(HttpResponseCode.BAD_REQUEST, e.getHttpResponseCode());
      }
   }
}
