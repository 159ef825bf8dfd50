/*
 * Lists log mask error codes. Jackson writes each one lowercased with its package, so
 * INCORRECT_SELECTOR becomes "com.vmware.loginsight.api.errors.logmask.incorrect_selector".
 */
package com.vmware.loginsight.api.errors.logMask;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LogMaskError {
  ALREADY_EXISTS,
  NOT_EXISTS,
  NAME_PATTERN_ERROR,
  NAME_MUST_BE_UNIQUE,
  INCORRECT_APPLY_LOGS_FILTER_EXPRESSION,
  INCORRECT_SELECTOR;

  @JsonValue
  public String toValue() {
    return String.format("%s.%s", LogMaskError.class.getPackage().getName(), this.toString()).toLowerCase();
  }
}
