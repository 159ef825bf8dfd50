/*
 * Unchecked wrapper for a failure to create a near-real-time searcher; toString prefixes the
 * standard exception text with the bucket id.
 */
package com.vmware.loginsight.indices;

import com.vmware.loginsight.commons.BucketId;

public class CreateNRTSearcherException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final BucketId bucketId;

    public CreateNRTSearcherException(BucketId b, Throwable t) {
        super(t);
        bucketId = b;
    }

    @Override
    public String toString() {
        return "Bucket: " + bucketId.toString() + " " + super.toString();
    }
}
