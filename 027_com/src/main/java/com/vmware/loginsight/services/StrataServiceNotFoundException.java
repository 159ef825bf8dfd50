/*
 * Configuration error raised when a service process group cannot be found, built either from a
 * group name or from a ServiceName, whose display name is quoted, or left empty for null.
 */
package com.vmware.loginsight.services;

import com.vmware.loginsight.config.InvalidConfigException;

public class StrataServiceNotFoundException extends InvalidConfigException {
  private static final long serialVersionUID = 1L;

  public StrataServiceNotFoundException(String serviceName)
  {
    super("Could not find service process group named \"" + serviceName + "\"");
  }
  
  public StrataServiceNotFoundException(ServiceName serviceName)
  {
    super("Could not find service process group for service \"" + (serviceName == null ? "" : serviceName.getDisplayName()) + "\"");
  }
}
