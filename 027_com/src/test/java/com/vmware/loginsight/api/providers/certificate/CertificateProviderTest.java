/*
 * Checks CertificateProvider's accept path in two ways. A request with no hostname is refused with
 * 400. A JSON body bound to AcceptServerCertificateRequest yields an alias made of the provider
 * type, an underscore and the hostname.
 */
package com.vmware.loginsight.api.providers.certificate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.commons.CertificateUtils;

import org.junit.Test;

import play.libs.Json;

public class CertificateProviderTest {

   @Test
   public void acceptingWithoutAHostIsRefused() throws Exception {
      try {
         // A new request has no hostname set, and the second argument is null.
         CertificateProvider.getInstance().acceptServerCertificate(new AcceptServerCertificateRequest(), null);
         fail("a certificate was accepted for no host");
      } catch (ApiProvidersException e) {
         assertEquals(HttpResponseCode.BAD_REQUEST, e.getHttpResponseCode());
      }
   }

   /**
    * A body bound as the accept route binds it names the certificate's alias after the given
    * provider, or UNKNOWN without one.
    */
   @Test
   public void acceptedBodyNamesItsProvider() {
      assertEquals("VSPHERE_h", alias("{\"hostname\":\"h\",\"port\":8443,\"certificateProvider\":\"VSPHERE\"}"));
      // Without certificateProvider the type falls back to UNKNOWN, so host h gives UNKNOWN_h.
      assertEquals("UNKNOWN_h", alias("{\"hostname\":\"h\",\"port\":8443}"));
   }

   private static String alias(String body) {
      // Binds the body with Play's Json; port is bound but takes no part in the alias.
      AcceptServerCertificateRequest request = Json.fromJson(Json.parse(body), AcceptServerCertificateRequest.class);
      return CertificateUtils.constructCertificateAlias(request.getCertificateProviderType(), request.getHostname());
   }
}
