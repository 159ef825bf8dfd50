/*
 * A checked IOException subtype with message-only and message-with-cause constructors.
 */
package com.vmware.loginsight.ingestion;

import java.io.IOException;

public class InvalidBucketException extends IOException {
  private static final long serialVersionUID = 1L;

  public InvalidBucketException(String message) {
    super(message);
  }

  public InvalidBucketException(String message, Throwable cause) {
    super(message, cause);
  }
}
