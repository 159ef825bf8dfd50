/*
 * Lists log partitioning error codes, each written as lowercased package plus constant;
 * INVALID_ARCHIVE_LOCATION becomes
 * "com.vmware.loginsight.api.errors.partitioning.invalid_archive_location".
 */
package com.vmware.loginsight.api.errors.partitioning;

import com.fasterxml.jackson.annotation.JsonValue;

public enum LogPartitioningError {
  ALREADY_EXISTS,
  NOT_EXISTS,
  DISABLED_DEFAULT_PARTITION,
  EMPTY_ROUTING_FILTER,
  NON_EMPTY_ROUTING_FILTER,
  INVALID_ARCHIVE_LOCATION;

  @JsonValue
  public String toValue() {
    return String.format("%s.%s", LogPartitioningError.class.getPackage().getName(), this.toString()).toLowerCase();
  }
}
