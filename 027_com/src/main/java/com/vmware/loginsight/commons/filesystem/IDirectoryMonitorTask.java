package com.vmware.loginsight.commons.filesystem;

/**
 * Represents an abstraction of an object that holds information about changes
 * to directories registered for monitoring.
 * 
 * @see IDirectoryMonitor
 * 
 */
public interface IDirectoryMonitorTask {
    /**
     * Get changes to the directory registered in the service of this object.
     * 
     * @return the changes to the directory since last poll.
     */
    DirectoryChanges pollEvents();
}
