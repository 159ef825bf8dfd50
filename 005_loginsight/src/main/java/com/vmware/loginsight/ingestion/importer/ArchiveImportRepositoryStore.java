package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;
import com.vmware.loginsight.repository.RepositoryStore;

import java.io.File;
import java.io.IOException;

/**
 * During importing from archive, all log entries from the archive go into
 * data buckets which are in the parent directory of the archive file.
 */
public class ArchiveImportRepositoryStore extends RepositoryStore {

    private final File file;

    public ArchiveImportRepositoryStore(File file) {
        this.file = file;
    }

    @Override
    public RepositoryDirectory getDirectory(BucketId bucketId) throws IOException {
        return Directories.openFSRepositoryDirectory(file.getParentFile());
    }

    @Override
    public boolean addBucket(BucketId bucketId) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support addBucket");
    }

    @Override
    public void deleteBucket(BucketId bucketId) {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not support deleteBucket");
    }
}
