/*
 * Lists license error codes, each serialized by Jackson as a lowercased package-plus-constant
 * string such as "com.vmware.loginsight.api.errors.license.expired".
 */
package com.vmware.loginsight.api.errors.license;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LicenseError {
  EXPIRED,
  ALREADY_EXISTS,
  WRONG,
  NOT_EXISTS;

  @JsonValue
  public String toValue() {
    return String.format("%s.%s", LicenseError.class.getPackage().getName(), this.toString()).toLowerCase();
  }
}
