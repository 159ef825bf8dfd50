/*
 * Holds an API error as a message, an enum code and optional details, and turns it into a JSON
 * object for a response body. Details come either as a ready-made JsonNode or as any Serializable
 * value. toJson uses the JsonNode when it is present and otherwise converts the Serializable value
 * with Jackson's valueToTree. Any null part is left out of the JSON instead of being written as
 * null. toString returns the same JSON text, so logs show exactly what a client would receive.
 */
package com.vmware.loginsight.api.providers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;

public class ErrorBody implements Serializable
{

   /**
    * Fixed serial version, so Java-serialized instances stay readable as long as the field layout
    * does not change.
    */
   private static final long serialVersionUID = 1320816261500971212L;

   /**
    * Enum type for API provider error codes.
    */
   public enum ErrorCode {
      // general base errors
      LIMIT_ERROR,
      FIELD_ERROR,
      TEST_ERROR,
      JSON_FORMAT_ERROR,
      LICENSE_ERROR,
      VSPHERE_INTEGRATION_ERROR,
      VROPS_INTEGRATION_ERROR,
      UPGRADE_ERROR,
      SEARCH_ERROR,
      AGENT_ERROR,
      // RBAC base errors
      RBAC_COMMON_ERROR,
      RBAC_USERS_ERROR,
      RBAC_GROUPS_ERROR,
      RBAC_ADGROUPS_ERROR,
      RBAC_DATASETS_ERROR,
      RBAC_VIDM_GROUPS_ERROR,
      RBAC_VIDB_GROUPS_ERROR,
      //auth providers base errors
      AUTH_PROVIDER_ERROR,
      //security service base errors
      SECURITY_ERROR,
      //deployment service base errors
      DEPLOYMENT_ERROR,
      SUPPORT_BUNDLE_ERROR,
      VIP_ERROR,
      LOAD_BALANCER_ERROR,
      //VIDM service base errors
      VIDM_ERROR,
      VIDB_ERROR,
      //AD service base errors
      AD_ERROR,
      WEBHOOK_ERROR,
      WEB_PROXY_ERROR,
      SMTP_ERROR,
      //SEARCH service base errors
      QUERY_ERROR,
      //CERTIFICATES service base errors
      CERTIFICATE_PEM_FORMAT_ERROR,
      CERTIFICATE_FILE_INVALID,
      CERTIFICATE_UPDATE_ERROR,
      //NSX integration
      NSX_INTEGRATION_ERROR,
      NSX_MANAGER_CONNECTIVITY_ERROR,
      NO_CONFIGURATION_ERROR,
      //SSL Service base errors
      SSL_ERROR,
      CERTIFICATE_PURPOSE_ERROR,
   }

   /**
    * Key names in the JSON built by toJson; they are protected so subclasses can write the same
    * keys.
    */
   protected static final String ERROR_MESSAGE_FIELD = "errorMessage";
   protected static final String ERROR_CODE_FIELD = "errorCode";
   protected static final String ERROR_DETAILS_FIELD = "errorDetails";

   private String errorMessage;
   private ErrorCode errorCode;
   private Serializable errorDetails;
   /**
    * Ready-made details. When set, toJson writes this node instead of converting errorDetails.
    */
   private JsonNode errorDetailsJsonNode;

   public ErrorBody() {
   }

   public ErrorBody(String errorMessage, ErrorCode errorCode, Serializable errorDetails) {
      this.errorMessage = errorMessage;
      this.errorCode = errorCode;
      this.errorDetails = errorDetails;

      // Leaves the JSON-node form unset, so toJson falls back to converting errorDetails.
      errorDetailsJsonNode = null;
   }

   public ErrorBody(String errorMessage, ErrorCode errorCode, Serializable errorDetails, JsonNode errorDetailsJsonNode) {
      this.errorMessage = errorMessage;
      this.errorCode = errorCode;
      this.errorDetails = errorDetails;
      this.errorDetailsJsonNode = errorDetailsJsonNode;
   }

   public String getErrorMessage() {
      return this.errorMessage;
   }

   public void setErrorMessage(String errorMessage) {
      this.errorMessage = errorMessage;
   }

   public ErrorCode getErrorCode() {
      return this.errorCode;
   }

   public void setErrorCode(ErrorCode errorCode) {
      this.errorCode = errorCode;
   }

   public Serializable getErrorDetails() {
      return this.errorDetails;
   }

   public void setErrorDetails(Serializable errorDetails) {
      this.errorDetails = errorDetails;
   }

   public JsonNode getErrorDetailsJsonNode() {
      return this.errorDetailsJsonNode;
   }

   public void setErrorDetailsJsonNode(JsonNode errorDetailsJsonNode) {
      this.errorDetailsJsonNode = errorDetailsJsonNode;
   }

   /**
    * Builds a new ObjectNode on every call, so later changes through the setters show up in the
    * next call.
    */
   public JsonNode toJson() {
      ObjectMapper mapper = new ObjectMapper();
      ObjectNode errorBody = mapper.createObjectNode();

      if (this.errorMessage != null) {
         errorBody.put(ERROR_MESSAGE_FIELD, this.errorMessage);
      }

      if (this.errorCode != null) {
         // The enum does not override toString, so the constant's name is written; for example
         // SEARCH_ERROR becomes "errorCode":"SEARCH_ERROR".
         errorBody.put(ERROR_CODE_FIELD, this.errorCode.toString());
      }

      // When both detail forms are set, only the JsonNode is written and the Serializable value is
      // ignored.
      if (this.errorDetailsJsonNode != null) {
         errorBody.set(ERROR_DETAILS_FIELD, this.errorDetailsJsonNode);
      } else if (this.errorDetails != null) {
         // valueToTree maps the value the way Jackson maps a bean, so only properties that Jackson
         // can see appear. A value it cannot convert raises IllegalArgumentException.
         errorBody.set(ERROR_DETAILS_FIELD, mapper.valueToTree(this.errorDetails));
      }

      // Example: message "bad input", code LIMIT_ERROR and no details give {"errorMessage":"bad
      // input","errorCode":"LIMIT_ERROR"}.
      return errorBody;
   }

   @Override
   public String toString() {
      return toJson().toString();
   }

}
