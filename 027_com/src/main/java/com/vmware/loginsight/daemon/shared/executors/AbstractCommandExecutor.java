/*
 * Gives command executors a shared lifecycle. run stores the status updater and checks for
 * cancellation under the mutex, then calls the subclass's start. cancel marks the command
 * cancelled once, calls the subclass's stop and sends a cancellation notice to the client.
 * checkPresumptions and followupAsNeeded wrap the overridable hooks arePresumptionsValid and
 * followup with the same check, so a cancelled or safely cancelled command throws before any hook
 * runs. The search, master and config flags start false, and their setters can only turn them on.
 */
package com.vmware.loginsight.daemon.shared.executors;

import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.daemon.shared.ICommandStatusUpdater;
import com.vmware.loginsight.daemon.shared.protocol.status.StatusUpdate;
import com.vmware.loginsight.daemon.shared.protocol.status.Timestamp;

import java.util.Date;

/**
 * A generic command executor.
 */
public abstract class AbstractCommandExecutor {

    /** explicitly cancelled? */
    private boolean cancelled;

    /** safely cancelled? */
    private boolean safelyCanceled;

    /** search command? */
    private boolean searchCommand;

    /** master command? */
    private boolean masterCommand;

    /** secret sauce value for master command */
    private long masterSecretSauce;

    /** config command? */
    private boolean configCommand;

    /** used for mutually exclusive access */
    private final Object mutex;

    /** status updater */
    private ICommandStatusUpdater commandStatusUpdater;

    /**
     * A new command is not cancelled, master or config. The master secret sauce stays -1 until
     * setMasterCommand or setMasterSecrectSauce supplies a value, and there is no status updater
     * until run.
     */
    public AbstractCommandExecutor(boolean searchCmd) {
        searchCommand = searchCmd;
        masterCommand = false;
        masterSecretSauce = -1;
        configCommand = false;
        mutex = new Object();
        cancelled = false;
        safelyCanceled = false;
        commandStatusUpdater = null;
    }

    public boolean isSearchCommand() {
        return searchCommand;
    }

    public boolean isMasterCommand() {
        return masterCommand;
    }

    public long getMasterSecretSauce() {
        return masterSecretSauce;
    }

    public boolean isConfigCommand() {
        return configCommand;
    }

    public void setSearchCommand() {
        searchCommand = true;
    }

    /**
     * Sets the master flag and its value together, whereas setMasterSecrectSauce changes only the
     * value and leaves isMasterCommand as it was.
     */
    public void setMasterCommand(long secretSauce) {
        masterCommand = true;
        masterSecretSauce = secretSauce;
    }

    public void setMasterSecrectSauce(long secretSauce) {
        masterSecretSauce = secretSauce;
    }

    public void setConfigCommand() {
        configCommand = true;
    }

    /**
     * Unlike cancel, this only sets the flag: it neither calls stop nor notifies the client, so a
     * running start carries on and the next check throws.
     */
    public void safelyCancel() {
        synchronized (mutex) {
            safelyCanceled = true;
        }
    }

    public boolean isSafelyCanceled() {
        synchronized (mutex) {
            return safelyCanceled;
        }
    }

    /**
     * Throws if the command was cancelled, otherwise returns whether the presumptions are valid.
     * @throws ProcessExecutionFailure
     */
    public final boolean checkPresumptions() throws ProcessExecutionFailure {
        check();
        return arePresumptionsValid();
    }

    protected boolean arePresumptionsValid() throws ProcessExecutionFailure {
        return true;
    }

    public final void followupAsNeeded() throws ProcessExecutionFailure {
        check();
        followup();
    }

    protected void followup() throws ProcessExecutionFailure {
    }

    /**
     * ChainedProcessesExecutor calls this hook before running each executor; the base class keeps
     * no error state.
     */
    public void resetPersistentError() {
        // default does nothing.
    }

    public void setPersistentError(String msg) {
        // default does nothing
    }

    /**
     * The updater is stored in the same locked block as check. A concurrent cancel, which holds
     * the same mutex, therefore either comes first, so check throws, or comes after the updater is
     * set, so its notice can reach the client.
     */
    public final void run(ICommandStatusUpdater commandStatusUpdater) throws ProcessExecutionFailure {
        synchronized (mutex) {
            this.commandStatusUpdater = commandStatusUpdater;
            check();
        }
        try {
            start();
        } catch (ProcessExecutionFailure e) {
            // Marking a failed start as cancelled makes any later cancel skip stop and the notice,
            // and makes later checks throw.
            cancelled = true;
            throw e;
        }
    }

    protected abstract void start() throws ProcessExecutionFailure;

    /**
     * This issues a cancel if the command is not already cancelled: the command is stopped and the client
     * is notified of the cancelation.
     */
    public final void cancel() {
        synchronized (mutex) {
            // Because this test runs under the mutex, repeated or concurrent cancel calls stop the
            // command and notify the client only once.
            if (!cancelled) {
                cancelled = true;
                stop();
                notifyClientOfCancelation();
            }
        }
    }

    protected abstract void stop();

    public String describe() {
        return this.getClass().getName();
    }

    /**
     * Throws a {@link ProcessExecutionFailure} if the command was cancelled or safely cancelled.
     */
    protected final void check() throws ProcessExecutionFailure {
        synchronized (mutex) {
            // Either flag gives the same failure, carrying the COMMAND_CANCELED return code as its
            // exit code.
            if (this.cancelled || this.safelyCanceled) {
                throw new ProcessExecutionFailure("Command was cancelled during exection.", Errors.COMMAND_CANCELED.getCmdLineReturnCode());
            }
        }
    }

    private void notifyClientOfCancelation() {
        sendUpdateToClient("User issued request to cancel this command. Attempting cancelation (not guaranteed).");
    }

    public void sendUpdateToClient(String updateContent) {
        // Before run sets an updater, the update is dropped silently; otherwise each update is
        // stamped with the current wall-clock milliseconds.
        if (commandStatusUpdater != null) {
            Timestamp now = new Timestamp(new Date().getTime());
            commandStatusUpdater.updateCommandStatus(new StatusUpdate(updateContent, now, false, 0));
        }
    }

}
