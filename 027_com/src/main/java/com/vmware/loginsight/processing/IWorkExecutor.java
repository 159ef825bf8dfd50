/*
 * Declares one unit of work that runs through a single execute call, taking no arguments and
 * returning nothing.
 */
package com.vmware.loginsight.processing;

public interface IWorkExecutor {
    void execute();
}
