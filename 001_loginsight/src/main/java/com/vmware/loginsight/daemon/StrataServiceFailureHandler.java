/*
 * Turns a dead child process, or an uncaught exception in any thread, into a daemon shutdown and
 * process exit. notifyWith reacts to a child's exit. uncaughtException sorts the throwable: some
 * kinds are logged and ignored, an Error exits at once, and anything else triggers shutdown from a
 * new thread. Both paths use the daemon's shuttingDown flag, so failures seen once a shutdown is
 * under way are only logged. Services are stopped only when serviceProcesses is non-null.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.executor.IProcessObserver;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.daemon.shared.ServiceConfiguration;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.EmbeddedService;

import java.net.BindException;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.MergePolicy;
import org.graylog2.syslog4j.SyslogRuntimeException;

/**
 * 
 * Handles failure of service by shutting down the daemon
 *
 */
public class StrataServiceFailureHandler implements IProcessObserver, Thread.UncaughtExceptionHandler {
  private static final Logger logger = CustomLogger.getLogger(StrataServiceFailureHandler.class);
  
  private final LogInsightDaemon logInsightDaemon;
  List<Pair<ServiceConfiguration,EmbeddedService>> serviceProcesses = null;
  
  public StrataServiceFailureHandler(LogInsightDaemon logInsightDaemon) {
    this.logInsightDaemon = logInsightDaemon;
  }

  @Override
  public void notifyWith(ProcessExecutor processExecutor, int exitCode) {
    // Child exits during a shutdown already in progress are logged and must not start a second
    // shutdown or exit.
    if (logInsightDaemon.shuttingDown.get()) {
      logger.info("Ignored process termination as shutdown is in progress: " + processExecutor);
      return;
    }

    logger.fatal("Service died: '" + processExecutor.toString() + "' with exit code " + exitCode + " ("
        + Errors.getMessageForCode(exitCode) + ")");

    if (serviceProcesses != null) {
      logger.error("Daemon shutting down");
      logInsightDaemon.shutdownServices(serviceProcesses);
      logger.error("Daemon shutdown completed");
    }
    // The daemon exits with the child's own code; for example, a child exiting with 2 makes the
    // daemon exit with 2.
    System.exit(exitCode);
  }

    @Override
	public void uncaughtException(final Thread t, final Throwable e) {
        // Syslog runtime exceptions never stop the daemon. They are logged only when caused by a
        // BindException; other causes are dropped without a log line.
        if (e instanceof SyslogRuntimeException) {
            if (e.getCause() instanceof BindException) {
                logger.error("Ignore the uncaught SyslogRuntimeException in thread: " + t + "; reason: " + e.getMessage(), e);
            }
            return;
        }

        if (e instanceof MergePolicy.MergeException) {
            // Mute log for this specific exception.
            logger.info("Ignored merge exception " + e.getMessage());
            return;
        }

        if (e instanceof IllegalStateException) {
            // Do not shut down the daemon for these errors.
            logger.error("Ignore uncaught IllegalStateException in thread: " + t + "; reason: " + e.getMessage(), e);
            return;
        }

        // An Error skips service shutdown. The flag is set first so later failures are ignored,
        // and any Throwable thrown while logging is swallowed so suicide is still reached.
        if (e instanceof Error) {
            logInsightDaemon.shuttingDown.set(true);
            try {
                logger.error("Fatal error:", e);
            } catch (Throwable e1) {
            }
            suicide(e);
            return;
        }

        // This check comes after the Error case, so an Error still ends the process even while
        // shutdown is in progress.
        if (logInsightDaemon.shuttingDown.get()) {
            logger.info("Ignored uncaught exception as shutdown is in progress: ", e);
            return;
        }

        // Shutdown and exit run on a separate thread named UncaughtExceptionHandler rather than on
        // the thread that threw.
        new Thread("UncaughtExceptionHandler") {

            @Override
            public void run() {
                logger.fatal("Uncaught exception in thread: " + t + "; reason: " + e.getMessage(), e);
                if (serviceProcesses != null) {
                  logger.error("Daemon shutting down");
                  logInsightDaemon.shutdownServices(serviceProcesses);
                  logger.error("Daemon shutdown completed");
                }

                suicide(e);
            }
        }.start();
	}

    /**
     * Prints the exception details and exits the process.
     */
    protected void suicide(Throwable t) {
        // Protected, so a subclass can override how the process ends.
        Errors.printExceptionDetailsAndExit(t);
    }


}
