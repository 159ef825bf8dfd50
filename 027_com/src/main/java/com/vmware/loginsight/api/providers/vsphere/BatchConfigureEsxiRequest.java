/*
 * Validates a request to configure or unconfigure syslog on a list of ESXi hosts in one call.
 * validate first runs the declarative field checks on this object and, if any fail, throws a
 * BAD_REQUEST carrying all collected per-field errors. Only after those pass does it check the
 * protocol against the allowed list shared with VSphereRequest.
 */
package com.vmware.loginsight.api.providers.vsphere;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.util.List;
import java.util.UUID;

public class BatchConfigureEsxiRequest {
   private UUID uuid;
   private Boolean configure;
   private List<String> esxiHosts;
   private String syslogProtocol;

   public void validate() throws ApiProvidersException {
      ValidationErrors vErrors = new ValidationErrors().requiredOf("configure", Boolean.class, true)
            .requiredOf("syslogProtocol", String.class, false).isListOfHostnames("esxiHosts", true, true).validate(this);
      if (!vErrors.getErrors().isEmpty()) {
         // Throwing here ends validate before the protocol check. A request with both a bad host
         // and a bad protocol therefore reports only the field errors.
         throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
               ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
      }
      // The protocol is checked only when configure is true and a protocol was given, and it is
      // lowercased first. So "TCP" passes and "smtp" throws, while with configure false any
      // protocol string is accepted.
      if (getConfigure() && getSyslogProtocol() != null
            && !VSphereRequest.LIST_OF_ALLOWED_PROTOCOLS.contains(getSyslogProtocol().toLowerCase())) {
         throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
               ErrorBody.ErrorCode.FIELD_ERROR,
               "Invalid protocol ' " + getSyslogProtocol() + "' specified in the request.",
               "Some fields have incorrect values");
      }
   }

   /**
    * @return the uuid
    */
   public UUID getUuid() {
      return uuid;
   }

   /**
    * @param uuid the uuid to set
    */
   public void setUuid(UUID uuid) {
      this.uuid = uuid;
   }

   /**
    * @return the configure
    */
   public Boolean getConfigure() {
      return configure;
   }

   /**
    * @param configure the configure to set
    */
   public void setConfigure(Boolean configure) {
      this.configure = configure;
   }

   /**
    * @return the esxiHosts
    */
   public List<String> getEsxiHosts() {
      return esxiHosts;
   }

   /**
    * @param esxiHosts the esxiHosts to set
    */
   public void setEsxiHosts(List<String> esxiHosts) {
      this.esxiHosts = esxiHosts;
   }

   /**
    * @return the syslogProtocol
    */
   public String getSyslogProtocol() {
      return syslogProtocol;
   }

   /**
    * @param syslogProtocol the syslogProtocol to set
    */
   public void setSyslogProtocol(String syslogProtocol) {
      this.syslogProtocol = syslogProtocol;
   }

}
