/*
 * Describes a request to trust the certificate that a remote server presents, given as hostname,
 * port and certificate provider name. The JSON constructor fills in a default port and turns the
 * provider name into an enum value. validateRequest checks hostname and port before
 * CertificateProvider connects to the server.
 */
package com.vmware.loginsight.api.providers.certificate;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.CertificateUtils;

import java.io.Serializable;

public class AcceptServerCertificateRequest implements Serializable
{
   private static final long serialVersionUID = 4070998331856934186L;

   private String hostname;
   /**
    * An Integer rather than an int, so setPort(null) or the no-arg constructor leaves it null; the
    * 443 default is applied only in the JSON constructor.
    */
   private Integer port;
   private String certificateProvider;
   /**
    * Derived from certificateProvider only in the JSON constructor; setCertificateProvider does
    * not recompute it, so the two change together only through the constructor or through both
    * setters.
    */
   private CertificateUtils.CertificateProvider certificateProviderType;

   /**
    * Leaves every field null, including port and the provider type.
    */
   public AcceptServerCertificateRequest()
   {

   }

   /**
    * A null port becomes 443. The hostname is kept as given. A JSON body binds through this
    * constructor, so the provider type is set for it too.
    */
   @JsonCreator
   public AcceptServerCertificateRequest(@JsonProperty("hostname") String hostname, @JsonProperty("port") Integer port,
         @JsonProperty("certificateProvider") String certificateProvider)
   {
      this.hostname = hostname;
      this.certificateProvider = certificateProvider;
      if (port == null)
         this.port = 443;
      else
         this.port = port;
      try
      {
         // valueOf needs the exact, case-sensitive enum constant name, so a differently cased or
         // unknown name throws IllegalArgumentException and reaches the catch.
         certificateProviderType = certificateProvider != null ? CertificateUtils.CertificateProvider.valueOf(certificateProvider) : CertificateUtils.CertificateProvider.UNKNOWN;
      } catch (Exception e)
      {
         // Any failure to match maps to UNKNOWN, so a bad provider name never rejects the request.
         certificateProviderType = CertificateUtils.CertificateProvider.UNKNOWN;
      }
   }

   public String getHostname()
   {
      return hostname;
   }

   public void setHostname(String hostname)
   {
      this.hostname = hostname;
   }

   public Integer getPort()
   {
      return port;
   }

   public void setPort(Integer port)
   {
      this.port = port;
   }

   public String getCertificateProvider()
   {
      return certificateProvider;
   }

   public void setCertificateProvider(String certificateProvider)
   {
      this.certificateProvider = certificateProvider;
   }

   public CertificateUtils.CertificateProvider getCertificateProviderType()
   {
      return certificateProviderType;
   }

   public void setCertificateProviderType(CertificateUtils.CertificateProvider certificateProviderType)
   {
      this.certificateProviderType = certificateProviderType;
   }

   public void validateRequest() throws ApiProvidersException
   {
      // Problems with hostname and port are gathered into one list, so the caller gets every bad
      // field in a single response.
      ValidationErrors errors = new ValidationErrors()
         .hostname("hostname", true)
         .range("port", 1, 65536, false)
         .validate(this);

      // One or more errors produce a BAD_REQUEST with FIELD_ERROR that carries the full list; an
      // empty list lets the method return normally.
      if (errors.getErrors().size() > 0)
      {
         throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
               ErrorBody.ErrorCode.FIELD_ERROR,
               errors.getErrors(),
               "Some fields have incorrect values");
      }
   }
}
