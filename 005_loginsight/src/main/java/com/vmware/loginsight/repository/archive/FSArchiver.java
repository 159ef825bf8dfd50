/*
 * Archives a bucket by copying each of its files byte for byte into a directory that subclasses
 * prepare and release. archive calls setUpDestination once, copyFile for each file, then
 * tearDownDestination in a finally block. Teardown therefore also runs when a copy fails, and the
 * exception still propagates.
 */
package com.vmware.loginsight.repository.archive;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;

/**
 * Synchronous archiver that writes files sequentially.
 */
public abstract class FSArchiver extends Archiver {
    private static final Logger logger = CustomLogger.getLogger(FSArchiver.class);

    protected static final int BUFFER_SIZE = 8192;

    @Override
    public boolean archive(RepositoryDirectory dir, BucketId bucketId) throws IOException {
        String[] files = dir.listAll();
        // An empty bucket is reported as archived without setting up a destination.
        if (files == null || files.length == 0) {
            logger.warn("Archiving skipped as no file exists in " + dir);
            return true;
        }

        String path = setUpDestination(bucketId);
        try {
            for (String f : files) {
                copyFile(dir, f, path);
            }
        } finally {
            tearDownDestination(bucketId);
        }

        return true;
    }

    protected abstract String setUpDestination(BucketId bucketId) throws IOException;

    protected abstract void tearDownDestination(BucketId bucketId) throws IOException;

    protected void copyFile(RepositoryDirectory dir, String file, String path) throws IOException {
        IndexInput input = null;
        BufferedOutputStream output = null;
        try {
            input = dir.openInput(file, IOContext.READ);
            output = new BufferedOutputStream(createOutputStream(file, path));

            byte[] buffer = new byte[BUFFER_SIZE];
            long total = input.length();
            // Copies in chunks of BUFFER_SIZE, with the last chunk holding the remainder. A
            // 20000-byte file is read as 8192, 8192 and 3616 bytes. An exactly 8192-byte file is
            // read as a single chunk through the else branch.
            for (long start = 0; start < total; ) {
                int len;
                if (start + BUFFER_SIZE < total) {
                    len = BUFFER_SIZE;
                } else {
                    len = (int) (total - start);
                }
                input.readBytes(buffer, 0, len);
                output.write(buffer, 0, len);
                start += len;
            }
        } finally {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * FileOutputStream without append truncates an existing file of the same name, so rerunning an
     * archive into the same directory overwrites earlier copies.
     */
    protected OutputStream createOutputStream(String file, String path) throws IOException {
        return new FileOutputStream(new File(FileUtils.join(path, file)));
    }
}
