/*
 * Certificates (api/v1/certificate): the custom SSL certificate, trusted certificates and accepting
 * a server's certificate; and the time and NTP settings (api/v1/time). Each call is handed to
 * CertificateProvider or TimeProvider.
 */
package controllers;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.certificate.AcceptServerCertificateRequest;
import com.vmware.loginsight.api.providers.certificate.CertificateProvider;
import com.vmware.loginsight.api.providers.certificate.TrustCertificateRequest;
import com.vmware.loginsight.api.providers.time.TimeProvider;
import com.vmware.loginsight.api.providers.time.TimeRequest;

import play.mvc.Result;

public class CertificateController extends ApiController {

   public Result chain() {
      return call(() -> {
         user(request());
         return json(CertificateProvider.getInstance().getCertificateChain());
      });
   }

   /**
    * The body is the PEM text of the key and certificate chain.
    */
   public Result add() {
      return call(() -> {
         String pem = request().body().asText();
         if (pem == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "The request body must be text.");
         }
         CertificateProvider.getInstance().addCertificate(pem, user(request()));
         return ok();
      });
   }

   public Result trusted() {
      return call(() -> {
         user(request());
         return json(CertificateProvider.getInstance().getTrustedCertificates());
      });
   }

   public Result trustedOne(String thumbprint) {
      return call(() -> {
         user(request());
         return json(CertificateProvider.getInstance().getTrustedCertificate(thumbprint));
      });
   }

   public Result trust() {
      return call(() -> {
         CertificateProvider.getInstance().trustCertificate(body(request(), TrustCertificateRequest.class), user(request()));
         return ok();
      });
   }

   public Result untrust(String thumbprint) {
      return call(() -> {
         CertificateProvider.getInstance().deleteTrustedCertificate(thumbprint, user(request()));
         return ok();
      });
   }

   public Result accept() {
      return call(() -> {
         CertificateProvider.getInstance().acceptServerCertificate(body(request(), AcceptServerCertificateRequest.class),
               user(request()));
         return ok();
      });
   }

   public Result time() {
      return call(() -> {
         user(request());
         return json(TimeProvider.getInstance().getTime());
      });
   }

   public Result ntpConfig() {
      return call(() -> {
         user(request());
         return json(TimeProvider.getInstance().getNTPConfiguration());
      });
   }

   public Result setNtpConfig() {
      return call(() -> {
         user(request());
         TimeProvider.getInstance().setNTPConfig(body(request(), TimeRequest.class));
         return ok();
      });
   }

   public Result testNtp() {
      return call(() -> {
         user(request());
         return json(TimeProvider.getInstance().testNtpServers(body(request(), TimeRequest.class)));
      });
   }
}
