/*
 * Calls LicensesProvider.addLicense with a new LicenseRequest, whose key is never set, and a null
 * second argument. The test expects an ApiProvidersException with 400 rather than an accepted key.
 */
package com.vmware.loginsight.api.providers.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.commons.license.LicenseRequest;

import org.junit.Test;

public class LicensesProviderTest {

   @Test
   public void anEmptyKeyIsRefused() throws Exception {
      try {
         LicensesProvider.getInstance().addLicense(new LicenseRequest(), null);
         fail("an empty licence key was taken");
      } catch (ApiProvidersException e) {
         assertEquals(HttpResponseCode.BAD_REQUEST, e.getHttpResponseCode());
      }
   }
}
