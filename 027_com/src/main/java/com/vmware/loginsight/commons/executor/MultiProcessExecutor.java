/*
 * Groups ProcessExecutor instances and applies settings, start calls and status checks to each one
 * in the order they were added. Settings such as the working directory, observers and environment
 * variables reach only executors already added, so executors must be added first. Processes start
 * one after another with a sleep between them. The status checks return false as soon as any
 * executor is still busy.
 */
package com.vmware.loginsight.commons.executor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MultiProcessExecutor {

   private List<ProcessExecutor> executors = new ArrayList<ProcessExecutor>();
   public static final int DEFAULT_INTERVAL_IN_MILLI_SEC = 500;

   public void addExecutor(ProcessExecutor processExecutor) {
      executors.add(processExecutor);
   }

   public void setWorkingDir(File workingDir) {
      for (ProcessExecutor executor : executors) {
         executor.setWorkingDir(workingDir);
      }
   }

   public void addSelfRestartingObservers() {
      for (ProcessExecutor executor : executors) {
         executor.registerObserver(new SelfRestartObserver());
      }
   }

   /**
    * A null name or value is ignored rather than passed on to the executors.
    */
   public void addEnvironmentVar(String name, String value) {
      if (name == null || value == null) {
         return;
      }
      for (ProcessExecutor executor : executors) {
         executor.addEnvironmentVar(name, value);
      }
   }

   public void addEnvironmentVars(Map<String, String> vars) {
      if (vars == null) {
         return;
      }
      for (ProcessExecutor executor : executors) {
         executor.addEnvironmentVars(vars);
      }
   }

   public void startProcesses() throws IOException {
      startProcesses(DEFAULT_INTERVAL_IN_MILLI_SEC);
   }

   public void startProcesses(int intervalInMilliSec) throws IOException {
      //start all the execution processes
      for (ProcessExecutor executor : executors) {
         executor.startProcess();
         try {
            // The pause follows every start, including the last, so n executors take about n times
            // the interval. An interruption only ends the current pause early, and the loop
            // carries on.
            Thread.sleep(intervalInMilliSec);
         } catch (InterruptedException e) {
            // do nothing:
            // no need to worry about Interrupted thread here
         }
      }
   }

   public boolean haveAllFinished() {
      for (ProcessExecutor executor : executors) {
         if (executor.isRunning()) {
            return false;
         }
      }
      return true;
   }

   protected boolean haveAllFinishedRedirecting() {
      for (ProcessExecutor executor : executors) {
         if (!executor.finishedRedirecting()) {
            return false;
         }
      }
      return true;
   }

   /**
    * Start daemon processes: each executor's startDaemonProcessAndCheck
    * is called in turn, waiting the default interval between them.
    *
    * @throws ExecutorException if the startDaemonProcessAndCheck fails for
    * one of the process executors.
    * @throws IOException if the process cannot be created
    */
   public void startDaemonProcessesAndCheck() throws IOException, ExecutorException {
      startDaemonProcessesAndCheck(DEFAULT_INTERVAL_IN_MILLI_SEC);
   }

   public void startDaemonProcessesAndCheck(int intervalInMilliSec) throws IOException, ExecutorException {
      for (ProcessExecutor executor : executors) {
         // Stops at the first daemon that fails its check. Executors before it are left as they
         // are, and those after it are never started.
         if (!executor.startDaemonProcessAndCheck()) {
            throw new ExecutorException("Daemon " + executor.toString() + " failed to start.");
         }
         try {
            Thread.sleep(intervalInMilliSec);
         } catch (InterruptedException e) {
            // Do nothing.
         }
      }
   }
   
   /**
    * Runs each executor to completion in turn and returns the first non-zero exit code, or zero if
    * all succeed or the list is empty. Once one executor fails, the later ones are skipped.
    */
   public int startProcessesInOrderAndWait() throws IOException{
      int ret = 0;
      for (ProcessExecutor executor : executors) {
         ret = executor.startProcessAndWait();
         if(ret != 0)
            break;
      }
      return ret;
   }
}
