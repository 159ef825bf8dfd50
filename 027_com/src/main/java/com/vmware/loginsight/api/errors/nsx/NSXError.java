/*
 * Lists configuration and connectivity error codes. Jackson writes each as a lowercased
 * package-plus-constant string, and errorsMap supplies a message for each code.
 */
package com.vmware.loginsight.api.errors.nsx;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.EnumMap;

public enum NSXError {
  CONFIGURATION_DOES_NOT_EXIST,
  CONFIGURATION_ALREADY_EXISTS,
  NSX_MANAGER_CONNECTIVITY_ERROR,
  PROVIDER_CONFIGURATION_ERROR,
  UNKNOWN;

  /**
   * For example, UNKNOWN becomes "com.vmware.loginsight.api.errors.nsx.unknown".
   */
  @JsonValue
  public String toValue() {
    return String.format("%s.%s", NSXError.class.getPackage().getName(), this.toString()).toLowerCase();
  }

  /**
   * Filled by the initializer of an anonymous EnumMap subclass, and all five constants get a
   * message. The put order differs from the declaration order, but EnumMap still iterates in
   * declaration order.
   */
  public static EnumMap<NSXError, String> errorsMap = new EnumMap<NSXError, String>(NSXError.class) {
    private static final long serialVersionUID = -329467364906642552L;

    {
      put(NSXError.CONFIGURATION_ALREADY_EXISTS, "Configuration already exists.");
      put(NSXError.CONFIGURATION_DOES_NOT_EXIST, "Configuration does not exist.");
      put(NSXError.NSX_MANAGER_CONNECTIVITY_ERROR, "Failed to connect to NSX Manager");
      put(NSXError.PROVIDER_CONFIGURATION_ERROR, "Provider configuration error");
      put(NSXError.UNKNOWN, "Unknown error.");
    }
  };
}
