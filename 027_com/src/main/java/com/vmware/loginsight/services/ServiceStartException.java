/*
 * An IOException subtype that carries only a message and adds no fields or behaviour of its own.
 */
package com.vmware.loginsight.services;

import java.io.IOException;

public class ServiceStartException extends IOException {
  private static final long serialVersionUID = 1L;

  public ServiceStartException(String message)
  {
    super(message);
  }
}
