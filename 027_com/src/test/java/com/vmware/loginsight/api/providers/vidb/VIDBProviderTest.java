/*
 * Checks that a VIDB connection test fails with an ApiProvidersException carrying BAD_REQUEST when
 * the request names no host.
 */
package com.vmware.loginsight.api.providers.vidb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.vidb.request.VIDBRequest;

import org.junit.Test;

public class VIDBProviderTest {

   @Test
   public void testingWithoutAHostIsRefused() throws Exception {
      try {
         // The VIDBRequest is passed as constructed, with nothing set, and the second argument is
         // null.
         VIDBProvider.getInstance().testConnection(new VIDBRequest(), null);
         fail("VIDB was tested without a host");
      } catch (ApiProvidersException e) {
         assertEquals(HttpResponseCode.BAD_REQUEST, e.getHttpResponseCode());
      }
   }
}
