/*
 * Command-line administration tool for the local daemon. main reads the distributed, runtime and
 * API server config sections, creates an RPC client pool and a daemon client for the local
 * daemon's port, and builds a tree of command categories; the arguments pick one task. Each task's
 * process method gets a configuration object whose annotated fields hold the parsed options. It
 * then calls the local daemon over Thrift RPC or the API server through ApiClient, prints the
 * result and often ends the JVM through the Errors helpers. Long-running daemon work goes through
 * requestCommand, which queues a command and, unless it runs in the background, watches it with
 * this object as the notifier. The commandInProgress flag is shared between that watching, the
 * notifier callbacks and a shutdown hook, while starting launches the daemon script as a separate
 * process and polls until the daemon answers or a deadline passes.
 */
package com.vmware.loginsight.admintool;

import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.commons.ConsoleUtils;
import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.SystemUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.actions.FieldsDb;
import com.vmware.loginsight.commons.actions.commandline.AbstractCategorizableCommandLineAction;
import com.vmware.loginsight.commons.actions.commandline.AbstractCommandLineCategory;
import com.vmware.loginsight.commons.actions.commandline.Argument;
import com.vmware.loginsight.commons.actions.commandline.CliArgument;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineCategory;
import com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException;
import com.vmware.loginsight.commons.actions.commandline.EmptyConfiguration;
import com.vmware.loginsight.commons.enums.LicenseStateEnum;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.license.LicenseRequest;
import com.vmware.loginsight.commons.license.LicenseState;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.ServiceNotFoundException;
import com.vmware.loginsight.config.ServiceRuntimeConfig;
import com.vmware.loginsight.daemon.DaemonClient;
import com.vmware.loginsight.daemon.client.ICommandExecutionNotifier;
import com.vmware.loginsight.daemon.protocol.commands.Command;
import com.vmware.loginsight.daemon.protocol.commands.CommandHelper;
import com.vmware.loginsight.daemon.protocol.commands.CommandStatus;
import com.vmware.loginsight.daemon.protocol.commands.CommandStatusWithHandle;
import com.vmware.loginsight.daemon.protocol.commands.MakeCommand;
import com.vmware.loginsight.daemon.protocol.commands.RepoImportCommand;
import com.vmware.loginsight.daemon.protocol.commands.ShutdownCommand;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.daemon.protocol.commands.WaitDaemonStartedResult;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandHandle;
import com.vmware.loginsight.daemon.shared.protocol.commands.IllegalStateCommandHandleException;
import com.vmware.loginsight.daemon.shared.protocol.commands.UnknownCommandHandleException;
import com.vmware.loginsight.health.protocol.ArchivePartitionInfo;
import com.vmware.loginsight.health.protocol.HealthStatus;
import com.vmware.loginsight.health.protocol.LiveHealthMeter;
import com.vmware.loginsight.health.protocol.RecentHealthStatus;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.StrataServices;
import com.vmware.loginsight.stats.CacheOptions;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponse;
import com.vmware.loginsight.stats.RequestType;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.apache.logging.log4j.Level;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TSimpleJSONProtocol;
import org.apache.thrift.transport.TTransportException;

public class LICommandlineAdminTool implements ICommandExecutionNotifier {
    /**
     * Seconds the launched daemon script gets to show it started; startDaemon multiplies this by
     * 1000, so the check receives 5000 ms.
     */
    public static final int MAGIC_SERVICE_STARTUP_TIME = 5; // seconds

    /**
     * Default RPC timeout in milliseconds, 30 * 1000 = 30000. It is the starting value of
     * BaseConfiguration.timeOutMillis and is also joined into that option's help text.
     */
    public static final int DEFAULT_COMMAND_TIMEOUT = 30 * 1000; // milliseconds
    /**
     * Installation root from the command-line configuration; startDaemon builds the daemon script
     * path under it.
     */
    private final File patterninsightHome;
    /**
     * Display name used in every help line and console message; set once in the constructor.
     */
    private final String productName;
    private final ServiceRuntimeConfig runtimeConfig;
    private final DistributedConfig distributedConfig;
    private final ApiServerConfig apiServerConfig;
    /**
     * Client for the daemon on the local host, at the port taken from the distributed config;
     * tasks reach the daemon through it.
     */
    private final DaemonClient localDaemonClient;

    /**
     * Root of the category tree; run hands it the raw arguments, and it dispatches to the task
     * registered under the matching names.
     */
    private final CommandLineCategory adminCategory;

    /**
     * True only while requestCommand is blocked watching a foreground command. The shutdown hook
     * reads it; the notifier callbacks and the error paths in requestCommand clear it before they
     * finish or exit.
     */
    private boolean commandInProgress;

    /**
     * Options shared by commands that queue work on the daemon; requestCommand reads all three
     * flags.
     */
    public static class BackgroundableConfiguration extends EmptyConfiguration {
        /**
         * When set, requestCommand returns right after queueing and never watches the command, so
         * commandInProgress stays false.
         */
        @CliOption(shortOption = "b", longOption = "background", description =
                "Run the command in the background, don't wait for it to finish.", hasArg = false, isRequired = false)
        public boolean backgroundCommand = false;

        /**
         * Inverted and passed to monitorCommandHandle as its progress-bar flag.
         */
        @CliOption(shortOption = "N", longOption = "suppress-progress-bar", description =
                "Run the command without printing the progress bar", hasArg = false, isRequired = false)
        public boolean suppressProgressBar = false;

        /**
         * Makes requestCommand print the handle it gets back; the command status and cancel tasks
         * accept that number.
         */
        @CliOption(shortOption = "o", longOption = "output-handle", description =
                "Output the command handle if the command is successfully queued.", hasArg = false, isRequired = false)
        public boolean outputCommandHandle = false;
    }

    /**
     * Options for the start task, read by checkUser and startDaemon.
     */
    public static class StartConfiguration extends EmptyConfiguration {
        /**
         * In seconds. startDaemon uses it for the script's --wait argument, for the polling
         * deadline and, with 60 s added, for the already-running probe.
         */
        @CliOption(shortOption = "w", longOption = "wait",
                description = "The maximum time to wait for the daemon to start (in seconds). The default value is 120 seconds.",
                hasArg = true, isRequired = false)
        public int maxWaitTime = 120;

