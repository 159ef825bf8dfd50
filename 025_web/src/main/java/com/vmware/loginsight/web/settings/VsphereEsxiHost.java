/*
 * Describes one ESXi host for syslog configuration: its identity and version, whether it is
 * configured and with which protocol, and error or warning text with structured details. toString
 * gives a compact line, and toJsonObject builds a JSON object that merges os and version into one
 * string. The nested CodeParamsPair holds a code and parameter strings and can be parsed from
 * JSON.
 */
package com.vmware.loginsight.web.settings;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.SyslogProtocol;
import com.vmware.loginsight.commons.json.JsonUtils;

public class VsphereEsxiHost {

  private String hostname;
  private String os;
  private String version;
  private String build;

  /**
   * Boxed so it can be unknown; toJsonObject leaves out the configured key while it is null.
   */
  private Boolean configured;
  private SyslogProtocol syslogProtocol;
  /**
   * Jackson binds this under the property errorMessage, but toJsonObject writes it as error.
   */
  private String error;
  private CodeParamsPair errorDetails;

  private String warning;
  private CodeParamsPair warningDetails;
  /**
   * Primitive flags default to false and are always written by toJsonObject.
   */
  private boolean unsupported;
  private boolean disconnected;

  public boolean getUnsupported() {
    return unsupported;
  }

  public void setUnsupported(boolean unsupported) {
    this.unsupported = unsupported;
  }

  public String getHostname() {
    return hostname;
  }
  public boolean getDisconnected() {
    return disconnected;
  }
  public void setDisconnected(boolean disconnected) {
    this.disconnected = disconnected;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getBuild() {
    return build;
  }

  public void setBuild(String build) {
    this.build = build;
  }



  public Boolean getConfigured() {
    return configured;
  }

  public void setConfigured(Boolean configured) {
    this.configured = configured;
  }

  public SyslogProtocol getSyslogProtocol() {
    return syslogProtocol;
  }

  public void setSyslogProtocol(SyslogProtocol syslogProtocol) {
    this.syslogProtocol = syslogProtocol;
  }

  public String getOs() {
    return os;
  }

  public void setOs(String os) {
    this.os = os;
  }

  @Override
  public String toString() {
    // A null protocol prints as the text null; others use their internal name, not the enum
    // constant name.
    return String.format("[hostname=%s version=%s os=%s build=%s protocol=%s]",hostname, version, os, build, syslogProtocol != null ? syslogProtocol.getInternalName() : "null");
  }

  @JsonProperty("errorMessage")
  public String getError() {
    return error;
  }

  @JsonProperty("errorMessage")
  public void setError(String error) {
    this.error = error;
  }

  public String getWarning() {
    return warning;
  }

  public void setWarning(String warning) {
    this.warning = warning;
  }
  public String getCombinedVersionString() {
    // Example: os "VMware ESXi" and version "6.7.0" join to "VMware ESXi 6.7.0", which the prefix
    // check below cuts to "ESXi 6.7.0".
    String v = StringUtils.safeString(os) + " " + StringUtils.safeString(version);
    final String tag = "VMware ";
    if (v.startsWith(tag)) {
      // Remove the redundant "VMware " at the beginning.
      v = v.substring(tag.length());
    }
    // Trim drops the space left by the join when os or version is empty.
    return v.trim();
  }

  public ObjectNode toJsonObject() {
    ObjectNode hostObj = JsonUtils.newObject();
    hostObj.put("hostname", hostname);
    hostObj.put("version", getCombinedVersionString());
    if (configured != null) {
      hostObj.put("configured", configured);
    }
    // A missing protocol is sent as an empty string; otherwise the constant name is used, unlike
    // toString.
    hostObj.put("syslogProtocol", syslogProtocol == null ? "" : syslogProtocol.name());
    hostObj.put("unsupported", getUnsupported());
    hostObj.put("disconnected", getDisconnected());
    hostObj.put("error", error);
    // Converts the detail beans through their getters into JSON trees holding code and params.
    ObjectMapper mapper = new ObjectMapper();
    hostObj.set("errorDetails", mapper.convertValue(errorDetails, JsonNode.class));
    hostObj.put("warning", warning);
    hostObj.set("warningDetails", mapper.convertValue(warningDetails, JsonNode.class));
    hostObj.put("build", build);

    return hostObj;
  }
  public CodeParamsPair getErrorDetails() {
    return errorDetails;
  }
  public void setErrorDetails(CodeParamsPair errorDetails) {
    this.errorDetails = errorDetails;
  }
  public CodeParamsPair getWarningDetails() {
    return warningDetails;
  }
  public void setWarningDetails(CodeParamsPair warningDetails) {
    this.warningDetails = warningDetails;
  }
  public static class CodeParamsPair {
    private final static String PARAMS = "params";
    /**
     * The JSON field read into code is named key, not code.
     */
    private final static String KEY = "key";
    private final static String CODE = "code";

    private String code;
    private String[] params;
    public String getCode() {
      return code;
    }
    public void setCode(String code) {
      this.code = code;
    }
    public String[] getParams() {
      return params;
    }
    public void setParams(String[] params) {
      this.params = params;
    }

    /**
     * Returns null for null, empty-string or empty-object input; otherwise reads an optional
     * params array and the key field.
     */
    public static CodeParamsPair fromJson(String json) {
      if (json == null || json.equals("")) {
        return null;
      }
      ObjectNode obj = JsonUtils.parseToObject(json);
      if (obj == null || obj.size() == 0) {
        return null;
      }

      CodeParamsPair pair = new CodeParamsPair();
      // Starts empty so a missing params field yields zero params rather than null.
      pair.params = new String[0];

      JsonNode paramsNode = obj.get(PARAMS);
      if(paramsNode != null) {
        // Assumes params is an array; any other JSON type makes this cast throw
        // ClassCastException.
        ArrayNode array = (ArrayNode)paramsNode;
        pair.params = new String[array.size()];
        for(int i = 0; i < array.size(); i++) {
          JsonNode node = array.get(i);

          // textValue returns null for non-text elements such as numbers, so entries can still be
          // null.
          pair.params[i] = node == null ? "" : node.textValue();
        }
      }

      pair.code = JsonUtils.getString(obj, KEY);

      return pair;
    }
  }
}
