/*
 * Callback receiving the executor and exit code after each waited-for run.
 */
package com.vmware.loginsight.commons.executor;

public interface IProcessObserver {
   void notifyWith(ProcessExecutor processExecutor, int exitCode);
}
