package com.vmware.loginsight.daemon.shared;

import com.vmware.loginsight.commons.environment.FileManager;

import java.io.File;

/** An interface for the managing the projects root,
 * to be implemented differently to cover different use cases (upgrade, bootstrap).
 */
public abstract class AbstractProjectsRootManager {


    /** When called, the manager will backup the old projectsroot to a different location.
     *
     * @throws Exception
     */
    protected abstract void backupOldData() throws Exception;

    /**
     * Creates what the parsers need under the projects root.
     */
    public abstract void initializeParsers();


    /**
     * Creates the projects root and any missing parents. An existing path is left untouched.
     * Throws if mkdirs fails.
     */
    public void createProjectsDirectory() throws Exception {
        String location = FileManager.unsafeProjectsRootLocation();
        File projects = new File(location);
        if (!projects.exists()) {
            if (!projects.mkdirs()) {
                throw new Exception(String.format(
                        "Projects directory %s could not be created. " +
                                "Please check that permissions are correct."
                        , location));
            }
        }
    }
}
