/*
 * Queues daemon commands, runs them on worker threads and keeps their status for later queries,
 * and also passes vSphere, stats, event-type and configuration requests through to helper objects.
 * addCommand gives each command a handle, stores its status and executor in commandStatusMap and
 * appends the handle to queuedCommands. Each thread in run() takes a handle from nextCommand,
 * moves the status from queued to running to exited, and records the exit time in exitedCommands.
 * All of these collections share one mutex. Exited entries older than a day are pruned whenever
 * commands are added or exited commands are listed.
 */
package com.vmware.loginsight.daemon;

import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.exceptions.InvalidCommandException;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.Command;
import com.vmware.loginsight.daemon.protocol.commands.CommandStatus;
import com.vmware.loginsight.daemon.protocol.commands.CommandStatusWithHandle;
import com.vmware.loginsight.daemon.protocol.commands.CommandType;
import com.vmware.loginsight.daemon.protocol.commands.ExitedCommandStatus;
import com.vmware.loginsight.daemon.protocol.commands.QueuedCommandStatus;
import com.vmware.loginsight.daemon.protocol.commands.RunningCommandStatus;
import com.vmware.loginsight.daemon.shared.ICommandStatusUpdater;
import com.vmware.loginsight.daemon.shared.executors.AbstractCommandExecutor;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandHandle;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandStatusType;
import com.vmware.loginsight.daemon.shared.protocol.commands.IllegalStateCommandHandleException;
import com.vmware.loginsight.daemon.shared.protocol.commands.UnknownCommandHandleException;
import com.vmware.loginsight.daemon.shared.protocol.status.StatusUpdate;
import com.vmware.loginsight.daemon.shared.protocol.status.Timestamp;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.spock.event_types.EventTypeSampleRequest;
import com.vmware.loginsight.spock.event_types.EventTypeSampleResponse;
import com.vmware.loginsight.spock.event_types.EventTypes;
import com.vmware.loginsight.spock.event_types.ExpandEventTypeRequest;
import com.vmware.loginsight.spock.event_types.ExpandEventTypeResponse;
import com.vmware.loginsight.spock.event_types.ExpandPatternRequest;
import com.vmware.loginsight.stats.ClusterHealthRequest;
import com.vmware.loginsight.stats.ClusterHealthResponse;
import com.vmware.loginsight.stats.ClusterLiveHealthMeterRequest;
import com.vmware.loginsight.stats.ClusterLiveHealthMeterResponse;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponse;
import com.vmware.loginsight.stats.NodeStatsRequest;
import com.vmware.loginsight.stats.NodeStatsResponse;
import com.vmware.loginsight.stats.StatsCommandManager;
import com.vmware.loginsight.vsphere.config.ConfigureVsphereHostsRequest;
import com.vmware.loginsight.vsphere.config.ConfigureVsphereHostsResponse;
import com.vmware.loginsight.vsphere.config.GetVsphereHostsRequest;
import com.vmware.loginsight.vsphere.config.GetVsphereHostsResponse;
import com.vmware.loginsight.vsphere.config.VsphereConfigurerFactory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

final class CommandManager implements Runnable, Configurable {
	/**
	 * A worker thread with exactly this name takes only config commands through nextConfigCommand,
	 * and every other thread skips config commands, so config work gets its own lane.
	 */
	final public static String CONFIG_THREAD = "daemon-config-worker-thread";

	private static final Logger logger = CustomLogger.getLogger(CommandManager.class);

	/**
	 * Guards commandStatusMap, the three state collections, mostRecentCommandHandle and
	 * shutDownEnqueued; it is also the monitor that idle worker threads wait on in run().
	 */
	private final Object mutex = new Object();
	/**
	 * Holds the status of every known command in any state, paired with its executor. The executor
	 * is replaced by null once the command exits, so only queued and running entries keep one.
	 */
	private final Map<CommandHandle, Pair<CommandStatus,AbstractCommandExecutor>> commandStatusMap =
		new HashMap<CommandHandle, Pair<CommandStatus,AbstractCommandExecutor>>();

	/**
	 * A counter only ever incremented by allocateCommandHandle; the last value it handed out is
	 * the newest handle number.
	 */
	private long mostRecentCommandHandle = 0;

	// Invariants:
	// - Must hold mutex while modifying the below fields.

