/*
 * Runs a supplied Runnable after a 500 ms pause, either in a background thread through the
 * inherited run and start, or at once in the caller's thread through now.
 */
package com.vmware.loginsight.daemon.shared.executors;

import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

/**
 * Shutdown command executor.
 */
public class ShutdownCommandExecutor extends AbstractInternalProcessExecutor {

    private static Logger logger = CustomLogger.getLogger(ShutdownCommandExecutor.class);

    private final Runnable shutdownRunnable;

    public ShutdownCommandExecutor(Runnable shutdownRunnable) {
        super(false);

        this.shutdownRunnable = shutdownRunnable;
    }

    /**
     * Execute the shutdown immediately.
     */
    public void now() {
        // now skips the cancellation checks. A ProcessExecutionFailure is logged as fatal instead
        // of thrown, but a runtime exception from the Runnable still leaves this method.
        try {
            execute();
        } catch (ProcessExecutionFailure e) {
            logger.fatal("Shutdown failure.", e);
        }
    }

    @Override
    public void execute() throws ProcessExecutionFailure {
        // sleep 500ms first.
        try {
            // An interrupt during the pause, for example from stop, cuts the pause short and
            // clears the interrupt flag, and the shutdown Runnable still runs.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            // ignored
        }

        // run the shutdown runable
        shutdownRunnable.run();
    }

}
