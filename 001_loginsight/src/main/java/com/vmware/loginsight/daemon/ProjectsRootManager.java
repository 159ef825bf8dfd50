/*
 * Daemon-side projects-root manager: parser setup only ensures that a parsers directory exists in
 * the data area, and backing up old data does nothing.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.daemon.shared.AbstractProjectsRootManager;

import java.io.File;

public class ProjectsRootManager extends AbstractProjectsRootManager {

    /**
     * Create parser directory if it doesn't exist.
     */
    @Override
    public void initializeParsers() {
        File parserDir = FileManager.getUnsafeFileInData("parsers");
        if (!parserDir.exists()) {
            parserDir.mkdirs();
        }
    }

    @Override
    protected void backupOldData() {
        // Nothing to back up
    }
}
