package com.vmware.loginsight.daemon.shared.executors;

import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;

/**
 * An abstract implementation of {@link AbstractCommandExecutor} for executors that execute in
 * a background thread.
 */
public abstract class AbstractInternalProcessExecutor extends AbstractCommandExecutor {

    protected Thread thread = null;
    protected ProcessExecutionFailure exception = null;
    private final Object localMutex = new Object();

    public AbstractInternalProcessExecutor(boolean searchCmd) {
        super(searchCmd);
    }

    @Override
    protected final void start() throws ProcessExecutionFailure {
        // Failures from execute() are kept in the field and rethrown on the calling thread after
        // the join.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    execute();
                } catch (ProcessExecutionFailure e) {
                    exception = e;
                } catch (RuntimeException e) {
                    exception = new ProcessExecutionFailure(e.toString());
                }
            }
        };
        // The thread is published under localMutex, so stop() sees either null or a thread that
        // has been started.
        synchronized (localMutex) {
            thread = new Thread(r);
            thread.start();
        }
        boolean interrupted = false;
        while (true) {
            try {
                // The caller blocks until execute() returns, so run() is synchronous even though the
                // work happens on another thread.
                thread.join();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                thread.interrupt();
            }
        }
        synchronized (localMutex) {
            // Cleared so that a stop() after completion does not interrupt a finished thread.
            thread = null;
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        if (exception != null) {
            throw exception;
        }
    }

    public abstract void execute() throws ProcessExecutionFailure;

    @Override
    protected final void stop() {
        // signal the interrupt flag on the thread running inside execute.
        // if the methods executing read the signalling variable from time to time
        // they should terminate gracefully without exception after some
        // finite time depending on their scheduling algorithm.
        synchronized (localMutex) {
            if (thread != null) {
                thread.interrupt();
            }
        }
    }

    /**
     * Even with an empty execute(), running this executor still starts and joins a thread.
     */
    public static AbstractInternalProcessExecutor getNopExecutor() {
        return new AbstractInternalProcessExecutor(false) {

            @Override
            public void execute() throws ProcessExecutionFailure {
                // do nothing.
            }
        };
    }

}
