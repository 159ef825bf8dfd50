package com.vmware.loginsight.api.providers.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;

import org.junit.Test;

public class CertificateProviderTest {

   @Test
   public void acceptingWithoutAHostIsRefused() throws Exception {
      try {
         CertificateProvider.getInstance().acceptServerCertificate(new AcceptServerCertificateRequest(), null);
         fail("a certificate was accepted for no host");
      } catch (ApiProvidersException e) {
         assertEquals(HttpResponseCode.BAD_REQUEST, e.getHttpResponseCode());
      }
   }
}