	// $invariant queuedCommands is a list of queued commands
	private final List<CommandHandle> queuedCommands = new LinkedList<CommandHandle>();
	// $invariant runningCommands is the set of running commands
	private final Set<CommandHandle> runningCommands = new LinkedHashSet<CommandHandle>();
	// $invariant exitedCommands is the list of exited commands in order of when they terminated
	private final List<Pair<CommandHandle,Date>> exitedCommands =
		new LinkedList<Pair<CommandHandle,Date>>();
	// $invariant shutDownEnqueued is true iff a shutdown has been enqueued
	private boolean shutDownEnqueued = false;

	private ConfigurationHolder configurationHolder;
	private VsphereConfigurerFactory vSphereConfigurerFactory;
	private final EventTypes eventTypes = new EventTypes();
	private final StatsCommandManager statsCommandManager;

	/**
	 * Both helpers are registered with the holder, so configure, reconfigure and
	 * sectionsInterestedIn reach them through it.
	 */
	public CommandManager() {
		vSphereConfigurerFactory = new VsphereConfigurerFactory();
		configurationHolder = new ConfigurationHolder();
		configurationHolder.register(vSphereConfigurerFactory);

		statsCommandManager = new StatsCommandManager();
		configurationHolder.register(statsCommandManager);
	}

	/**
	 * Increments the counter until the value is not already a key in commandStatusMap, then
	 * returns a fresh handle with that value. For example, with counter 4 and handle 5 still in
	 * the map, it tries 5, skips it, and returns 6.
	 */
	private CommandHandle allocateCommandHandle() {
		synchronized(mutex) {
			for (CommandHandle commandHandle = new CommandHandle(++mostRecentCommandHandle);
				 commandStatusMap.containsKey(commandHandle);
				 commandHandle = new CommandHandle(++mostRecentCommandHandle)) {};

			return new CommandHandle(mostRecentCommandHandle);
		}
	}

	private Timestamp getCurrentTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * The status starts as QUEUED with the current time as its request time. When insertAtHead is
	 * true the command goes ahead of everything already queued.
	 */
	public CommandHandle addCommand(Command command, AbstractCommandExecutor commandExecutor, boolean insertAtHead)
	 throws InvalidCommandException {

		CommandStatus commandStatus = new CommandStatus()
			.setCommandStatusType(CommandStatusType.QUEUED_COMMAND_STATUS)
			.setQueuedCommandStatus(new QueuedCommandStatus(command,
						getCurrentTimestamp()));

		// Allocate a unique commandHandle
		CommandHandle commandHandle  = allocateCommandHandle();

		synchronized(mutex) {

			// After a shutdown is enqueued, every later add fails until that shutdown is canceled
			// through cancelQueuedCommand, which clears the flag.
			if (shutDownEnqueued) {
				throw new InvalidCommandException("Shutdown already in progress.");
			}

			// Log enqueuing the command while holding the mutex.
			logger.info("Queueing command (" + commandHandle + "): " + command);

			//$invariant catch SHUTDOWN_COMMAND type and set shutDownEnqueued
			if (command.getCommandType() == CommandType.SHUTDOWN_COMMAND) {
				shutDownEnqueued = true;
			}

			// And add the commandStatus to the map
			commandStatusMap.put(commandHandle, new Pair<CommandStatus, AbstractCommandExecutor>(commandStatus, commandExecutor));

			// And add the commandHandle to queuedCommands
			if (insertAtHead) {
				queuedCommands.add(0, commandHandle);
			} else {
				queuedCommands.add(commandHandle);
			}

			// Pruning here keeps the map from growing without bound even when no one lists exited
			// commands.
			removeStaleCommands();

			// Wake up the thread.
			mutex.notifyAll();
		}

		return commandHandle;
	}

	public CommandHandle addCommand(Command command, AbstractCommandExecutor commandExecutor)
			throws InvalidCommandException {
		return addCommand(command, commandExecutor, false);
	}