        /**
         * Only the exact value "watchdog" has an effect: startDaemon then adds --user=watchdog.
         * Any other value, including the empty default, is ignored.
         */
        @CliOption(shortOption = "u", longOption = "user",
                description = "Specialize watchdog restart LogInsight in case of crashes.",
                hasArg = true, isRequired = false)
        public String user = "";

        /**
         * When set, checkUser skips the owner comparison entirely.
         */
        @CliOption(shortOption = "i", longOption = "ignore-user-check",
                description = "Do not warn if the current user does not match the owner of the installation files",
                hasArg = false, isRequired = false)
        public boolean ignoreUser = false;
    }

    /**
     * Stop options; the two flags go straight into the ShutdownCommand constructor, force first.
     */
    public static class StopConfiguration extends BackgroundableConfiguration {
        @CliOption(shortOption = "f", longOption = "force-now",
                description = "Forcefully shutdown now, don't wait for running/queued commands to finish (unsafe)",
                hasArg = false, isRequired = false)
        public boolean force = false;

        @CliOption(shortOption = "q", longOption = "wait-for-queued",
                description = "Wait for queued commands to finish", hasArg = false, isRequired = false)
        public boolean waitForQueued = false;
    }

    /**
     * Exactly one of these handles must be given. Both stay null when absent, which
     * CommandCancelTask uses to tell which one was supplied.
     */
    public static class CommandCancelConfiguration extends EmptyConfiguration {
        @CliOption(shortOption = "q", longOption = "queued",
                description = "Cancel a queued command", hasArg = true, isRequired = false)
        public String queued;

        @CliOption(shortOption = "r", longOption = "running",
                description = "Best effort attempt to cancel the running command", hasArg = true, isRequired = false)
        public String running;
    }

    /**
     * Flags that choose which command lists CommandListTask prints; with none set, only the
     * running list appears.
     */
    public static class CommandListConfiguration extends EmptyConfiguration {
        @CliOption(shortOption = "a", longOption = "all",
                description = "List all commands (same as -q -r -x)", hasArg = false, isRequired = false)
        public boolean all = false;

        @CliOption(shortOption = "q", longOption = "queued",
                description = "List queued commands", hasArg = false, isRequired = false)
        public boolean queued = false;

        @CliOption(shortOption = "r", longOption = "running",
                description = "List running command (default)", hasArg = false, isRequired = false)
        public boolean running = false;

        @CliOption(shortOption = "x", longOption = "exited",
                description = "List exited commands", hasArg = false, isRequired = false)
        public boolean exited = false;
    }

    /**
     * The handle arrives as text and CommandStatusTask parses it to a long.
     */
    public static class CommandStatusConfiguration extends EmptyConfiguration {
        @CliArgument(description = "Handle of command whose status should be printed", name = "COMMAND-HANDLE")
        public String commandHandle;
    }

    public static class IndexInspectConfiguration extends EmptyConfiguration {

    }

    /**
     * Options for the repository import. RepoImportTask forwards the three string options only
     * when they appear on the command line, so the field defaults here do not reach the command
     * otherwise.
     */
    public static class RepoImportConfiguration extends BackgroundableConfiguration {
        @CliArgument(name = "pathname", description = "Path name of the file or directory to be imported")
        public String path;

        @CliOption(shortOption = "p", longOption = "parser", hasArg = true, isRequired = false,
                description = "Log parser name to parse log messages. Default parser is default-imported.")
        public String parserName = "default-imported";

        @CliOption(shortOption = "E", longOption = "exclude", hasArg = true, isRequired = false,
                description = "Files matching these patterns will be excluded. Multiple patterns can be separated by comma.")
        public String exclusion = "";

        @CliOption(shortOption = "I", longOption = "include", hasArg = true, isRequired = false,
                description = "Files matching these patterns will be included. Multiple patterns can be separated by comma. Include list precedes exclude list")
        public String inclusion = "";
    }

    public static class LicenseSetConfiguration extends BaseConfiguration {
        /**
         * Passed unchanged in the POST body to the licenses endpoint.
         */
        @CliArgument(description = "key value for license (format: XXXX-XXXX-XXXX-XXXX-XXXX)", name = "key")
        public String key;
    }

    public static class LicenseDeleteConfiguration extends BaseConfiguration {
        /**
         * Appended to the licenses path for the DELETE request.
         */
        @CliArgument(description = "uuid for license key", name = "id")
        public String id;
    }

    /**
     * Stats options; aggregate only matters together with json, because the plain text branch
     * never reads it.
     */
    public static class ShowStatsConfiguration extends BaseConfiguration {
        @CliOption(shortOption = "a", longOption = "aggregate",
                description = "Aggregate retrieved stats (aggregate only possible with json)", hasArg = false, isRequired = false)
        public boolean aggregate = false;

        @CliOption(shortOption = "j", longOption = "json",
                description = "show tasks in json format", hasArg = false, isRequired = false)
        public boolean json = false;
    }

    /**
     * Process entry point: sets console logging at INFO, loads config, prepares the RPC pool and
     * runs the tool. A normal return from run exits with 0; exceptions map to error exit codes.
     */
    public static void main(String[] args) {
        LoggingConfig.configForConsoleLogging(Level.INFO);
        try {
            File loginsightHome = FileManager.installationRootDir();
            // The sections come back in the order they were added, and the casts by index below
            // depend on it: 0 distributed, 1 runtime, 2 API server.
            List<IConfigSectionHandler> sections = ConfigReader.getConfigSections(new ConfigReader.ConfigSections()
                    .add(DistributedConfig.class)
                    .add(ServiceRuntimeConfig.class).
                            add(ApiServerConfig.class));
            DistributedConfig distribConfig = (DistributedConfig) sections.get(0);
            ServiceRuntimeConfig runtimeConfig = (ServiceRuntimeConfig) sections.get(1);
            ApiServerConfig apiServerConfig = (ApiServerConfig) sections.get(2);

            // The daemon is always addressed on the local host; only the port comes from the
            // daemon entry for the current host.
            InetSocketAddress address =
                    new InetSocketAddress(NetUtils.LOCALHOST, distribConfig.getDaemonForCurrentHost().getPort());
            LICommandlineConfiguration commandlineConfig = new LICommandlineConfiguration(loginsightHome, address);
            // The shared pool for the same host and port is created before any task runs, because
            // HealthShowTask takes a stub from it directly.
            DaemonCommandsClientPools.getInstance().create(NetUtils.LOCALHOST,
                    commandlineConfig.daemonInetSocketAddress.getPort(), true);
            new LICommandlineAdminTool(commandlineConfig, distribConfig, runtimeConfig, apiServerConfig).run(args);
            // Ends the process with status 0 when the chosen task returns without exiting on its
            // own.
            System.exit(0);
        } catch (ServiceNotFoundException e) {
            // Missing service configuration gets its own exit code; any other failure maps to
            // UNKNOWN_ERROR.
            Errors.printExceptionAndExit(Errors.DAEMON_CONFIGURATION_EXCEPTION, e);
        } catch (Exception e) {
            Errors.printExceptionAndExit(Errors.UNKNOWN_ERROR, e);
        }
    }

