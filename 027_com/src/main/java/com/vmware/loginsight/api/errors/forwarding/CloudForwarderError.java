/*
 * Lists cloud forwarder error codes, written by Jackson as lowercased package plus constant, such
 * as "com.vmware.loginsight.api.errors.forwarding.not_found".
 */
package com.vmware.loginsight.api.errors.forwarding;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CloudForwarderError {
  ALREADY_EXISTS,
  NOT_FOUND;

  @JsonValue
  public String toValue() {
    return String.format("%s.%s", CloudForwarderError.class.getPackage().getName(), this.toString()).toLowerCase();
  }
}
