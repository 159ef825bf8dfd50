/*
 * Talks to one daemon endpoint over Thrift and fetches a client stub from the shared
 * DaemonCommandsClientPools on every call instead of holding a connection. A caller requests a
 * command to get a CommandHandle, then passes it to monitorCommandHandle. That method polls the
 * handle's status every 200 ms through the inner MonitorCommandStatus. Each new status message
 * goes to the notifier, an error status is thrown as ProcessExecutionFailure, and the notifier
 * hears commandExecutionFinished once the daemon reports that the command exited.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.daemon.client.ICommandExecutionNotifier;
import com.vmware.loginsight.daemon.protocol.commands.Command;
import com.vmware.loginsight.daemon.protocol.commands.CommandStatus;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.daemon.protocol.commands.WaitDaemonStartedResult;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandHandle;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandStatusType;
import com.vmware.loginsight.daemon.shared.protocol.commands.StartupException;
import com.vmware.loginsight.daemon.shared.protocol.commands.UnknownCommandHandleException;
import com.vmware.loginsight.daemon.shared.protocol.status.StatusUpdate;

import java.net.InetSocketAddress;

import org.apache.thrift.TException;

public class DaemonClient {

    /**
     * Spinner frames printed in turn while monitoring; the tick counter modulo the array length
     * picks the frame.
     */
    private static final char MONITOR_BARS[] = { '|', '/', '-', '\\' };
    public static final String USER_WATCHDOG = "watchdog";

    /**
     * Host address and port of the daemon, passed to the pool on every stub lookup.
     */
    private final InetSocketAddress socket;

    public DaemonClient(final InetSocketAddress socket) throws TException {
        this.socket = socket;
    }

    public DaemonCommands.Iface getInstanceStub() throws TException {
        return DaemonCommandsClientPools.getInstance().getClientStub(socket.getAddress().getHostAddress(), socket.getPort());
    }

    public DaemonCommands.Iface getInstanceStub(int timeOut) throws TException {
        return DaemonCommandsClientPools.getInstance().getClientStub(socket.getAddress().getHostAddress(), socket.getPort(), timeOut);
    }

    /**
     * A positive maxWait selects a stub with that timeout; zero or negative falls back to the
     * pool's default stub, so an explicit zero timeout cannot be requested.
     */
    public void waitUntilStarted(int maxWait) throws StartupException, TException {
        if(maxWait > 0) {
            getInstanceStub(maxWait).waitUntilStarted();
        } else {
            getInstanceStub().waitUntilStarted();
        }
    }

    public WaitDaemonStartedResult waitUntilDaemonStarted(int maxWait) throws StartupException, TException {
        if(maxWait > 0) {
            return getInstanceStub(maxWait).waitUntilDaemonStarted();
        }
        return getInstanceStub().waitUntilDaemonStarted();
    }

    public StrataNodeType getNodeType() throws TException {
        return getInstanceStub().getNodeType();
    }

    public CommandHandle requestCommand(Command command) throws TException {
        return getInstanceStub().requestCommand(command);
    }

    public void monitorCommandHandle(CommandHandle commandHandle, ICommandExecutionNotifier notifier, long maxTime) throws Exception {
        monitorCommandHandle(commandHandle, notifier, maxTime, false);
    }

    /**
     * Rejects a null handle or notifier before polling, then blocks the calling thread until the
     * command exits, maxTime milliseconds pass (when positive), or the thread is interrupted.
     */
    public void monitorCommandHandle(CommandHandle commandHandle, ICommandExecutionNotifier notifier, long maxTime, boolean showHourGlass) throws Exception {
        if (commandHandle == null) {
            throw new IllegalArgumentException("Need to first request a command");
        }

        if (notifier == null) {
            throw new IllegalStateException("Internal error: a callback notifier must be provided");
        }

        new MonitorCommandStatus(commandHandle, notifier).run(maxTime, showHourGlass);
    }

    /**
     * Per-call polling state; a fresh instance per monitor call keeps previousStatusUpdate and
     * ticks from carrying over between commands.
     */
    private class MonitorCommandStatus {

        private final CommandHandle handle;
        private final ICommandExecutionNotifier notifier;
        private StatusUpdate previousStatusUpdate;
        /**
         * Number of spinner frames printed; also tells run and the status reporting whether a
         * newline is needed to end the spinner line.
         */
        private int ticks;

        private MonitorCommandStatus(CommandHandle commandHandle,
                ICommandExecutionNotifier notifier) {
            this.handle = commandHandle;
            this.notifier = notifier;
            this.previousStatusUpdate = null;
            this.ticks = 0;
        }

        private void run(long maxTime, boolean showHourGlass) throws Exception {
            long start = System.currentTimeMillis();
            boolean exit = false;
            // The status is polled before the first sleep, so a command that has already exited
            // finishes with no delay.
            while(isCommandBeingExecuted()) {

                if(showHourGlass) {
                    printHourGlass();
                }

                // Wait 200 ms before checking again
                sleep(200);
                
                // timeout ?
                long now = System.currentTimeMillis();
                // Timeout is measured from the start of run, so with maxTime 1000 the loop exits
                // after about five 200 ms sleeps; interruption or timeout sets exit, so no
                // finished notification is sent.
                if(Thread.currentThread().isInterrupted() || (maxTime > 0 && (now - start >= maxTime))) {
                    exit = true;
                    break;
                }
                
            }

            if (ticks > 0) {
                System.out.println();
                System.out.flush();
            }
            
            if(!exit) {
                // Finished cleanly
                notifier.commandExecutionFinished();
            }

        }

        private void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the loop's isInterrupted check sees it and stops
                // polling.
                Thread.currentThread().interrupt();
            }

        }

        // return true if command being executed, false otherwise
        private boolean isCommandBeingExecuted()
                throws ProcessExecutionFailure, TException {

            CommandStatus commandStatus = null;

            // Fetch the current status of the command from the daemon
            try {
                commandStatus = DaemonClient.this.getInstanceStub()
                        .getCommandStatus(handle);

            } catch (UnknownCommandHandleException e) {
                // The daemon no longer knows the handle, so the command is reported as canceled
                // and polling stops.
                notifier.commandExecutionCanceled();
                return false;
            }

            // check the outcome

            StatusUpdate statusUpdate = getStatusUpdate(commandStatus);
            // Only a changed, non-null update is reported; identical updates on later polls are
            // ignored.
            if (statusUpdate != null && !statusUpdate.equals(previousStatusUpdate)) {
                if (ticks > 0) {
                    System.out.println();
                }

                // An error status ends monitoring by propagating out of run, so the notifier is
                // not told the command finished.
                if (statusUpdate.isError()) {
                    throw new ProcessExecutionFailure(
                            statusUpdate.statusMessage, statusUpdate.exitCode);
                } else {
                    notifier.statusUpdate(statusUpdate.statusMessage);
                }

                previousStatusUpdate = statusUpdate;
            }

            // Any status type other than exited, including types that carry no update, keeps the
            // loop polling.
            return (commandStatus.commandStatusType != CommandStatusType.EXITED_COMMAND_STATUS);
        }

        /**
         * Picks the last update from whichever branch the status type fills; other types yield
         * null, which the caller treats as no change.
         */
        private StatusUpdate getStatusUpdate(CommandStatus commandStatus) {
            switch (commandStatus.commandStatusType) {
            case RUNNING_COMMAND_STATUS:
                return commandStatus.runningCommandStatus.lastStatusUpdate;
            case EXITED_COMMAND_STATUS:
                return commandStatus.exitedCommandStatus.lastStatusUpdate;
            default:
                return null;
            }
        }

        private void printHourGlass() {
            // Post-increment advances the frame on each call; for example, ticks 5 prints '/'
            // since 5 % 4 is 1, and the carriage return rewrites the same console line.
            String bar = "Running "
                    + MONITOR_BARS[ticks++ % MONITOR_BARS.length];
            System.out.print('\r');
            System.out.print(bar);
            System.out.flush();
        }

    }

}
