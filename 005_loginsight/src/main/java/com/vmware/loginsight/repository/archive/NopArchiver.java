/*
 * Archives nothing: archive reports success without reading the directory or the bucket.
 */
package com.vmware.loginsight.repository.archive;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;

public class NopArchiver extends Archiver {
    @Override
    public boolean archive(RepositoryDirectory dir, BucketId bucketId) {
        return true;
    }
}
