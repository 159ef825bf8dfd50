package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.ingestion.BucketStatusChangeContext;
import com.vmware.loginsight.ingestion.BucketStatusListener;
import com.vmware.loginsight.ingestion.BucketStatusListenerCallback;

/**
 * The purpose of this class is making a record of the archive stats,
 * such as archive size.
 */
public class IngestionMetricsBucketListener implements BucketStatusListener {

    /**
     * Records the repository size of the changed bucket as archive volume of its partition.
     *
     * @param bucketContext context of bucket, containing all metadata about a bucket that should be rotated and its new state
     * @param bucketCallback reference to bucket manager to be used to complete the request
     */
    @Override
    public void onBucketChange(BucketStatusChangeContext bucketContext, BucketStatusListenerCallback bucketCallback) {
        IngestionMetricsService.addArchiveVolume(bucketContext.getRepositorySize(), bucketContext.partitionId);
    }
}
