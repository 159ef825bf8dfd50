/*
 * Migration step that empties the on-disk ingestion queue directory under the projects root, the
 * same var/ingestion location the disk-backed parsing queue uses. It deletes each entry found
 * directly inside that directory and only logs a warning when a deletion fails, so the migration
 * carries on.
 */
package com.vmware.loginsight.ingestion.importer.queue;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.database.BaseMigrationTask;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.logging.log4j.Logger;

public class CleanUpIngestionQueueMigrationTask extends BaseMigrationTask {
    private static final Logger logger = CustomLogger.getLogger(CleanUpIngestionQueueMigrationTask.class);

    public void execute(Database database) throws CustomChangeException {
        File diskDir = new File(FileUtils.join(new String[]{
                FileManager.unsafeProjectsRootLocation(),
                "var",
                "ingestion"}));
        if (diskDir.exists() && diskDir.isDirectory()) {
            File[] files = diskDir.listFiles();
            // listFiles returns null on an I/O error, which is treated like an empty directory.
            if (files != null && files.length > 0) {
                logger.info("Clean up existing ingestion queue files");
                for (File f : files) {
                    // Deletion is not recursive, so a non-empty subdirectory fails here and is
                    // only logged.
                    if (!f.delete()) {
                        logger.warn("Failed to remove ingestion queue file " + f.getPath());
                    }
                }
            }
        }
    }
}
