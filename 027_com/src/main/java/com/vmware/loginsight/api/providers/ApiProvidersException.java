/*
 * Checked exception that carries an HTTP status category together with an ErrorBody describing the
 * failure. Each constructor sets the exception message and either builds an ErrorBody or takes
 * one, so getErrorBody never returns null. The nested HttpResponseCode enum pairs each constant
 * with a name string, a default message and a numeric HTTP status. Its lookups by name or by
 * number return null when nothing matches.
 */
package com.vmware.loginsight.api.providers;

import java.io.Serializable;

public class ApiProvidersException extends Exception {
   private static final long serialVersionUID = 258645896969504L;

   private final ApiProvidersException.HttpResponseCode httpResponseCode;
   private final ErrorBody errorBody;

   public ApiProvidersException(final HttpResponseCode responseCode, final String errorMessage) {
      super(errorMessage);
      this.httpResponseCode = responseCode;
      // Only the message is known here, so the body's error code and details stay null.
      this.errorBody = new ErrorBody(errorMessage, null, null);
   }

   public ApiProvidersException(final HttpResponseCode responseCode,
                                final ErrorBody.ErrorCode errorCode,
                                final String errorMessage)
   {
      // Delegates with null details; in the four-argument form the message comes last, after the
      // details.
      this(responseCode, errorCode, null, errorMessage);
   }

   public ApiProvidersException(final HttpResponseCode responseCode,
                                final ErrorBody.ErrorCode errorCode,
                                final Serializable errorDetails,
                                final String errorMessage)
   {
      super(errorMessage);
      this.httpResponseCode = responseCode;
      this.errorBody = new ErrorBody(errorMessage, errorCode, errorDetails);
   }

   public ApiProvidersException(final HttpResponseCode responseCode, final ErrorBody errorBody) {
      // The message is read from the body, so a null errorBody throws NullPointerException before
      // any field is set.
      super(errorBody.getErrorMessage());
      this.httpResponseCode = responseCode;
      this.errorBody = errorBody;
   }

   public ApiProvidersException.HttpResponseCode getHttpResponseCode() {
      return httpResponseCode;
   }

   public ErrorBody getErrorBody() {
      return errorBody;
   }

   /**
    * Every constant's code string equals its own constant name, so fromCode accepts the enum names
    * in any letter case.
    */
   public enum HttpResponseCode {
      BAD_REQUEST("BAD_REQUEST", "The operation is not supported.", 400),
      UNAUTHORIZED("UNAUTHORIZED", "The request requires user authentication.", 401),
      FORBIDDEN("FORBIDDEN", "Access forbidden.", 403),
      NOT_FOUND("NOT_FOUND", "The object could not be found.", 404),
      PROXY_AUTHENTICATION_REQUIRED("PROXY_AUTHENTICATION_REQUIRED", "Missing or invalid credentials.", 407),
      CONFLICT("CONFLICT", "Conflict with the current state of the resource.", 409),
      GONE("GONE", "The requested resource is no longer available.", 410),
      UNPROCESSABLE_ENTITY(
              "UNPROCESSABLE_ENTITY",
              "The request was well-formed but was unable to be followed due to semantic errors.",
              422),
      SSL_CERTIFICATE_ERROR("SSL_CERTIFICATE_ERROR", "SSL Certificate Error.", 495),
      BAD_GATEWAY("BAD_GATEWAY", "Received an invalid response from the upstream server.", 502),
      SERVICE_UNAVAILABLE(
              "SERVICE_UNAVAILABLE",
              "Unable to handle the request due to a temporary overloading of the server.",
              503),
      GATEWAY_TIMEOUT("GATEWAY_TIMEOUT", "Did not receive a timely response from the upstream server.", 504),
      INTERNAL_ERROR("INTERNAL_ERROR", "The operation has failed.", 500),
      ;

      private final String code;
      private final int statusCode;
      private final String errormessage;

      /**
       * The message comes before the status code here, which is not the order the fields are
       * declared in.
       */
      HttpResponseCode(String code, String errormessage, int statusCode) {
         this.code = code;
         this.errormessage = errormessage;
         this.statusCode = statusCode;
      }

      /**
       * Compares the code strings ignoring case, so "not_found" yields NOT_FOUND; a null or
       * unknown string returns null instead of throwing.
       */
      public static HttpResponseCode fromCode(String code) {
         if(null != code) {
            for (HttpResponseCode errorCode : HttpResponseCode.values()) {
               if (errorCode.getCode().equalsIgnoreCase(code)) {
                  return errorCode;
               }
            }
         }
         return null;
      }

      /**
       * Scans the constants for an equal status number, so 404 gives NOT_FOUND; a status with no
       * constant, such as 200, returns null. No two constants share a status, so the first match
       * is the only one.
       */
      public static HttpResponseCode fromStatusCode(int code) {
         for (HttpResponseCode errorCode : HttpResponseCode.values()) {
            if (errorCode.getStatusCode() == code) {
               return errorCode;
            }
         }
         return null;
      }

      public String getCode() {
         return code;
      }

      public int getStatusCode() {
         return statusCode;
      }

      public String getErrorMessage() {
         return errormessage;
      }

   }
   
}
