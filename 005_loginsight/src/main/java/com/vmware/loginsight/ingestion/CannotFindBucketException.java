/*
 * IOException reporting a bucket that could not be found, with its ID in the message.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;

import java.io.IOException;

public class CannotFindBucketException extends IOException {
   public CannotFindBucketException(BucketId bucketId) {
      super("Cannot find bucket " + bucketId);
   }
}