	/**
	 * Drops exited commands that finished more than one calendar day ago, removing them from both
	 * exitedCommands and commandStatusMap. Because run() appends to exitedCommands in finish
	 * order, the loop stops at the first entry that is still recent. At 10:00, an entry that
	 * finished at 09:00 the day before is removed, while one from 11:00 the day before stops the
	 * scan.
	 */
	private void removeStaleCommands() {
		synchronized(mutex) {
			final Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DAY_OF_MONTH, -1);

			final Date yesterday = calendar.getTime();
			final Iterator<Pair<CommandHandle, Date>> iter = exitedCommands.iterator();
			while( iter.hasNext() ){
				Pair<CommandHandle, Date> info = iter.next();
				final Date commandFinishedAt = info.getSecond();
				if( !commandFinishedAt.before(yesterday) ) {
					break;
				}
				final CommandHandle handle = info.getFirst();
				commandStatusMap.remove(handle);
				iter.remove();
			}
		}
	}

	/**
	 * Skips null handles and handles whose status is gone, so listings never hold a null status.
	 * Callers hold the mutex, which is reentrant, so the lookup inside is safe to call here.
	 */
	private void addToCommandStatusList(List<CommandStatusWithHandle> commands, CommandHandle commandHandle) {
			if (commandHandle != null) {
				CommandStatus nullableCommandStatus = this.getCommandStatusOrNull(commandHandle);
				if (nullableCommandStatus != null) {
					commands.add(new CommandStatusWithHandle(nullableCommandStatus, commandHandle));
				}
			}
	}

	/**
	 * The list follows queue order. A canceled command may still have its handle in
	 * queuedCommands, but because its map entry is gone it does not appear here.
	 */
	public List<CommandStatusWithHandle> getQueuedCommands() {
		synchronized(mutex) {
			final List<CommandStatusWithHandle> commands = new ArrayList<CommandStatusWithHandle>();
			for (CommandHandle commandHandle : queuedCommands) {
				addToCommandStatusList(commands, commandHandle);
			}

			return commands;
		}
	}

	public List<CommandStatusWithHandle> getRunningCommands() {
		synchronized(mutex) {
			final List<CommandStatusWithHandle> commands = new ArrayList<CommandStatusWithHandle>();
			for(CommandHandle handle : runningCommands) {
				addToCommandStatusList(commands, handle);
			}
			return commands;
		}
	}

	public List<CommandStatusWithHandle> getExitedCommands() {
		synchronized(mutex) {
			removeStaleCommands();

			final List<CommandStatusWithHandle> commands = new ArrayList<>();
			for(Pair<CommandHandle, Date> info : exitedCommands) {
				final CommandHandle handle = info.getFirst();
				addToCommandStatusList(commands, handle);
			}

			return commands;
		}
	}

	/**
	 * Only the map lookup happens under the lock. The returned CommandStatus is the live object
	 * that run() goes on changing, not a snapshot.
	 */
	public CommandStatus getCommandStatusOrNull(CommandHandle commandHandle) {
		// Make sure we hold the lock while reading.
		Pair<CommandStatus, AbstractCommandExecutor> commandStatusAndExecutor = null;
		synchronized(mutex) {
			commandStatusAndExecutor = commandStatusMap.get(commandHandle);
		}

		if (commandStatusAndExecutor == null) {
			return null;
		} else {
			return commandStatusAndExecutor.getFirst();
		}
	}

	public CommandStatus getCommandStatus(CommandHandle commandHandle)
		throws UnknownCommandHandleException {
		CommandStatus commandStatus = getCommandStatusOrNull(commandHandle);
		if (commandStatus == null) {
			throw new UnknownCommandHandleException(commandHandle);
		}
		return commandStatus;
	}

	/**
	 * Waits on the status object's own monitor, which enterExitedState notifies. After a timeout
	 * or an interrupt it still returns the status, so callers must check its type. By Object.wait
	 * rules, a timeout of 0 waits with no limit.
	 */
	public CommandStatus getExitedCommandStatus(CommandHandle commandHandle, long timeoutMillis)
		throws UnknownCommandHandleException {
		CommandStatus status = getCommandStatus(commandHandle);
		synchronized(status) {
			if (status.commandStatusType == CommandStatusType.EXITED_COMMAND_STATUS) {
				return status;
			}
			try {
				status.wait(timeoutMillis);
			} catch (InterruptedException ex) {
				CommandManager.logger.error("Interrupted while waiting for command to exit",
						ex);
			}
			return status;
		}
	}

	/**
	 * Only a command still in the QUEUED state can be canceled; a running or exited one raises
	 * IllegalStateCommandHandleException. Removing the map entry is enough, because nextCommand
	 * later drops queued handles that have no map entry. Canceling a queued shutdown lets
	 * addCommand accept commands again.
	 */
	public void cancelQueuedCommand(CommandHandle commandHandle)
		throws UnknownCommandHandleException, IllegalStateCommandHandleException {
		Command command;
		synchronized(mutex) {
			CommandStatus commandStatus = getCommandStatusOrNull(commandHandle);
			if (commandStatus == null) {
				throw new UnknownCommandHandleException(commandHandle);
			}
			if (commandStatus.getQueuedCommandStatus() == null ||
					commandStatus.getCommandStatusType() != CommandStatusType.QUEUED_COMMAND_STATUS) {
				throw new IllegalStateCommandHandleException(commandHandle);
			}
			command = commandStatus.getQueuedCommandStatus().getCommand();
			if (command.getCommandType() == CommandType.SHUTDOWN_COMMAND) {
				shutDownEnqueued = false;
			}
			commandStatusMap.remove(commandHandle);
		}
		logger.info("Canceled command (" + commandHandle + "): " + command);
	}

	/**
	 * Only membership in runningCommands is checked under the lock. The executor's cancel() is
	 * called after the lock is released, so a slow cancel does not block the queue.
	 */
	public void cancelRunningCommand(CommandHandle commandHandle)
		throws UnknownCommandHandleException, IllegalStateCommandHandleException {
		Pair<CommandStatus, AbstractCommandExecutor> commandStatusAndExecutor = null;
		synchronized(mutex) {
			if (!runningCommands.contains(commandHandle)) {
				throw new IllegalStateCommandHandleException(commandHandle);
			}
			commandStatusAndExecutor = commandStatusMap.get(commandHandle);
		}
		if (commandStatusAndExecutor == null) {
			throw new UnknownCommandHandleException(commandHandle);
		}
		commandStatusAndExecutor.getSecond().cancel();
	}

	/**
	 * Each pass blocks on the mutex until nextCommand yields a handle, marks it running, and then
	 * runs the executor outside the lock so other threads can enqueue and query. Interrupts are
	 * ignored, and the thread keeps waiting.
	 */
	@Override
	public void run() {
		while (true) {
			Pair<CommandStatus, AbstractCommandExecutor> commandStatusAndExecutor = null;
			CommandHandle threadCommandHandle = null;
			synchronized(mutex) {
				while( (threadCommandHandle = nextCommand()) == null ) {
					try {
						mutex.wait();
					} catch (InterruptedException ex) {
					}
				}
				commandStatusAndExecutor = commandStatusMap.get(threadCommandHandle);
				if (commandStatusAndExecutor == null) {
					logger.error("Internal error, commandStatusAndExecutor was null");
					threadCommandHandle = null;
					// This continue restarts the outer loop, so the thread goes back to waiting
					// for another command.
					continue;
				}
				runningCommands.add(threadCommandHandle);
				enterRunningState(commandStatusAndExecutor.getFirst(), threadCommandHandle);
			}
			boolean processExecutionFailed = false;

			// Now run the command.
			CommandStatus status = commandStatusAndExecutor.getFirst();
			AbstractCommandExecutor executor = commandStatusAndExecutor.getSecond();

			// Clears any error left on the executor before this run, because logError records a
			// new persistent error when a step fails.
			executor.resetPersistentError();

			try {
				// check for preconditions
				executor.checkPresumptions();
			} catch (Exception e) {
				processExecutionFailed = true;
				logError("due to presumption failure", threadCommandHandle, status, executor, e);
			}
			// A safely canceled executor counts as failed and skips run and followup, but no error
			// is logged for it.
			if (!processExecutionFailed) {
				processExecutionFailed = executor.isSafelyCanceled();
			}
			// The steps are chained: run happens only if the presumption check passed, and
			// followup only if run did not throw. Any failure makes the exit status report
			// failure.
			if (!processExecutionFailed) {
				try {
					//run the command
					executor.run(new CommandStatusUpdater(status));
				} catch (Exception e) {
					processExecutionFailed = true;
					logError("in run()", threadCommandHandle, status, executor, e);
				}
			}
			if (!processExecutionFailed) {
				try {
					// perform any final bookkeeping
					executor.followupAsNeeded();
				} catch (Exception e) {
					processExecutionFailed = true;
					logError("during followup", threadCommandHandle, status, executor, e);
				}
			}

			// runningCommands is updated in the same locked block as the exit state, so a status
			// that shows exited is never also listed as running.
			synchronized(mutex) {
				runningCommands.remove(threadCommandHandle);
				enterExitedState(commandStatusAndExecutor.getFirst(), threadCommandHandle, processExecutionFailed);
				// Appending here keeps exitedCommands in order of finish time, which the early
				// break in removeStaleCommands depends on.
				exitedCommands.add(new Pair<CommandHandle, Date>(threadCommandHandle, new Date()));
				// Clear out this information so we don't hold onto it for quite awhile.
				commandStatusMap.put(threadCommandHandle, new Pair<CommandStatus,
														   AbstractCommandExecutor>(
													   commandStatusAndExecutor.getFirst(), null));
				threadCommandHandle = null;
				// This is to notify waiters of the exit event
				mutex.notifyAll();
			}
		}
	}

	/**
	 * Uses the exit code a ProcessExecutionFailure carries; any other exception gets the
	 * unknown-error code and an extra warning. The error becomes the last status update of the
	 * running status, which enterExitedState later copies into the exited status, and it is also
	 * stored as the executor's persistent error.
	 */
	private void logError(String location, CommandHandle handle, CommandStatus status, AbstractCommandExecutor executor, Exception e) {
		String errorMessage = e.getMessage();

		int exitCode = Errors.UNKNOWN_ERROR.getCmdLineReturnCode();

		if (e instanceof ProcessExecutionFailure)
		{
			ProcessExecutionFailure pe = (ProcessExecutionFailure) e;
			exitCode = pe.getExitCode();
		}
		else
		{
			logger.warn("The following is an _UNINTENDED_ exception. Please contact support.");
		}

		logger.warn("Command [handle: " + handle.commandHandle + "] execution failed " +
					"(with exit code = " + exitCode +") " + location + ": " + errorMessage, e
				   );

		Timestamp timestamp = new Timestamp(new Date().getTime());

		// This is only valid while the command is in the RUNNING state, which is always true here
		// because every caller of logError runs between enterRunningState and enterExitedState.
		status.getRunningCommandStatus().setLastStatusUpdate(
				new StatusUpdate(errorMessage, timestamp, true, exitCode));

		executor.setPersistentError(errorMessage);
	}

	/**
	 * Picks the first queued command allowed to start, removes it from the queue, and returns it,
	 * or returns null if none can start. Queued handles with no map entry, such as canceled ones,
	 * are dropped on the way. Config commands never start here, and a shutdown waits until nothing
	 * is running.
	 */
	private CommandHandle nextCommand() {
		CommandHandle retHandle = null;
		synchronized (mutex) {
			if (queuedCommands.isEmpty()) {
				return retHandle;
			}
			String threadName = Thread.currentThread().getName();
			if (StringUtils.notEmpty(threadName) && threadName.equals(
					CONFIG_THREAD)) {
				return nextConfigCommand();
			}
			// Determine what kind of commands are currently in progress.
			AbstractCommandExecutor searchExecutorInProgress = null;
			// Looks for the first running search executor. A second running search is only logged
			// as fatal, and is not stopped, unless the first is a master search and the second is
			// a non-master search with the same getMasterSecretSauce value.
			for (CommandHandle handle : runningCommands) {
				Pair<CommandStatus, AbstractCommandExecutor> commandStatusAndExecutor = commandStatusMap
						.get(handle);
				if (commandStatusAndExecutor == null) {
					logger.error(
							"Internal error, commandStatusAndExecutor was null for running command handle:"
									+ handle);
					continue;
				}

				final AbstractCommandExecutor executor = commandStatusAndExecutor
						.getSecond();
				if (executor.isSearchCommand()) {
					if (searchExecutorInProgress == null) {
						searchExecutorInProgress = executor;
					} else {
						long masterSecretSauce = searchExecutorInProgress.getMasterSecretSauce();
						long currentSecretSauce = executor.getMasterSecretSauce();
						if (searchExecutorInProgress.isMasterCommand() &&
								!executor.isMasterCommand() &&
								masterSecretSauce == currentSecretSauce) {
							// If the current command in progress is a master command
							// and other commands in progress are local to that
							// master command then allow parallel execution of
							// the master and local search commands
						} else {
							logger.fatal("INTERNAL ERROR: Running two search operations in parallel");
							logger.fatal("#1: " + searchExecutorInProgress.describe());
							logger.fatal("#2: " + executor.describe());
						}
					}
				}
			}

			// Now walk through the queued commands and see if we can find a suitable one.
			Set<CommandHandle> commandsToRemove =
					new HashSet<>();

			for( CommandHandle handle : queuedCommands) {
				Pair<CommandStatus,AbstractCommandExecutor> commandStatusAndExecutor =
					commandStatusMap.get(handle);
				if (commandStatusAndExecutor == null) {
					commandsToRemove.add(handle);
				} else {
					boolean skipCommand = false;

					final AbstractCommandExecutor executor = commandStatusAndExecutor.getSecond();

					if (executor.isConfigCommand()) {
						skipCommand = true;
					}

					// Search commands normally run one at a time. The next check relaxes this:
					// while master search M with value 7 runs, a queued non-master search with
					// value 7 may start, but one with value 3 is skipped.
					if (searchExecutorInProgress != null && executor.isSearchCommand()) {
						skipCommand = true;
					}

					if (searchExecutorInProgress != null && searchExecutorInProgress.isMasterCommand() &&
							executor.isSearchCommand() && !executor.isMasterCommand()) {
						long masterSecretSauce = searchExecutorInProgress.getMasterSecretSauce();
						long currentSecretSauce = executor.getMasterSecretSauce();

						if (masterSecretSauce == currentSecretSauce) {
							// The local search command and the current master
							// command are related, so we want to allow parallel
							// execution of master and local search commands.
							skipCommand = false;
						}
					}

					if (skipCommand) {
						continue;
					}

					CommandStatus commandStatus = commandStatusAndExecutor.getFirst();
					Command command = commandStatus.getQueuedCommandStatus().getCommand();
					// A shutdown stays queued until no command is running. Commands behind it can
					// still be picked in the meantime.
					if (command.getCommandType() == CommandType.SHUTDOWN_COMMAND &&
						runningCommands.size() > 0) {
						continue;
					}

					commandsToRemove.add(handle);
					retHandle = handle;
					break;
				}
			}

			// Removal is done after the loop because removing from queuedCommands while iterating
			// over it would throw ConcurrentModificationException.
			for (CommandHandle handle : commandsToRemove) {
				queuedCommands.remove(handle);
			}

			return retHandle;
		}
	}

	/**
	 * Called only from nextCommand with the mutex held. It removes the handle inside the for-each
	 * but returns at once, so the iterator is never advanced after the change. Entries with no map
	 * entry are skipped but left in the queue.
	 */
	private CommandHandle nextConfigCommand() {
		for(CommandHandle handle : queuedCommands) {
			final Pair<CommandStatus,AbstractCommandExecutor> commandStatusAndExecutor =
				commandStatusMap.get(handle);
			if (commandStatusAndExecutor == null) {
				continue;
			}
			final AbstractCommandExecutor executor = commandStatusAndExecutor.getSecond();
			if (executor.isConfigCommand()) {
				queuedCommands.remove(handle);
				return handle;
			}
		}

		return null;
	}

	/**
	 * Copies the command and its request time, stamps the start time and leaves the last status
	 * update empty. The queued part is then unset, so only the running part is filled in.
	 */
	private void enterRunningState(CommandStatus commandStatus, CommandHandle handle) {
		logger.info("Run command (" + handle + ": " + commandStatus.getQueuedCommandStatus().getCommand());
		RunningCommandStatus runningCommandStatus = new RunningCommandStatus(
				commandStatus.getQueuedCommandStatus().getCommand(),
				commandStatus.getQueuedCommandStatus().getTimeRequested(),
				getCurrentTimestamp(),
				null);
		commandStatus.setRunningCommandStatus(runningCommandStatus);
		commandStatus.setCommandStatusType(CommandStatusType.RUNNING_COMMAND_STATUS);
		commandStatus.unsetQueuedCommandStatus();
	}

	/**
	 * Carries over the last status update, which may be the error set by logError, and stamps the
	 * exit time. It then wakes any getExitedCommandStatus callers waiting on this status object.
	 */
	private void enterExitedState(CommandStatus commandStatus, CommandHandle handle, boolean processExecutionFailed) {

		logger.info("Exiting command ( " + handle + ": " + commandStatus.getRunningCommandStatus().getCommand());
		ExitedCommandStatus exitedCommandStatus = new ExitedCommandStatus(
				commandStatus.getRunningCommandStatus().getCommand(),
				commandStatus.getRunningCommandStatus().getTimeRequested(),
				commandStatus.getRunningCommandStatus().getTimeStartedRunning(),
				commandStatus.getRunningCommandStatus().getLastStatusUpdate(),
				getCurrentTimestamp(),
				processExecutionFailed);
		commandStatus.setExitedCommandStatus(exitedCommandStatus);
		commandStatus.setCommandStatusType(CommandStatusType.EXITED_COMMAND_STATUS);
		commandStatus.unsetRunningCommandStatus();
		// Notify any threads that are waiting for this command to exit
		synchronized(commandStatus) {
			commandStatus.notifyAll();
		}
	}

	public String showInstrumentationStats() {
		return LogInsightMetrics.getInstance().getReportString();
	}

	public void resetInstrumentationStats() {
		LogInsightMetrics.getInstance().resetAll();
	}

	/**
	 * Updates are ignored once the status is no longer RUNNING, so an executor that reports late
	 * cannot change an exited status.
	 */
	private class CommandStatusUpdater implements ICommandStatusUpdater {
		private final CommandStatus commandStatus;

		public CommandStatusUpdater(CommandStatus commandStatus) {
			this.commandStatus = commandStatus;
		}

		public void updateCommandStatus(StatusUpdate statusUpdate){
			if (commandStatus.getRunningCommandStatus() != null &&
				commandStatus.getCommandStatusType() == CommandStatusType.RUNNING_COMMAND_STATUS) {
				commandStatus.getRunningCommandStatus().setLastStatusUpdate(statusUpdate);
			}
		}
	}

	/**
	 * The finally block logs the elapsed time even when the configurer throws.
	 */
	public GetVsphereHostsResponse getVsphereHosts(GetVsphereHostsRequest request)
	{
		final long start = System.nanoTime();

		try
		{
			return vSphereConfigurerFactory.get().getHosts(request);
		}
		finally
		{
			logger.info("getHosts took " + DateTimeUtils.durationInSeconds(start)
					+ " seconds");
		}
	}

	public ConfigureVsphereHostsResponse configureVsphereHosts(ConfigureVsphereHostsRequest request)
	{
		final long start = System.nanoTime();

		try
		{
			return vSphereConfigurerFactory.get().configureHosts(request);
		}
		finally
		{
			logger.info("configureHosts took " + DateTimeUtils.durationInSeconds(start)
					+ " seconds");
		}
	}


	public void configure(Collection<IConfigSectionHandler> configs)
			throws ConfigurationException {
		configurationHolder.configure(configs);
	}

	public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
			throws ConfigurationException {
		return configurationHolder.reconfigure(configs, dryRun);
	}

	/**
	 * Configuration exceptions are wrapped in TException so callers see a single exception type.
	 * getStats wraps them the same way but adds no message.
	 */
	public ClusterStatsResponse getClusterStats(ClusterStatsRequest statRequest) throws TException {
		try {
			return statsCommandManager.getClusterStats(statRequest);
		} catch (MissingConfigurationException | DistributedConfigException e) {
			throw new TException("Missing configuration", e);
		}
	}

	public NodeStatsResponse getStats(NodeStatsRequest statRequest)
			throws TException {
		try {
			return statsCommandManager.getLocalStats(statRequest);
		} catch( MissingConfigurationException | DistributedConfigException e ) {
			throw new TException(e);
		}
	}

	public ClusterHealthResponse getClusterHealthStatus(ClusterHealthRequest healthRequest) throws TException {
		try {
			return statsCommandManager.getClusterHealthStatus(healthRequest);
		} catch (MissingConfigurationException | DistributedConfigException e) {
			throw new TException("Missing configuration", e);
		}
	}

	public ClusterLiveHealthMeterResponse getClusterLiveHealthMeter(ClusterLiveHealthMeterRequest healthRequest) throws TException {
		try {
			return statsCommandManager.getClusterLiveHealthMeter(healthRequest);
		} catch (MissingConfigurationException | DistributedConfigException e) {
			throw new TException("Missing configuration", e);
		}
	}

	@Override
	public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
		return configurationHolder.sectionsInterestedIn();
	}

	public EventTypeSampleResponse sampleEventType(EventTypeSampleRequest request) {
		return eventTypes.sample(request);
	}

	public ExpandEventTypeResponse expandEventType(ExpandEventTypeRequest request) {
		return eventTypes.expand(request);
	}

	public ExpandEventTypeResponse expandPattern(ExpandPatternRequest request) {
		return eventTypes.expandPattern(request);
	}
}
