/*
 * Certificate exception that can carry an array of X509 certificates, which callers read or
 * replace through the getter and setter.
 */
package com.vmware.loginsight.commons.exceptions;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CustomCertificateException extends CertificateException {
   private static final long serialVersionUID = -5039385741991923658L;

   /**
    * Null when built with the no-argument or message constructor. The array reference is stored
    * and returned as given, with no copy made.
    */
   private X509Certificate[] certificatesToAccept;

   public CustomCertificateException() { }

   public CustomCertificateException(String msg) { super(msg); }

   public CustomCertificateException(X509Certificate[] certificatesToAccept) {
       this.certificatesToAccept = certificatesToAccept;
   }

   public X509Certificate[] getCertificatesToAccept() {
      return certificatesToAccept;
   }

   public void setCertificatesToAccept(X509Certificate[] certificateToAccept) {
      this.certificatesToAccept = certificateToAccept;
   }
}
