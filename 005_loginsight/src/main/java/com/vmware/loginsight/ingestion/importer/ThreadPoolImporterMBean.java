/*
 * Exposes adding and removing task handlers and reading the thread count.
 */
package com.vmware.loginsight.ingestion.importer;

public interface ThreadPoolImporterMBean {
    void addTaskHandler();
    void removeTaskHandler();
    int getNumberOfThreads();
}
