/*
 * Lists log filter error codes. Jackson writes each one lowercased with its package, so
 * INCORRECT_FILTER becomes "com.vmware.loginsight.api.errors.logfilter.incorrect_filter".
 */
package com.vmware.loginsight.api.errors.logFilter;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LogFilterError {
  ALREADY_EXISTS,
  NOT_EXISTS,
  NAME_PATTERN_ERROR,
  NAME_MUST_BE_UNIQUE,
  INCORRECT_FILTER;

  @JsonValue
  public String toValue() {
    return String.format("%s.%s", LogFilterError.class.getPackage().getName(), this.toString()).toLowerCase();
  }
}
