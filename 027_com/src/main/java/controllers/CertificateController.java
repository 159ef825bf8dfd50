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
import com.vmware.loginsight.rbac.Capability;

import play.mvc.Result;

/**
 * There are three capability pairs: SSL_CONFIG for the custom certificate, CERTIFICATES for
 * trusted certificates and accepting server certificates, and TIME_CONFIG for NTP. Reading the
 * time itself needs only a session.
 */
public class CertificateController extends ApiController {

   private static final Capability VIEW_SSL = Capability.fromPermission(Capability.SSL_CONFIG,
         Capability.Access.VIEW);
   private static final Capability EDIT_SSL = Capability.fromPermission(Capability.SSL_CONFIG,
         Capability.Access.EDIT);
   private static final Capability VIEW_CERTIFICATES = Capability.fromPermission(Capability.CERTIFICATES,
         Capability.Access.VIEW);
   private static final Capability EDIT_CERTIFICATES = Capability.fromPermission(Capability.CERTIFICATES,
         Capability.Access.EDIT);
   private static final Capability VIEW_TIME = Capability.fromPermission(Capability.TIME_CONFIG,
         Capability.Access.VIEW);
   private static final Capability EDIT_TIME = Capability.fromPermission(Capability.TIME_CONFIG,
         Capability.Access.EDIT);

   public Result chain() {
      return call(() -> {
         user(request(), VIEW_SSL);
         return json(CertificateProvider.getInstance().getCertificateChain());
      });
   }

   /**
    * The body is the PEM text of the key and certificate chain.
    */
   public Result add() {
      return call(() -> {
         // asText gives null for a body that is not text. That is refused with 400 before the
         // session is checked, so an unauthenticated caller sending JSON gets 400, not 401.
         String pem = request().body().asText();
         if (pem == null) {
            throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, "The request body must be text.");
         }
         // The EDIT_SSL capability is checked only after the PEM text has been read.
         CertificateProvider.getInstance().addCertificate(pem, user(request(), EDIT_SSL));
         return ok();
      });
   }

   public Result trusted() {
      return call(() -> {
         user(request(), VIEW_CERTIFICATES);
         return json(CertificateProvider.getInstance().getTrustedCertificates());
      });
   }

   public Result trustedOne(String thumbprint) {
      return call(() -> {
         user(request(), VIEW_CERTIFICATES);
         // The thumbprint path segment is passed to the provider as-is, with no format check here.
         return json(CertificateProvider.getInstance().getTrustedCertificate(thumbprint));
      });
   }

   public Result trust() {
      return call(() -> {
         CertificateProvider.getInstance().trustCertificate(body(request(), TrustCertificateRequest.class), user(request(), EDIT_CERTIFICATES));
         return ok();
      });
   }

   public Result untrust(String thumbprint) {
      return call(() -> {
         // Removing a trusted certificate needs EDIT_CERTIFICATES, the same capability as adding
         // one.
         CertificateProvider.getInstance().deleteTrustedCertificate(thumbprint, user(request(), EDIT_CERTIFICATES));
         return ok();
      });
   }

   public Result accept() {
      return call(() -> {
         // Accepting a server's certificate is guarded by the trusted-certificates capability, not
         // the SSL one, and the body is parsed first.
         CertificateProvider.getInstance().acceptServerCertificate(body(request(), AcceptServerCertificateRequest.class),
               user(request(), EDIT_CERTIFICATES));
         return ok();
      });
   }

   public Result time() {
      return call(() -> {
         // The time is readable with any valid session; no capability is needed.
         user(request());
         return json(TimeProvider.getInstance().getTime());
      });
   }

   public Result ntpConfig() {
      return call(() -> {
         user(request(), VIEW_TIME);
         return json(TimeProvider.getInstance().getNTPConfiguration());
      });
   }

   public Result setNtpConfig() {
      return call(() -> {
         // Here the capability is checked first and the user is not passed on; setNTPConfig
         // receives only the body.
         user(request(), EDIT_TIME);
         TimeProvider.getInstance().setNTPConfig(body(request(), TimeRequest.class));
         return ok();
      });
   }

   public Result testNtp() {
      return call(() -> {
         user(request(), EDIT_TIME);
         // The NTP test takes the same TimeRequest body as saving, and the provider's result comes
         // back as JSON.
         return json(TimeProvider.getInstance().testNtpServers(body(request(), TimeRequest.class)));
      });
   }
}
