/*
 * Defines the single agent error code, which Jackson writes as
 * "com.vmware.loginsight.api.errors.agent.section_exists".
 */
package com.vmware.loginsight.api.errors.agent;

import com.fasterxml.jackson.annotation.JsonValue;

public enum AgentError {
  SECTION_EXISTS;

  @JsonValue
  public String toValue() {
    return String.format("%s.%s", AgentError.class.getPackage().getName(), this.toString()).toLowerCase();
  }
}
