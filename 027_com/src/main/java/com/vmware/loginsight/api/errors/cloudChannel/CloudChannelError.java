/*
 * Lists cloud channel error codes. toLowerCase also lowers the package, so CLOUD_CHANNEL_NOT_FOUND
 * becomes "com.vmware.loginsight.api.errors.cloudchannel.cloud_channel_not_found".
 */
package com.vmware.loginsight.api.errors.cloudChannel;

import com.fasterxml.jackson.annotation.JsonValue;

public enum CloudChannelError {
  CLOUD_CHANNEL_ALREADY_EXISTS,
  CLOUD_CHANNEL_NOT_FOUND,
  CLOUD_CHANNEL_API_USER_FAILS;

  @JsonValue
  public String toValue() {
    return String.format("%s.%s", CloudChannelError.class.getPackage().getName(), this.toString()).toLowerCase();
  }
}
