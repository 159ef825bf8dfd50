package com.vmware.loginsight.commons.filesystem;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * Represents an abstraction of a thread that checks for changes of files in
 * directories registered via an instance of this class.
 * 
 */
public interface IDirectoryMonitor {
    /**
     * Register a directory for monitoring. The directory has to exist. If
     * already registered, it will be unregistered and registered again.
     * 
     * @param dir
     *            the directory to monitor
     * @param policy
     *            the {@link MonitoringPolicy} to use for this directory's
     *            monitoring
     * @return the {@link IDirectoryMonitorTask} instance associated with the
     *         registered directory or null if directory could not be
     *         registered
     */
    IDirectoryMonitorTask register(String dir, MonitoringPolicy policy);

    /**
     * See {@link #register(String, MonitoringPolicy)}
     */
    IDirectoryMonitorTask register(File dir, MonitoringPolicy policy);

    /**
     * Unregister a directory
     * 
     * @param dir
     *            the directory to be unregistered if registered, do nothing
     *            otherwise.
     */
    void unregisterDirectory(String dir);

    /**
     * See {@link #unregisterDirectory(String)}
     */
    void unregisterDirectory(File dir);

    /**
     * Stop this monitor
     */
    void shutdown();

    /**
     * Retrieves and removes tasks associated with a directory that has changed,
     * returning {@code null} if none are present.
     * 
     * @return the task of a changed directory, or null
     */
    IDirectoryMonitorTask poll();

    /**
     * Retrieves and removes tasks associated with a directory that has changed,
     * waiting up to the specified wait time if necessary for a file system
     * change to occur.
     * 
     * @param timeout the maximum time to wait
     * @param unit the unit of the timeout
     * @return the task of a changed directory, or null
     * @throws InterruptedException
     */
    IDirectoryMonitorTask poll(long timeout, TimeUnit unit)
            throws InterruptedException;

    /**
     * Retrieves and removes tasks associated with a directory that has changed,
     * waiting if necessary until one becomes available.
     * 
     * @return the task of a changed directory
     * @throws InterruptedException
     */
    IDirectoryMonitorTask take() throws InterruptedException;
}
