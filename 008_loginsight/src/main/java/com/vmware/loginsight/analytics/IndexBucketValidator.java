/*
 * Answers whether a bucket id is valid through two private implementations chosen by factory
 * methods. defaultValidator hands every check to the given BucketIndex, while alwaysValid accepts
 * every bucket. Callers see only the abstract type. Each factory call creates a new instance.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.ingestion.BucketIndex;

public abstract class IndexBucketValidator {
    private static class BucketIndexBasedValiditor extends IndexBucketValidator {
        private final BucketIndex bucketIndex;

        public BucketIndexBasedValiditor(BucketIndex bucketIndex) {
            super();
            this.bucketIndex = bucketIndex;
        }

        @Override
        public boolean isValidBucket(BucketId bucketId) {
            return bucketIndex.isValidBucket(bucketId);
        }
    }

    private static class AlwaysValidValiditor extends IndexBucketValidator {
        @Override
        public boolean isValidBucket(BucketId bucketId) {
            return true;
        }
    }

    public abstract boolean isValidBucket(BucketId bucketId);

    public static IndexBucketValidator defaultValidator(BucketIndex bucketIndex) {
        return new BucketIndexBasedValiditor(bucketIndex);
    }

    public static IndexBucketValidator alwaysValid() {
        return new AlwaysValidValiditor();
    }
}