    /**
     * Builds the root category with its ordering rule, stores the config sections, opens the local
     * daemon client and registers every task.
     */
    public LICommandlineAdminTool(LICommandlineConfiguration commandlineConfiguration,
                                  DistributedConfig distributedConfig,
                                  ServiceRuntimeConfig runtimeConfig,
                                  ApiServerConfig apiServerConfig)
            throws Exception {
        productName = "Log Insight";
        patterninsightHome = commandlineConfiguration.loginsightHome;
        // Anonymous subclass whose only change is the order in which the root lists its entries.
        adminCategory = new CommandLineCategory("loginsight", productName + " administrative utility") {
            @Override
            public List<Argument> optionalArguments() {
                List<Argument> arguments = super.optionalArguments();
                // A null list from the superclass becomes an empty list so callers can always
                // iterate.
                if (arguments == null) {
                    return new ArrayList<>();
                }
                // Removing through the iterator avoids ConcurrentModificationException during the
                // scan.
                ListIterator<Argument> iter = arguments.listIterator();
                Argument start = null, stop = null, status = null;
                while (iter.hasNext()) {
                    Argument arg = iter.next();
                    if ("start".equals(arg.name())) {
                        iter.remove();
                        start = arg;
                    } else if ("stop".equals(arg.name())) {
                        iter.remove();
                        stop = arg;
                    } else if ("status".equals(arg.name())) {
                        iter.remove();
                        status = arg;
                    }
                }
                // Reinsertion happens only after the scan is done, so index shifts cannot disturb
                // the loop; a name that is absent is simply not re-added.
                if (status != null) {
                    arguments.add(0, status);
                }
                if (stop != null) {
                    arguments.add(0, stop);
                }
                if (start != null) {
                    arguments.add(0, start);
                }


                return arguments;
            }
        };
        this.runtimeConfig = runtimeConfig;
        this.distributedConfig = distributedConfig;
        this.apiServerConfig = apiServerConfig;

        commandInProgress = false;
        // A single client shared by every task and by requestCommand.
        localDaemonClient = new DaemonClient(commandlineConfiguration.daemonInetSocketAddress);

        // Each task gets its parent category and no reference to it is kept; the parent argument
        // is what links it into the tree that handle dispatches over.
        new StartTask(adminCategory);
        new StopTask(adminCategory);
        new StatusTask(adminCategory);

        new VersionTask(adminCategory);

        // Subcategories nest under the root, so a command is named by category and task, such as
        // repository import or command status.
        CommandLineCategory repoCategory = new CommandLineCategory(adminCategory, "repository", "Repository commands");
        new RepoImportTask(repoCategory);

        CommandLineCategory commandCategory =
                new CommandLineCategory(adminCategory, "command", "Command queue access commands");
        new CommandCancelTask(commandCategory);
        new CommandListTask(commandCategory);
        new CommandStatusTask(commandCategory);

        CommandLineCategory statsCategory =
                new CommandLineCategory(adminCategory, "stats", "Instrumentation stats commands");
        new StatsShowTask(statsCategory);
        new StatsResetTask(statsCategory);

        CommandLineCategory licenseCategory =
                new CommandLineCategory(adminCategory, "license", "Licensing commands");
        // Task names only need to be unique within a category: show exists under both stats and
        // license, and status under both the root and command.
        new LicenseShowTask(licenseCategory);
        new LicenseAddTask(licenseCategory);
        new LicenseRemoveTask(licenseCategory);


        CommandLineCategory healthCategory =
                new CommandLineCategory(adminCategory, "health", "Show health info commdands");
        new HealthShowTask(healthCategory);
        new RecentHealthShowTask(healthCategory);
        new LiveHealthShowTask(healthCategory);
    }

