/*
 * Lists event forwarder error codes. ALREADY_EXISTS serializes exactly like
 * CloudForwarderError.ALREADY_EXISTS, because only the shared package and the constant name enter
 * the string.
 */
package com.vmware.loginsight.api.errors.forwarding;

import com.fasterxml.jackson.annotation.JsonValue;

public enum EventForwarderError {
  ALREADY_EXISTS,
  NOT_EXISTS,
  HIGH_VIP_DESTINATION,
  NODE_LOOPBACK,
  NAME_MUST_BE_UNIQUE;

  @JsonValue
  public String toValue() {
    return String.format("%s.%s", EventForwarderError.class.getPackage().getName(), this.toString()).toLowerCase();
  }
}
