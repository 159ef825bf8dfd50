/*
 * Archives buckets onto an NFS export by mounting it at a per-bucket mount point, copying files
 * under it through FSArchiver and unmounting afterwards. setUpDestination and tearDownDestination
 * derive the same mount point from the bucket uuid, which lets teardown find the mount without
 * stored state.
 */
package com.vmware.loginsight.repository.archive;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.Logger;

/**
 * {@link FSArchiver} where files are written through NFS destinations.
 *
 */
public class NfsArchiver extends FSArchiver {
    private static final Logger logger = CustomLogger.getLogger(NfsArchiver.class);

    public final String server;
    public final String port;
    public final String serverPath;

    public NfsArchiver(String server, String port, String serverPath) {
        this.server = server;
        this.port = port;
        this.serverPath = serverPath;
    }

    private static String getBucketMountPoint(BucketId bucketId) {
        return FileUtils.join(FileUtils.getNfsMountLocation(), bucketId.getUuid());
    }

    @Override
    protected String setUpDestination(BucketId bucketId) throws IOException {
        String mountPoint = getBucketMountPoint(bucketId);

        File mountDir = new File(mountPoint);
        // The mkdirs result is not checked. An unmount is attempted at this point before the
        // configured server, port and path are mounted.
        mountDir.mkdirs();
        FileUtils.umount(mountPoint, true);

        if (!FileUtils.mountNfs(server, port, serverPath, mountDir)) {
            throw new IOException("Failed to mount NFS archive location.");
        }

        String path = FileUtils.join(mountPoint, archiveDirName(bucketId));
        if (new File(path).exists()) {
            logger.warn("Archive destination already exists: " + path);
        } else if (!new File(path).mkdirs()) {
            throw new IOException("Unable to create archive destination: " + path);
        }
        logger.info("Archiving repository bucket " + bucketId + ") to " + path);

        return path;
    }

    @Override
    protected void tearDownDestination(BucketId bucketId) throws IOException {
        String mountPoint = getBucketMountPoint(bucketId);

        boolean umounted = false;
        // Makes up to three unmount attempts, sleeping 1 << i seconds after each failure: 1000,
        // 2000 and 4000 ms, about 7 seconds in all when every attempt fails. An interrupt restores
        // the flag and stops retrying.
        for (int i = 0; i < 3; i++) {
            umounted = FileUtils.umount(mountPoint, false);
            if (umounted) {
                break;
            }

            long pause = (1 << i) * 1000;
            logger.trace("Retrying umount in " + pause);
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // The mount point directory is removed only after a successful unmount. A failed unmount
        // only logs a warning and does not throw, so archive still returns true.
        if (umounted) {
            new File(mountPoint).delete();
        } else {
            logger.warn("Failed to unmount " + mountPoint);
        }
    }
}
