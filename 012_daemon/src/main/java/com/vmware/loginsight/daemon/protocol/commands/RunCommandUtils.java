/*
 * Runs a command on the local daemon synchronously and turns the returned status into a result
 * string. runCommand wraps the command, sends it through the local client stub and passes the
 * returned status to getCommandResultCheckError. That method either returns the last status
 * message or throws CommandExecutionException carrying the whole status. getCommandResult is the
 * form that does not throw.
 */
package com.vmware.loginsight.daemon.protocol.commands;

import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandStatusType;
import com.vmware.loginsight.daemon.shared.protocol.status.StatusUpdate;

import org.apache.thrift.TException;

public class RunCommandUtils {

    /**
     * Carries the full status and handle so callers can inspect why a command did not succeed.
     */
    public static class CommandExecutionException extends Exception {

        private static final long serialVersionUID = 1L;
        private final CommandStatusWithHandle statusWithHandle;

        @Override
        public String getMessage() {
            // A command that has not exited gives no message, since only the exited branch is read
            // for it.
            if (statusWithHandle.commandStatus.commandStatusType != CommandStatusType.EXITED_COMMAND_STATUS)
                return null;

            return statusWithHandle.commandStatus.exitedCommandStatus.lastStatusUpdate
                    .getStatusMessage();
        }

        public CommandStatusWithHandle getStatusWithHandle() {
            return statusWithHandle;
        }

        public CommandExecutionException(CommandStatusWithHandle statusWithHandle) {
            this.statusWithHandle = statusWithHandle;
        }

        @Override
        public String toString() {
            return String.format("Command %s: %s", statusWithHandle.toString(), super.toString());
        }
    }

    /**
     * @param commandStatusWithHandle
     * @return the last status message, or null if the command exited without a status update
     * @throws CommandExecutionException if the command has not exited or exited with an error
     */
    public static String getCommandResultCheckError(
            CommandStatusWithHandle commandStatusWithHandle)
                    throws CommandExecutionException {
        // Anything not yet exited counts as a failure here, before the exited branch is touched.
        if (commandStatusWithHandle.commandStatus.commandStatusType != CommandStatusType.EXITED_COMMAND_STATUS) {
            throw new CommandExecutionException(commandStatusWithHandle);
        }
        StatusUpdate lastStatusUpdate = commandStatusWithHandle.commandStatus.exitedCommandStatus.lastStatusUpdate;
        if (lastStatusUpdate == null) {
            return null;
        }
        if (lastStatusUpdate.isError()) {
            throw new CommandExecutionException(commandStatusWithHandle);
        }
        return lastStatusUpdate.getStatusMessage();
    }

    /**
     * Does not throw on failure: an error exit returns the error's status message, a command that
     * has not exited returns null, and a clean exit returns the last message or null.
     */
    public static String getCommandResult(CommandStatusWithHandle commandStatusWithHandle) {
        try {
            return getCommandResultCheckError(commandStatusWithHandle);
        } catch (CommandExecutionException e) {
            return e.getMessage();
        }
    }

    public static String runCommand(Command command) throws TException, CommandExecutionException {

        // Only the command is set on the CommandWithTimeout wrapper before it is sent to the local
        // daemon.
        CommandStatusWithHandle commandStatusWithHandle =
                DaemonCommandsClientPools.getInstance().getLocalClientStub()
                .runCommand(new CommandWithTimeout().setCommand(command));

        return getCommandResultCheckError(commandStatusWithHandle);
    }

}
