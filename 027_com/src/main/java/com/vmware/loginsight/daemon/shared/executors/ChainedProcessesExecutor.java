/*
 * Runs a list of executors one after another in the caller's thread, each paired with a
 * stop-on-failure flag. For each executor it resets the persistent error, skips the executor if it
 * is safely cancelled, checks its presumptions, calls its start directly and then its followup.
 * When the flag is true, a failure records a persistent error on that executor and ends the whole
 * chain with a wrapped ProcessExecutionFailure; otherwise the chain moves on to the next executor.
 * stop sets chainStopped and forwards to whichever executor is running, which is tracked under
 * localMutex.
 */
package com.vmware.loginsight.daemon.shared.executors;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;

import java.util.List;

/**
 * An implementation of {@link AbstractCommandExecutor} that executes in a chain fashion.
 */
public class ChainedProcessesExecutor extends AbstractCommandExecutor {

    protected String description;
    protected List<Pair<AbstractCommandExecutor, Boolean>> executorsInfo;
    protected AbstractCommandExecutor currentExecutor;

    private final Object localMutex;
    private volatile boolean chainStopped;

    /**
     * The chain counts as a search command if any member is one. For example, a non-search
     * external process plus one search executor gives a search chain, while an empty list gives a
     * non-search chain.
     */
    public ChainedProcessesExecutor(String description, List<Pair<AbstractCommandExecutor, Boolean>> executorsInfo) {
        super(false);
        boolean searchCmd = false;
        for (Pair<AbstractCommandExecutor, Boolean> executorInfo : executorsInfo) {
            AbstractCommandExecutor executor = executorInfo.getFirst();
            searchCmd |= executor.isSearchCommand();
        }
        if (searchCmd) {
            setSearchCommand();
        }

        this.description = description;
        this.executorsInfo = executorsInfo;

        this.localMutex = new Object();
    }

    public ChainedProcessesExecutor(List<Pair<AbstractCommandExecutor, Boolean>> executorsInfo) {
        this("chained-execution", executorsInfo);
    }

    @Override
    protected final void start() throws ProcessExecutionFailure {

        if (executorsInfo == null) {
            throw new ProcessExecutionFailure("no chained executors provided.");
        }

        // iterate over all executors and run each of them.
        for (Pair<AbstractCommandExecutor, Boolean> executorInfo : executorsInfo) {
            // run the next.
            AbstractCommandExecutor executor = executorInfo.getFirst();
            executor.resetPersistentError();

            // A null Boolean in the pair fails here with a NullPointerException.
            boolean stopOnFailure = executorInfo.getSecond().booleanValue();

            // check the executor's presumptions before executing it.
            // checkPresumptions() is allowed to throw an exception,
            // which should prevent the execution depending on the stopOnFailure flag.
            try {
                // checkPresumptions() throws for an executor already safely cancelled, so it is
                // skipped first.
                if (executor.isSafelyCanceled()) {
                    continue;
                }
                executor.checkPresumptions();
                /*
                 * skip safely cancelled executors.
                 */
                if (executor.isSafelyCanceled()) {
                    continue;
                }
            } catch (ProcessExecutionFailure e) {
                // A presumptions failure keeps its message but not its exit code, unlike a failure
                // from start.
                if (stopOnFailure) {
                    executor.setPersistentError(e.getMessage());
                    throw new ProcessExecutionFailure("chained command [" + executor.describe() + "] skipped due to presumptions failure: " + e.getMessage());
                } else {
                    continue;
                }
            }
            // chainStopped is tested and currentExecutor is set in one locked block. A stop either
            // sees the new executor and forwards to it, or came earlier, in which case the chain
            // throws here before the executor starts.
            synchronized (localMutex) {
                if (chainStopped) {
                    throw new ProcessExecutionFailure("chained execution [" + describe() + "] canceled.");
                }
                currentExecutor = executor;
            }

            try {
                // run the executor.
                executor.start();
            } catch (ProcessExecutionFailure e) {
                // A start failure keeps the child's exit code, for example 3 in and 3 out, and its
                // message is prefixed with the child's description.
                if (stopOnFailure) {
                    executor.setPersistentError(e.getMessage());
                    throw new ProcessExecutionFailure("chained command [" + executor.describe() + "] execution failed: " + e.getMessage(), e.getExitCode());
                } else {
                    continue;
                }
            } finally {
                // Clearing the executor in finally stops a later stop call from reaching an
                // executor that has already finished.
                synchronized (localMutex) {
                    currentExecutor = null;
                }
            }

            // A stop that arrived while the executor ran ends the chain before its followup, even
            // if start returned normally; the volatile flag is read without the lock.
            if (chainStopped) {
                throw new ProcessExecutionFailure("chained execution [" + describe() + "] canceled.");
            }
            // This catches any Exception. With stopOnFailure false, a followup failure is ignored
            // and the next executor runs.
            try {
                executor.followupAsNeeded();
            } catch (Exception e) {
                if (stopOnFailure) {
                    executor.setPersistentError(e.getMessage());
                    throw new ProcessExecutionFailure("chained command [" + executor.describe() + "] failed due to followup failure: " + e.getMessage());
                }
                // TODO: we might want to treat the failure to followup (as expected) as executor failure as well
            }
        }
    }

    @Override
    protected final void stop() {
        // The current executor's stop runs while holding localMutex, so currentExecutor cannot
        // change during the call.
        synchronized (localMutex) {
            chainStopped = true;
            if (currentExecutor != null) {
                currentExecutor.stop();
            }
        }
    }

    @Override
    public String describe() {
        return description;
    }

}
