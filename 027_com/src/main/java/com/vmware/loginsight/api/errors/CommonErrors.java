/*
 * Groups two sets of error codes, one for field validation and one for connection tests, each
 * written by Jackson as a lowercase string of package plus constant name.
 */
package com.vmware.loginsight.api.errors;

import com.fasterxml.jackson.annotation.JsonValue;

public class CommonErrors {

  public enum FieldErrors {
    FIELD_REQUIRED,
    FIELD_PASSWORD_NOT_SECURE,
    FIELD_VALUE_DOESNT_MATCH_PATTERN,
    FIELD_VALUE_IS_OUT_OF_RANGE,
    FIELD_VALUE_DUPLICATE,
    FIELD_VALUE_NOT_FOUND,
    FIELD_VALUE_SHOULD_BE_ONE_OF,
    FIELD_VALUES_ARE_OVERLAPPED,
    FIELD_VALUES_MAX_DELTA_EXCEEDED,
    FIELD_WRONG_TYPE_VALUE;

    /**
     * A nested enum reports the enclosing package, so FIELD_REQUIRED becomes
     * "com.vmware.loginsight.api.errors.field_required", with no enum name in the string.
     */
    @JsonValue
    public String toValue() {
      return String.format("%s.%s", FieldErrors.class.getPackage().getName(), this.toString()).toLowerCase();
    }
  }

  public enum TestErrors {
    WRONG_CREDENTIALS,
    HOST_UNREACHABLE,
    HOST_CONNECTION_PROBLEM;

    @JsonValue
    public String toValue() {
      return String.format("%s.%s", TestErrors.class.getPackage().getName(), this.toString()).toLowerCase();
    }
  }
}
