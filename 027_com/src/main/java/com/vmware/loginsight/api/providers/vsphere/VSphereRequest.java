/*
 * Holds the body of a vSphere create or update request and checks it before use. Both validators
 * chain declarative checks in ValidationErrors, run them against this object, and throw one
 * BAD_REQUEST ApiProvidersException that carries every collected field error rather than only the
 * first. The POST check also covers hostname, username and password, which the PUT check leaves
 * out, so an update may omit them.
 */
package com.vmware.loginsight.api.providers.vsphere;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;

import java.util.Arrays;
import java.util.List;

public class VSphereRequest {
   /**
    * Fixed-size list from Arrays.asList, also read by BatchConfigureEsxiRequest. The entries are
    * lowercase, and that class lowercases its input before comparing.
    */
   public static final List<String> LIST_OF_ALLOWED_PROTOCOLS = Arrays.asList("udp", "tcp", "ssl");
   /**
    * Defaults to false, so a body that omits acceptCert reads as false rather than null.
    */
   private Boolean acceptCert = false;
   private String hostname;
   private String username;
   private String password;
   private String syslogProtocol;
   private String target;
   private Boolean vsphereEventsEnabled;
   private Boolean configureEsxiHostsAutomatically;
   private String userTags;

   public void validateVSpherePostRequest() throws ApiProvidersException {
      ValidationErrors vErrors = new ValidationErrors().hostname("hostname", true).required("username")
            .password("password", true, false, false).requiredOf("acceptCert", Boolean.class, false)
            .isInSet("syslogProtocol", LIST_OF_ALLOWED_PROTOCOLS, false, false)
            .isInSet("target", ApiProvidersHelper.getVipAddresses(), false, false)
            .requiredOf("vsphereEventsEnabled", Boolean.class, false)
            .requiredOf("configureEsxiHostsAutomatically", Boolean.class, false).isValidUserTags("userTags", false)
            .validate(this);
      if (vErrors.getErrors().size() > 0) {
         throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
               ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
      }
   }

   public void validateVSpherePutRequest() throws ApiProvidersException {
      ValidationErrors vErrors = new ValidationErrors().requiredOf("acceptCert", Boolean.class, false)
            .isInSet("syslogProtocol", LIST_OF_ALLOWED_PROTOCOLS, false, false)
            .isInSet("target", ApiProvidersHelper.getVipAddresses(), false, false)
            .requiredOf("vsphereEventsEnabled", Boolean.class, false)
            .requiredOf("configureEsxiHostsAutomatically", Boolean.class, false).isValidUserTags("userTags", false)
            .validate(this);
      if (vErrors.getErrors().size() > 0) {
         throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
               ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
      }
   }

   public Boolean getAcceptCert() {
      return acceptCert;
   }

   public void setAcceptCert(Boolean acceptCert) {
      this.acceptCert = acceptCert;
   }

   public String getHostname() {
      return hostname;
   }

   public void setHostname(String hostname) {
      this.hostname = hostname;
   }

   public String getUsername() {
      return username;
   }

   public void setUsername(String username) {
      this.username = username;
   }

   public String getSyslogProtocol() {
      return syslogProtocol;
   }

   public void setSyslogProtocol(String syslogProtocol) {
      this.syslogProtocol = syslogProtocol;
   }

   public String getTarget() {
      return target;
   }

   public void setTarget(String target) {
      this.target = target;
   }

   public Boolean getVsphereEventsEnabled() {
      return vsphereEventsEnabled;
   }

   public void setVsphereEventsEnabled(Boolean vsphereEventsEnabled) {
      this.vsphereEventsEnabled = vsphereEventsEnabled;
   }

   public Boolean getConfigureEsxiHostsAutomatically() {
      return configureEsxiHostsAutomatically;
   }

   public void setConfigurEsxiHostsAutomatically(Boolean value) {
      this.configureEsxiHostsAutomatically = value;
   }

   public String getUserTags() {
      return userTags;
   }

   public void setUserTags(String value) {
      this.userTags = value;
   }

   public void setPassword(String password) {
      this.password = password;
   }

   /**
    * Named without the get prefix, so Jackson's default getter detection does not output the
    * password. getPasswordSet exposes only whether a password was supplied.
    */
   public String showPassword() {
      return password;
   }

   /**
    * Derived from the password field instead of stored: false for null or empty, true otherwise.
    * It changes as soon as setPassword is called.
    */
   public Boolean getPasswordSet() {
      return StringUtils.notEmpty(this.password);
   }
}
