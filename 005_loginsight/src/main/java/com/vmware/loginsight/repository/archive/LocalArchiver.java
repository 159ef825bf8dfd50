/*
 * Archives buckets into a directory on the local file system, resolved under the projects root
 * location. The base directory must already exist; only the per-bucket subdirectory below it is
 * created here.
 */
package com.vmware.loginsight.repository.archive;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Logger;

/**
 * {@link FSArchiver} with local directory as destination.
 *
 */
public class LocalArchiver extends FSArchiver {
    private static final Logger logger = CustomLogger.getLogger(LocalArchiver.class);

    public final String destination;

    public LocalArchiver(String destination) {
        this.destination = destination;
    }

    @Override
    protected String setUpDestination(BucketId bucketId) throws IOException {
        String dir = FileUtils.joinUnsafely(FileManager.unsafeProjectsRootLocation(), destination);
        // A missing base directory fails the archive instead of being created.
        if (!(new File(dir).exists() && new File(dir).isDirectory())) {
            throw new IOException("Invalid archiving destination (not exist or not a directory): " + dir);
        }

        String path = FileUtils.join(dir, archiveDirName(bucketId));
        // An existing bucket directory is reused with a warning, and files copied into it replace
        // those of the same name.
        if (new File(path).exists()) {
            logger.warn("Archive destination already exists: " + path);
        } else if (!new File(path).mkdirs()) {
            throw new IOException("Unable to create archive destination: " + path);
        }
        logger.info("Archiving repository bucket " + bucketId + " to " + path);
        return path;
    }

    /**
     * Nothing was mounted or opened, so there is nothing to release.
     */
    @Override
    protected void tearDownDestination(BucketId bucketId) {
        // Do nothing
    }
}
