/*
 * A checked IOException subtype offering message-only and message-with-cause constructors.
 */
package com.vmware.loginsight.ingestion;

import java.io.IOException;

public class StorageLockObtainFailedException extends IOException {
  private static final long serialVersionUID = 1L;

  public StorageLockObtainFailedException(String message) {
    super(message);
  }

  public StorageLockObtainFailedException(String message, Throwable cause) {
    super(message, cause);
  }
}