    /**
     * Adds the hook first so it covers the whole dispatch that follows.
     */
    public void run(String[] args) throws Exception {
        // Shutdown hooks run on any JVM exit, including System.exit and an interrupt signal. The
        // note prints only if the exit happens while a foreground command is still being watched;
        // the exit paths in requestCommand and commandExecutionCanceled clear the flag first.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                if (commandInProgress) {
                    System.err.println("\nNote that the command may not be cancelled.");
                }
            }
        }));
        adminCategory.handle(args);
    }

    /**
     * Queues a command on the local daemon and can print its handle. Unless the command runs in
     * the background, it then blocks while the daemon client watches it and calls back
     * statusUpdate, commandExecutionCanceled or commandExecutionFinished on this object.
     */
    private void requestCommand(Command command, boolean backgroundCommand, boolean suppressProgressBar,
                                boolean outputHandle) {
        try {
            CommandHandle commandHandle = localDaemonClient.requestCommand(command);
            // An error text on the returned handle means the daemon refused the command; that text
            // becomes the exception message for the exit.
            if (StringUtils.notEmpty(commandHandle.getError())) {
                Errors.printExceptionAndExit(Errors.UNKNOWN_ERROR, new Exception(commandHandle.getError()));
            }
            if (outputHandle) {
                System.out.println("Command Handle: " + commandHandle.getCommandHandle());
                // Flushed so the handle appears before any progress output.
                System.out.flush();
            }
            if (!backgroundCommand) {
                // Set just before watching starts, so the shutdown hook can warn if the process is
                // stopped mid-command.
                commandInProgress = true;
                localDaemonClient.monitorCommandHandle(commandHandle, this, 0, !suppressProgressBar);
                commandInProgress = false;
            }
        } catch (ProcessExecutionFailure e) {
            commandInProgress = false;
            System.err.println("Error: " + e.getMessage());
            System.exit(e.getExitCode());
        } catch (Exception e) {
            commandInProgress = false;
            // A refused connection is reported as the daemon not running.
            if (isDaemonRunning(e)) {
                Errors.printErrorAndExit(Errors.DAEMON_NOT_RUNNING);
            } else if (e instanceof TTransportException && command.isSetShutdownCommand()) {
                System.out.println(productName + " was stopped successfully.");
            } else {
                Errors.printExceptionAndExit(Errors.UNKNOWN_ERROR, e);
            }
        }
    }

    /**
     * Base class for every task. It stores the one-line help text and passes the framework the
     * configuration class, whose annotated fields define the options, together with the parent
     * category.
     */
    private static abstract class AbstractTask<T>
            extends AbstractCategorizableCommandLineAction<T> {
        private final String oneLineHelp;

        public AbstractTask(Class<T> clazz,
                            AbstractCommandLineCategory parent, String oneLineHelp) {
            super(clazz, parent);
            this.oneLineHelp = oneLineHelp;
        }

        @Override
        public String oneLineHelp() {
            return oneLineHelp;
        }
    }

    private class StartTask
            extends AbstractTask<StartConfiguration> {

        public StartTask(AbstractCommandLineCategory parent) {
            super(StartConfiguration.class, parent, "Start " + productName);
        }

        @Override
        public String name() {
            return "start";
        }

        /**
         * The owner check comes first, so declining the prompt exits before anything is launched.
         */
        public void process(StartConfiguration config, FieldsDb fieldsDb) throws CommandLineOptionsException {

            checkUser(config.ignoreUser);

            System.out.println("Starting " + productName + "... ");

            // The port is added only when the UI config section can be read; a read failure leaves
            // the plain text and does not stop the start.
            String webString = "Web application running";
            try {
                LogUiConfig uiConfig = ConfigReader.getConfigSection(LogUiConfig.class);
                webString += " on port " + uiConfig.getWebuiPort();
            } catch (Exception e) {
                // ignore
            }
            // startDaemon returns only after the daemon answered; each failure inside it exits the
            // process, so the success lines below are reached only on success.
            startDaemon(config.maxWaitTime, config.user, fieldsDb);
            System.out.println(productName + " started successfully.");
            System.out.println(webString + ".");
            System.exit(0);
        }
    }

    private class StopTask
            extends AbstractTask<StopConfiguration> {
        public StopTask(AbstractCommandLineCategory parent) {
            super(StopConfiguration.class, parent, "Shut down " + productName);
        }

        @Override
        public String name() {
            return "stop";
        }

        @Override
        public void process(StopConfiguration config, FieldsDb fieldsDb) throws CommandLineOptionsException {
            try {
                WaitDaemonStartedResult result = localDaemonClient.waitUntilDaemonStarted(0);
                // A bootstrapped standalone node must also pass waitUntilStarted; other node types
                // only need to answer the first probe. Both calls pass 0 as the timeout.
                if (result.isBootstrapped() && localDaemonClient.getNodeType() == StrataNodeType.STANDALONE) {
                    localDaemonClient.waitUntilStarted(0);
                }
            } catch (Exception e) {
                Errors.printErrorAndExit(Errors.DAEMON_NOT_RUNNING);
            }

            System.out.println("Stopping " + productName + "... ");

            // The progress bar is always suppressed for shutdown, whatever -N says; -b and -o are
            // honoured.
            requestCommand(
                    MakeCommand.makeCommand(new ShutdownCommand(config.force,
                            config.waitForQueued)), config.backgroundCommand, true, config.outputCommandHandle);
        }
    }

    /**
     * Shared option holder for tasks whose only setting is the RPC timeout.
     */
    public static class BaseConfiguration {
        @CliOption(shortOption = "T", longOption = "timeout",
                description = "Timeout in milliseconds. (Default: " + DEFAULT_COMMAND_TIMEOUT + ")",
                hasArg = true,
                isRequired = false)
        public int timeOutMillis = DEFAULT_COMMAND_TIMEOUT;
    }

    private class LicenseShowTask
            extends AbstractTask<BaseConfiguration> {

        public LicenseShowTask(final AbstractCommandLineCategory parent) {
            super(BaseConfiguration.class, parent, "Show licensing for " + productName);
        }

        @Override
        public String name() {
            return "show";
        }

        @Override
        public void process(final BaseConfiguration config, final FieldsDb fieldsDb) throws CommandLineOptionsException {

            try {
                // The client is created with view permission on LICENSE; add and remove ask for
                // edit permission.
                ApiClient apiClient = new ApiClient(apiServerConfig, Capability.fromPermission("LICENSE", Capability.Access.VIEW));
                localDaemonClient.waitUntilStarted(0);

                SystemLicenseState systemLicenseState = apiClient.request(
                        SystemLicenseState.class,
                        "GET", "licenses");

                for (LicenseState licenseState : (systemLicenseState.getLicenses().values())) {
                    System.out.println("Key: " + licenseState.getLicenseKey());
                    System.out.println("Status: " + licenseState.getStatus());
                    if (!licenseState.getError().equals("")) {
                        System.out.println("Error: " + licenseState.getError());
                    }
                    System.out.println("Configuration: " + licenseState.getConfiguration());
                    System.out.println("Type: " + licenseState.getTypeEnum());

                    // Expiration is a millisecond epoch value. Licenses marked infinite print
                    // (None) instead of a date.
                    Date expiration = new Date(licenseState.getExpiration());
                    String expirationString = "";
                    if (licenseState.isInfinite()) {
                        expirationString = "(None)";
                    } else {
                        expirationString = expiration.toString();
                    }

                    System.out.println("Expiration: " + expirationString);
                    System.out.println();
                }

                String maxCpusString = "Unlimited";
                // Integer.MAX_VALUE stands for no limit: 2147483647 prints Unlimited, while 8
                // prints 8. The OSI limit below follows the same rule.
                if (systemLicenseState.getMaxCpus() != Integer.MAX_VALUE) {
                    maxCpusString = String.format("%d", systemLicenseState.getMaxCpus());
                }
                System.out.println("Total Maximum CPUs: " + maxCpusString);

                String maxOsisString = "Unlimited";
                if (systemLicenseState.getMaxOsis() != Integer.MAX_VALUE) {
                    maxOsisString = String.format("%d", systemLicenseState.getMaxOsis());
                }
                System.out.println("Total Maximum OSIs: " + maxOsisString);
            } catch (Exception e) {
                handleException(e);
            }
        }

    }

    private class LicenseAddTask
            extends AbstractTask<LicenseSetConfiguration> {

        public LicenseAddTask(AbstractCommandLineCategory parent) {
            super(LicenseSetConfiguration.class, parent, "Add license key.");
        }

        @Override
        public String name() {
            return "add";
        }

        @Override
        public void process(LicenseSetConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {

            try {
                ApiClient apiClient = new ApiClient(apiServerConfig, Capability.fromPermission("LICENSE", Capability.Access.EDIT));
                localDaemonClient.waitUntilStarted(0);

                // add license
                LicenseState licenseState = apiClient.request(
                        LicenseState.class,
                        "POST", "licenses",
                        new LicenseRequest(config.key)
                );
                if (licenseState.getStatus().equals(LicenseStateEnum.ACTIVE.getDisplayName())) {
                    System.out.println(licenseState.toString());
                    System.out.println("Successfully added license key.");
                } else {
                    // The failure goes to stderr, but the method returns normally, so main still
                    // exits with 0.
                    System.err.println("Failed to add license key: " + licenseState.getError());
                }
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    private class LicenseRemoveTask
            extends AbstractTask<LicenseDeleteConfiguration> {

        public LicenseRemoveTask(AbstractCommandLineCategory parent) {
            super(LicenseDeleteConfiguration.class, parent, "Remove license key.");
        }

        @Override
        public String name() {
            return "remove";
        }

        @Override
        public void process(LicenseDeleteConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {

            try {
                localDaemonClient.waitUntilStarted(0);
                ApiClient apiClient = new ApiClient(apiServerConfig, Capability.fromPermission("LICENSE", Capability.Access.EDIT));
                LicenseState licenseState = apiClient.request(
                        LicenseState.class,
                        "DELETE",
                        "licenses/" + config.id);
                if (licenseState.getStatus().equals(LicenseStateEnum.DELETED.getDisplayName())) {
                    System.out.println(licenseState.toString());
                    System.out.println("Successfully removed license key.");
                } else {
                    System.err.println("Failed to remove license key: " + licenseState.getError());
                }
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    private class StatsShowTask
            extends AbstractTask<ShowStatsConfiguration> {

        public StatsShowTask(AbstractCommandLineCategory parent) {
            super(ShowStatsConfiguration.class, parent, "Show stats " + productName);
        }

        @Override
        public String name() {
            return "show";
        }

        @Override
        public void process(ShowStatsConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {

            try {
                localDaemonClient.waitUntilStarted(0);
                if (!config.json) {
                    String string = localDaemonClient.getInstanceStub(config.timeOutMillis)
                            .showInstrumentationStats();
                    System.out.println(string);
                } else {
                    ClusterStatsRequest request = new ClusterStatsRequest();
                    CacheOptions cacheOptions = new CacheOptions();
                    // The cache is turned off so the response reflects current values.
                    cacheOptions.setUseCache(false);
                    request.setCacheOptions(cacheOptions);

                    // Without -a the request asks for individual results; with -a the request type
                    // keeps its default, which the help text describes as aggregated.
                    if (!config.aggregate) {
                        request.setRequestType(RequestType.INDIVIDUAL);
                    }

                    ClusterStatsResponse response = localDaemonClient.getInstanceStub().getClusterStats(request);

                    // TSimpleJSONProtocol writes plain JSON without Thrift type tags; it is for
                    // output only and Thrift cannot read it back.
                    TSerializer serializer = new TSerializer(new TSimpleJSONProtocol.Factory());

                    System.out.println(serializer.toString(response));
                }


            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    private class StatsResetTask
            extends AbstractTask<BaseConfiguration> {

        public StatsResetTask(AbstractCommandLineCategory parent) {
            super(BaseConfiguration.class, parent, "Stats reset " + productName);
        }

        @Override
        public String name() {
            return "reset";
        }

        @Override
        public void process(BaseConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {

            try {
                localDaemonClient.waitUntilStarted(0);
                localDaemonClient.getInstanceStub(config.timeOutMillis)
                        .resetInstrumentationStats();
                System.out.println("Stats have been reset");
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    private class HealthShowTask
            extends AbstractTask<BaseConfiguration> {

        public HealthShowTask(AbstractCommandLineCategory parent) {
            super(BaseConfiguration.class, parent, "Show full health info of " + productName);
        }

        @Override
        public String name() {
            return "full";
        }

        @Override
        public void process(BaseConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {

            try {
                localDaemonClient.waitUntilStarted(0);
                HealthStatus healthStatus = localDaemonClient.getInstanceStub(config.timeOutMillis)
                        .getHealthStatus();

                // With no destination text, the partition lookup is skipped.
                if (StringUtils.notEmpty(healthStatus.getArchive().getArchiveDestination())) {
                    try {
                        ArchivePartitionInfo archiveInfo = DaemonCommandsClientPools.getInstance()
                                .getLocalClientStub(config.timeOutMillis).getArchiveStatus();
                        healthStatus.getArchive().setArchivePartition(archiveInfo);
                    } catch (TTransportException e) {
                        System.err.println("getArchiveStatus RPC call timeout.");
                    }
                }

                System.out.println(productName + " Full Health Monitoring Info:");
                System.out.println(JsonUtils.thriftToJson(healthStatus));
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    private class RecentHealthShowTask
            extends AbstractTask<BaseConfiguration> {

        public RecentHealthShowTask(AbstractCommandLineCategory parent) {
            super(BaseConfiguration.class, parent, "Show the recent health info of " + productName);
        }

        @Override
        public String name() {
            return "recent";
        }

        @Override
        public void process(BaseConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {

            try {
                localDaemonClient.waitUntilStarted(0);
                RecentHealthStatus recentHealthStatus = localDaemonClient.getInstanceStub(config.timeOutMillis)
                        .getRecentHealthStatus();
                String strHealthStatus = JsonUtils.thriftToJson(recentHealthStatus).toString();
                System.out.println(productName + " Recent Health Info:");
                System.out.println(strHealthStatus);
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    private class LiveHealthShowTask
            extends AbstractTask<BaseConfiguration> {

        public LiveHealthShowTask(AbstractCommandLineCategory parent) {
            super(BaseConfiguration.class, parent, "Show the real-time health info of " + productName);
        }

        @Override
        public String name() {
            return "live";
        }

        @Override
        public void process(BaseConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {

            try {
                localDaemonClient.waitUntilStarted(0);
                LiveHealthMeter liveHealthMeter = localDaemonClient.getInstanceStub(config.timeOutMillis)
                        .getLiveHealthMeter();
                System.out.println(productName + " Live Health Info:");
                System.out.println(JsonUtils.thriftToJson(liveHealthMeter));
            } catch (Exception e) {
                handleException(e);
            }
        }
    }


    private class StatusTask
            extends AbstractTask<BaseConfiguration> {

        public StatusTask(AbstractCommandLineCategory parent) {
            super(BaseConfiguration.class, parent, "Get status of " + productName);
        }

        @Override
        public String name() {
            return "status";
        }

        @Override
        public void process(BaseConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {
            int timeoutMillis = config.timeOutMillis;
            try {
                WaitDaemonStartedResult result = localDaemonClient.waitUntilDaemonStarted(timeoutMillis);
                if (result.isBootstrapped() && localDaemonClient.getNodeType() == StrataNodeType.STANDALONE) {
                    localDaemonClient.waitUntilStarted(timeoutMillis);
                }
            } catch (Exception e) {
                handleException(e);
            }
            System.out.println(productName + " is running.");
            System.exit(0);
        }
    }

    /**
     * Maps a failure to an exit code and ends the process. The first two checks both need a
     * TTransportException and differ only by cause: ConnectException gives DAEMON_NOT_RUNNING, and
     * SocketTimeoutException gives COMMAND_TIMEOUT. Anything else gives UNKNOWN_ERROR with the
     * exception shown.
     */
    private void handleException(Exception e) {
        if (isDaemonRunning(e)) {
            Errors.printErrorAndExit(Errors.DAEMON_NOT_RUNNING);
        } else if (e instanceof TTransportException && e.getCause() instanceof SocketTimeoutException) {
            Errors.printErrorAndExit(Errors.COMMAND_TIMEOUT);
        } else {
            Errors.printExceptionAndExit(Errors.UNKNOWN_ERROR, e);
        }
    }

    private class VersionTask
            extends AbstractTask<EmptyConfiguration> {

        public VersionTask(AbstractCommandLineCategory parent) {
            super(EmptyConfiguration.class, parent, "Print version information.");
        }

        @Override
        public String name() {
            return "version";
        }

        @Override
        public void process(EmptyConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {
            System.out.println(Version.getDefaultInstance().version());
        }
    }

    /**
     * Prints the command held by the status variant named by commandStatusType and returns true.
     * It returns false and prints nothing when that variant or its command is null. With
     * printStatus, the state and its timestamps follow, each converted from milliseconds to a
     * Date.
     */
    private boolean printCommandStatus(CommandStatus cs, boolean printStatus) {
        switch (cs.commandStatusType) {
            case QUEUED_COMMAND_STATUS: {
                if (cs.queuedCommandStatus != null && cs.queuedCommandStatus.command != null) {
                    System.out.println(CommandHelper.prettyPrint(cs.queuedCommandStatus.command));
                    if (printStatus) {
                        System.out.println("[Command is queued]");
                        System.out.println(">> Requested time: " + new Date(cs.queuedCommandStatus.timeRequested.timestamp));
                    }
                    return true;
                }
            }
            break;
            case RUNNING_COMMAND_STATUS: {
                if (cs.runningCommandStatus != null && cs.runningCommandStatus.command != null) {
                    System.out.println(CommandHelper.prettyPrint(cs.runningCommandStatus.command));
                    if (printStatus) {
                        System.out.println("[Command is running]");
                        System.out.println(">> Request time: " + new Date(cs.runningCommandStatus.timeRequested.timestamp));
                        System.out.println(">> Start time: " + new Date(cs.runningCommandStatus.timeStartedRunning.timestamp));
                    }
                    return true;
                }
            }
            break;
            case EXITED_COMMAND_STATUS: {
                if (cs.exitedCommandStatus != null && cs.exitedCommandStatus.command != null) {
                    System.out.println(CommandHelper.prettyPrint(cs.exitedCommandStatus.command));
                    if (printStatus) {
                        System.out.print("[Command has finished execution ");
                        // Cancellation is checked before the error flag, so a cancelled command
                        // that also recorded an error prints (canceled).
                        if (cs.exitedCommandStatus.wasCancelled) {
                            System.out.println("(canceled)]");
                        } else if (cs.exitedCommandStatus.lastStatusUpdate != null &&
                                cs.exitedCommandStatus.lastStatusUpdate.error) {
                            // The exit code is turned into the shared error message text.
                            System.out.println("(with error: " + Errors.getMessageForCode(
                                    cs.exitedCommandStatus.lastStatusUpdate.exitCode) + ")]");
                        } else {
                            System.out.println("(normally)]");
                        }
                        System.out.println(">> Request time: " + new Date(cs.exitedCommandStatus.timeRequested.timestamp));
                        System.out.println(">> Start time: " + new Date(cs.exitedCommandStatus.timeStartedRunning.timestamp));
                        System.out.println(">> Exit time: " + new Date(cs.exitedCommandStatus.exitTime.timestamp));
                    }
                    return true;
                }
            }
            break;
        }
        return false;
    }


    private class CommandListTask
            extends AbstractTask<CommandListConfiguration> {
        public CommandListTask(AbstractCommandLineCategory parent) {
            super(CommandListConfiguration.class, parent, "List the command handles of queued, running, and " +
                    "exited commands.");
        }

        @Override
        public String name() {
            return "list";
        }

        @Override
        public void process(CommandListConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {
            boolean q = config.all || config.queued;
            boolean r = config.all || config.running || (!config.all && !config.queued && !config.exited);
            boolean x = config.all || config.exited;
            try {
                if (q) {
                    System.out.println("Queued commands:");
                    printCommandHandles(localDaemonClient.getInstanceStub().getQueuedCommands());
                }
                if (r) {
                    // Blank lines appear only between sections that are actually printed.
                    if (q) {
                        System.out.println();
                    }
                    System.out.println("Running commands:");
                    printCommandHandles(localDaemonClient.getInstanceStub().getRunningCommands());
                }
                if (x) {
                    if (q || r) {
                        System.out.println();
                    }
                    System.out.println("Exited:");
                    printCommandHandles(localDaemonClient.getInstanceStub().getExitedCommands());
                }
            } catch (Exception e) {
                handleException(e);
            }
        }

        /**
         * Prints each handle followed by its command on the same line. An entry whose status lacks
         * a command prints information not available, and an empty list prints (none).
         */
        private void printCommandHandles(List<CommandStatusWithHandle> cswh) {
            boolean none = true;
            for (CommandStatusWithHandle c : cswh) {
                System.out.print(c.commandHandle.commandHandle + ": ");
                CommandStatus cs = c.commandStatus;
                boolean printedCommand = printCommandStatus(cs, false);
                if (!printedCommand) {
                    System.out.println("information not available");
                }
                none = false;
            }

            if (none) {
                System.out.println("(none)");
            }
        }
    }

    private class CommandStatusTask
            extends AbstractTask<CommandStatusConfiguration> {
        public CommandStatusTask(AbstractCommandLineCategory parent) {
            super(CommandStatusConfiguration.class, parent, "Print the status of a command");
        }

        @Override
        public String name() {
            return "status";
        }

        @Override
        public void process(CommandStatusConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {
            try {
                try {
                    // "42" becomes handle 42, while "abc" raises NumberFormatException.
                    CommandStatus commandStatus = localDaemonClient.getInstanceStub().getCommandStatus(new CommandHandle(Long.parseLong(config.commandHandle)));
                    // The boolean result is ignored, so a status without a command prints nothing.
                    printCommandStatus(commandStatus, true);

                } catch (UnknownCommandHandleException e) {
                    throw new CommandLineOptionsException("Cannot get status of unknown COMMAND-HANDLE " +
                            e.commandHandle.commandHandle);
                } catch (NumberFormatException e) {
                    throw new CommandLineOptionsException("COMMAND-HANDLE must be numeric (provided: " +
                            config.commandHandle + ").");
                }
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    private class CommandCancelTask
            extends AbstractTask<CommandCancelConfiguration> {
        public CommandCancelTask(AbstractCommandLineCategory parent) {
            super(CommandCancelConfiguration.class, parent, "Cancel a queued or running command.");
        }

        @Override
        public String name() {
            return "cancel";
        }

        @Override
        public void process(CommandCancelConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {
            String usage = "Use --queued COMMAND-HANDLE to cancel a queued command or --running " +
                    "COMMAND-HANDLE to cancel a running command.";
            try {
                // Short-circuit evaluation means a positive queued value skips parsing running. -q
                // 7 passes, -q 0 alone throws the usage message, and -q abc throws the numeric
                // message.
                if ((config.queued == null || Long.parseLong(config.queued) <= 0) &&
                        (config.running == null || Long.parseLong(config.running) <= 0)) {
                    throw new CommandLineOptionsException(usage);
                }
            } catch (NumberFormatException e) {
                throw new CommandLineOptionsException("COMMAND-HANDLE must be numeric.");
            }
            // Giving both, as in -q 7 -r 9, is rejected even though each value parses.
            if (config.queued != null && config.running != null) {
                throw new CommandLineOptionsException(usage);
            }
            try {
                // Set before the running-command call so the wrong-state message names the correct
                // state.
                boolean runningState = false;
                try {
                    if (config.queued != null) {
                        localDaemonClient.getInstanceStub().cancelQueuedCommand(new CommandHandle(Long.parseLong(config.queued)));
                        System.out.println("Command canceled.");
                    } else {
                        runningState = true;
                        localDaemonClient.getInstanceStub().cancelRunningCommand(new CommandHandle(Long.parseLong(config.running)));
                        System.out.println("Attempting to cancel command. Use 'pi command status " + config.running +
                                "' to check status.");
                    }
                } catch (UnknownCommandHandleException e) {
                    // Unknown or wrong-state handles print to stderr, and the task then returns
                    // normally.
                    System.err.println("Cannot cancel unknown command handle " + e.commandHandle.commandHandle);
                } catch (IllegalStateCommandHandleException e) {
                    System.err.println("Cannot cancel command handle " + e.commandHandle.commandHandle +
                            " because it is not in the " + (runningState ? "running" : "queued") + " state");
                }
            } catch (Exception e) {
                handleException(e);
            }
        }
    }

    private class RepoImportTask
            extends AbstractTask<RepoImportConfiguration> {
        public RepoImportTask(AbstractCommandLineCategory parent) {
            super(RepoImportConfiguration.class, parent, "Parse and import logs to repository.");
        }

        @Override
        public String name() {
            return "import";
        }

        @Override
        public void process(RepoImportConfiguration config, FieldsDb fieldsDb)
                throws CommandLineOptionsException {
            RepoImportCommand repoCmd = new RepoImportCommand();

            try {
                // The daemon receives an absolute path with . and .. segments and symbolic links
                // resolved, independent of this tool's working directory; an unresolvable path
                // exits with COMMAND_LINE_ERROR.
                String canonicalPath = new File(config.path).getCanonicalPath();
                repoCmd.setPath(canonicalPath);
            } catch (IOException e) {
                Errors.printExceptionAndExit(Errors.COMMAND_LINE_ERROR, e);
            }

            // Options are forwarded only when present on the command line. Leaving out -p leaves
            // the command's parser name unset instead of sending default-imported.
            if (fieldsDb.isOptionPresentByField("exclusion")) {
                repoCmd.setExclusion(config.exclusion);
            }

            if (fieldsDb.isOptionPresentByField("inclusion")) {
                repoCmd.setInclusion(config.inclusion);
            }

            if (fieldsDb.isOptionPresentByField("parserName")) {
                repoCmd.setParserName(config.parserName);
            }

            Command cmd = MakeCommand.makeCommand(repoCmd);
            // The import progress bar follows -N, unlike stop, which always suppresses it.
            requestCommand(cmd, config.backgroundCommand, config.suppressProgressBar, config.outputCommandHandle);
        }
    }

    /**
     * Refuses to start when a daemon already answers. Otherwise it launches the daemon script with
     * JVM settings from the runtime config and polls until the daemon responds or maxWaitTime
     * seconds pass; each failure path ends the process.
     */
    private void startDaemon(int maxWaitTime, String user, FieldsDb fieldDb) {
        boolean daemonIsAlreadyRunning = true;
        try {
            // Timeout in milliseconds is maxWaitTime seconds plus 60 s, so 120 gives 180000. Only
            // a call that returns counts as already running; any exception is taken to mean no
            // daemon.
            localDaemonClient.waitUntilDaemonStarted(maxWaitTime * 1000 + 60000);
        } catch (Exception e) {
            daemonIsAlreadyRunning = false;
        }
        if (daemonIsAlreadyRunning) {
            System.err.println(productName + " is already running");
            System.exit(Errors.DAEMON_IS_RUNNING.getCmdLineReturnCode());
        }

        MaskedCommand arguments = new MaskedCommand();

        // The first argument is the script path under the installation root; the JVM settings and
        // flags follow it.
        arguments.add(FileUtils.join(
                new String[]{patterninsightHome.getAbsolutePath(),
                        "application", "sbin", "loginsight-daemon.sh"}));

        // Heap, stack and extra JVM settings for the daemon service. Empty ones are dropped below
        // so no blank argument is passed.
        String[] javaArgs = new String[]{
                runtimeConfig.getMaxHeapArgForService(StrataServices.DAEMON),
                runtimeConfig.getMinHeapArgForService(StrataServices.DAEMON),
                runtimeConfig.getThreadStackSizeArgForService(StrataServices.DAEMON),
                runtimeConfig.getJVMArgsForService(StrataServices.DAEMON),
        };
        for (String arg : javaArgs) {
            if (StringUtils.notEmpty(arg)) {
                arguments.add(arg);
            }
        }

        arguments.add("--wait=" + maxWaitTime);
        // An exact, case-sensitive match on the user option.
        if (user.equals("watchdog")) {
            arguments.add("--user=watchdog");
        }

        ProcessExecutor p = new ProcessExecutor(arguments);
        // The environment variable carries this tool's process id to the launched script.
        p.addEnvironmentVar("STRATA_PGID", String.valueOf(SystemUtils.getProcessId()));
        p.setAutoTerminate(false);

        try {
            // Gives the process 5000 ms to show it started. If that check fails, the process's
            // exit value is used both to look up the printed message and as this tool's own exit
            // status.
            if (!p.startDaemonProcessAndCheck(MAGIC_SERVICE_STARTUP_TIME * 1000)) {
                int exitValue = p.process().exitValue();
                System.err.println(Errors.getMessageForCode(exitValue));
                System.exit(exitValue);
            }

            // Wall-clock deadline in milliseconds; with maxWaitTime 120, the loop polls for up to
            // 120000 ms after launch.
            long deadline = System.currentTimeMillis() + (maxWaitTime * 1000);
            boolean succeed = false;
            String error = "";
            // Each pass ends in one of five ways: a dead process, an unresolvable master, success
            // or a non-transport RPC error all break out. A transport error sleeps one second and
            // tries again.
            while (System.currentTimeMillis() < deadline) {
                if (!p.isRunning()) {
                    error = "daemon process died unexpectedly";
                    break;
                }
                try {
                    WaitDaemonStartedResult result = localDaemonClient.waitUntilDaemonStarted(0);
                    // A bootstrapped node must also be able to resolve the master host name from
                    // the distributed config; if it cannot, start-up fails with that host named in
                    // the error.
                    if (result.isBootstrapped()) {
                        // Verify that the master can be resolved
                        String master = distributedConfig.getMasterDaemon().getHost();
                        try {
                            InetAddress.getByName(master);
                        } catch (UnknownHostException e) {
                            error = "master's FQDN " + master + " cannot be resolved";
                            break;
                        }
                    }
                    succeed = true;
                } catch (TException e) {
                    // Daemon not reachable yet: retry until the deadline
                    if (e instanceof TTransportException) {
                        Thread.sleep(1000);
                        continue;
                    }
                    // For other RPC errors, the cause's message becomes the error text; without a
                    // cause the text stays empty.
                    if (e.getCause() != null) {
                        error = e.getCause().getMessage();
                    }
                }
                break;
            }

            // With an empty error text the message is only the fixed prefix; otherwise the reason
            // is added in parentheses.
            if (!succeed) {
                throw new Exception("Failed to wait for daemon to start up" +
                    (StringUtils.empty(error) ? "" : " (" + error + ")"));
            }
        } catch (Exception e) {
            // The launched process is stopped on any failure inside this block before the error
            // exit.
            p.stopProcess();
            Errors.printExceptionAndExit(Errors.DAEMON_STARTUP_EXCEPTION, e);
        }
    }

    /**
     * Warns when the OS user differs from the owner named in the system property read below. An
     * unset or empty owner skips the check, and declining the prompt exits with USER_NOT_OWNER.
     */
    private void checkUser(boolean ignoreUser) {
        String currUser = System.getProperty("user.name");
        String owner = System.getProperty("LOGINSIGHT_OWNER");
        if (!ignoreUser
                && StringUtils.notEmpty(owner)
                && !owner.equals(currUser)) {
            String prompt = "The current user (" + currUser +
                    ") does not match the owner of the installation files (" + owner + ")";
            if (!ConsoleUtils.confirm(prompt)) {
                System.out.println("Operation canceled by user.");
                System.exit(Errors.USER_NOT_OWNER.getCmdLineReturnCode());
            }
        }
    }

    /**
     * True when a transport failure came from a refused connection; every caller in this class
     * treats that as no daemon listening.
     */
    private boolean isDaemonRunning(Exception e) {
        if (e instanceof TTransportException) {
            return e.getCause() instanceof ConnectException;
        }
        return false;
    }

    @Override
    public void statusUpdate(String statusMessage) {
        System.out.print(statusMessage);
    }

    @Override
    public void commandExecutionCanceled() {
        commandInProgress = false;
        Errors.printErrorAndExit(Errors.COMMAND_CANCELED);
    }

    @Override
    public void commandExecutionFinished() {
        commandInProgress = false;
    }
}
