/*
 * Builds command executors that run the application's shell and Python scripts for restart, host
 * time sync, NTP sync, LoL configuration and PAK upgrades, and an in-process executor that
 * downloads a PAK file from the master node into the JVM temp directory. The upgrade commands work
 * in phases that share files in that temp directory: a PAK named by a download or upload, an
 * output JSON file, and a marker file named after the output file plus ".done". The class is also
 * Configurable; configure and reconfigure store the registered sections and, on a virtual
 * appliance, apply the NTP settings by running the host-sync and NTP-sync executors synchronously.
 */
package com.vmware.loginsight.daemon.commands;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.enums.NtpMode;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.NtpConfig;
import com.vmware.loginsight.config.UpgradeConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.HostSyncCommand;
import com.vmware.loginsight.daemon.protocol.commands.NtpSyncCommand;
import com.vmware.loginsight.daemon.protocol.commands.PakUpgradeCommand;
import com.vmware.loginsight.daemon.protocol.commands.RemotePakDownloadCommand;
import com.vmware.loginsight.daemon.protocol.commands.RestartCommand;
import com.vmware.loginsight.daemon.shared.executors.AbstractCommandExecutor;
import com.vmware.loginsight.daemon.shared.executors.AbstractInternalProcessExecutor;
import com.vmware.loginsight.daemon.shared.executors.ExternalProcessExecutor;
import com.vmware.loginsight.daemon.upgrade.RemoteUpgradeException;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class SystemCommands implements Configurable {

  private static final Logger logger = CustomLogger.getLogger(SystemCommands.class);
  private static final String PAK_FILE_SUFFIX = ".pak";
  private static final String UPGRADE_OUTPUT_FILE_PREFIX = "li-upgrade-output";
  private static final String UPGRADE_OUTPUT_FILE_SUFFIX = ".json";
  /**
   * Appended to the full output file path to name the marker file that output-only requests check
   * for and that the full upgrade followup deletes.
   */
  private static final String UPGRADE_COMPLETE_FILE_SUFFIX = ".done";
  private static final String FORCE_INSTALL_ARG = "--force-install";

  /**
   * Holds the latest NtpConfig, DistributedConfig, ApiServerConfig and UpgradeConfig sections;
   * handleNTPconfiguration reads NtpConfig from it, so it must be filled by configure before NTP
   * can be applied.
   */
  private final ConfigurationHolder configurationHolder = new ConfigurationHolder();

  public SystemCommands() {
    configurationHolder.addSectionInterestedByItself(NtpConfig.class);
    configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
    configurationHolder.addSectionInterestedByItself(ApiServerConfig.class);
    configurationHolder.addSectionInterestedByItself(UpgradeConfig.class);
  }

  /**
   * The command argument is ignored; the executor always runs sbin/restart-command.py with no
   * arguments.
   */
  public AbstractCommandExecutor restartCommand(RestartCommand cmd) {
    final String restartCmd =
        FileManager.getUnsafeFileInApplication(
                FileUtils.join(new String[] {"sbin", "restart-command.py"}))
            .getAbsolutePath();
    return new ExternalProcessExecutor(
        false, new MaskedCommand(new String[] {restartCmd}), true, false);
  }

  public AbstractCommandExecutor hostSyncCommand(HostSyncCommand cmd) {
    final File ntpScript =
        FileManager.getUnsafeFileInApplication(IInstallationNames.HOST_TIMESYNC);
    // NTP is passed as the fallback mode for the attribute string.
    NtpMode mode = NtpMode.fromAttributeString(cmd.getNtpModeAttributeString(), NtpMode.NTP);
    // Only HOST turns host time sync "on"; every other mode, including the NTP fallback, passes
    // "off".
    MaskedCommand commands =
        MaskedCommand.fromList(
            new String[] {
              ntpScript.getAbsolutePath(), mode.equals(NtpMode.HOST) ? "on" : "off",
            });
    logger.info("Running host sync script for NtpMode " + mode + ". Command: " + commands);
    return new ExternalProcessExecutor(false, commands, false, true);
  }

  public AbstractCommandExecutor ntpSyncCommand(NtpSyncCommand cmd) {
    final File file = FileManager.getUnsafeFileInApplication(IInstallationNames.NTP_SYNC);
    final MaskedCommand commands = new MaskedCommand();
    commands.add(file.getAbsolutePath());
    // The "-t" flag goes before the server list, so the script sees it as an option rather than a
    // server name.
    if (cmd.test) {
      commands.add("-t");
    }
    // Servers are appended in list order; setNtpServers reverses the list before calling here.
    commands.addAll(cmd.getNtpServers());
    logger.info(
        "Running NTP sync script for NTP servers " + cmd.getNtpServers() + ". Command:" + commands);
    return new ExternalProcessExecutor(false, commands, false, true);
  }

  public AbstractCommandExecutor configLolCommand() {
    final String configLolCmd =
        FileManager.getUnsafeFileInApplication(
                FileUtils.join(new String[] {"sbin", "config-lol.sh"}))
            .getAbsolutePath();
    // Returns null when the script is absent, so callers such as setLol must check for null before
    // running.
    if (new File(configLolCmd).isFile()) {
      logger.info(String.format("Running LoL configuration script %s", configLolCmd));
      MaskedCommand commandArgs =
          MaskedCommand.fromList(new String[] {configLolCmd, "--config-dynamic"});
      return new ExternalProcessExecutor(false, commandArgs, false, true);
    } else {
      logger.info(
          String.format("Skipping LoL configuration, script not found at %s", configLolCmd));
      return null;
    }
  }

  public AbstractCommandExecutor pakUpgradeCommand(PakUpgradeCommand cmd) throws IOException {
    String scriptLocation = IInstallationNames.UPGRADE_SCRIPT;
    File tmpDir = getTempDir();
    File outputFile;
    // A caller-given output name is resolved inside the temp directory, so output-only requests
    // can find output written by an earlier full run; otherwise a fresh uniquely named JSON file
    // is created there.
    if (cmd.isSetOutputFile()) {
      outputFile = resolveInDirectory(tmpDir, cmd.getOutputFile());
    } else {
      outputFile =
          File.createTempFile(UPGRADE_OUTPUT_FILE_PREFIX, UPGRADE_OUTPUT_FILE_SUFFIX, tmpDir);
    }
    // Three modes: EULA-only runs the script with --eula, output-only reads a finished run's
    // output, and the default runs the full upgrade; EULA-only is checked first, so it wins if
    // both flags are set.
    if (cmd.isEulaOnly()) {
      if (StringUtils.empty(cmd.getFileName())) {
        throw new IOException("No PAK file specified in command.");
      }
      File scriptInputFile = resolveInDirectory(tmpDir, cmd.getFileName());
      MaskedCommand args = new MaskedCommand();
      args.add(scriptLocation);
      args.add("--eula");
      if (StringUtils.notEmpty(cmd.getLocale())) {
        args.add("--locale");
        args.add(cmd.getLocale());
      }
      if (cmd.isForceInstall()) {
        args.add(FORCE_INSTALL_ARG);
      }
      args.add("--output");
      args.add(outputFile.getAbsolutePath());
      // The PAK path must be the last argument, after all options.
      args.add(scriptInputFile.getAbsolutePath());
      logger.info("Running upgrade script with arguments: " + args);
      // After the script exits, the output JSON is sent to the client and then deleted whether or
      // not reading succeeded, so it can be read only once.
      return new ExternalProcessExecutor(false, args, false) {
        @Override
        protected void followup() throws ProcessExecutionFailure {
          try {
            sendUpdateToClient(FileUtils.getFileAsString(outputFile));
          } catch (IOException e) {
            logger.error("Upgrade script failed", e);
            throw new ProcessExecutionFailure(e.getMessage());
          } finally {
            outputFile.delete();
          }
        }
      };
    } else if (cmd.isOutputOnly()) {
      // Runs no process; it succeeds only if the ".done" marker next to the output file exists,
      // then sends the output file's contents without deleting either file.
      return new AbstractInternalProcessExecutor(false) {
        @Override
        public void execute() throws ProcessExecutionFailure {
          final File doneFile =
              new File(outputFile.getAbsolutePath() + UPGRADE_COMPLETE_FILE_SUFFIX);
          if (!doneFile.exists()) {
            throw new ProcessExecutionFailure("Upgrade has not finished.");
          }
          try {
            sendUpdateToClient(FileUtils.getFileAsString(outputFile));
          } catch (IOException e) {
            logger.error("Error reading upgrade file", e);
            throw new ProcessExecutionFailure(e.getMessage());
          }
        }
      };
    } else {
      // Same PAK name check as the EULA branch, so a missing name fails before any executor is
      // built.
      if (StringUtils.empty(cmd.getFileName())) {
        throw new IOException("No PAK file specified in command.");
      }
      File scriptInputFile = resolveInDirectory(tmpDir, cmd.getFileName());
      // The upgrade data file lives under the projects root, not the temp directory, and is passed
      // with --data-file.
      final String dataLocation =
          FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.UPGRADE_DATA)
              .getAbsolutePath();
      final String outputLocation = outputFile.getAbsolutePath();
      List<String> incompleteArgs =
          CollectionUtils.list(
              new String[] {
                scriptLocation, "--output", outputLocation, "--data-file", dataLocation,
              });
      MaskedCommand args = new MaskedCommand(incompleteArgs);
      // The force flag is added after the fixed options and before the PAK path, keeping the PAK
      // path last.
      if (cmd.isForceInstall()) {
        args.add(FORCE_INSTALL_ARG);
      }
      args.add(scriptInputFile.getAbsolutePath());
      logger.info("Running upgrade script with arguments: " + args);
      // Once the script exits, the output JSON is sent to the client; both the output file and its
      // ".done" marker are deleted in the finally block, so a later output-only request for the
      // same name fails with "Upgrade has not finished".
      return new ExternalProcessExecutor(false, args, false) {
        @Override
        protected void followup() throws ProcessExecutionFailure {
          // Whether upgrade succeeded, fatal error or whatever
          final File doneFile =
              new File(outputFile.getAbsolutePath() + UPGRADE_COMPLETE_FILE_SUFFIX);
          try {
            sendUpdateToClient(FileUtils.getFileAsString(outputFile));
          } catch (IOException e) {
            // At this point we don't know whether upgrade has succeeded or not
            logger.error("Checking upgrade result failed", e);
            throw new ProcessExecutionFailure(e.getMessage());
          } finally {
            doneFile.delete();
            outputFile.delete();
          }
        }
      };
    }
  }

  public AbstractCommandExecutor remotePakDownloadCommand(RemotePakDownloadCommand remotePakDownloadCommand, DistributedConfig distributedConfig) throws DistributedConfigException, MalformedURLException, RemoteUpgradeException {
    // Only a command whose source token equals the master daemon's token in the distributed config
    // is accepted; any other sender gets a RemoteUpgradeException before anything is downloaded.
    if (!remotePakDownloadCommand.getSourceNodeToken().equals(distributedConfig.getMasterDaemon().getToken())) {
      throw new RemoteUpgradeException("Remote PAK Download command must come from master.");
    }
    URL pakFileUrl = new URL(remotePakDownloadCommand.getRequestUrl());
    String fileName = remotePakDownloadCommand.getFileName();
    // Adds ".pak" only when missing, case-sensitively: "update" becomes "update.pak", "update.pak"
    // stays as is, and "update.PAK" becomes "update.PAK.pak".
    fileName += fileName.endsWith(PAK_FILE_SUFFIX) ? "" : PAK_FILE_SUFFIX;
    File outputFile = new File(getTempDir(), fileName);
    Path outputPath = Paths.get(outputFile.getPath());
    // avoid filesystem paths
    if (!outputPath.normalize().startsWith(getTempDir().getPath())) {
      throw new RemoteUpgradeException("Invalid file path: " + remotePakDownloadCommand.getFileName());
    }
    return new AbstractInternalProcessExecutor(false) {
      @Override
      public void execute() throws ProcessExecutionFailure {
        try {
          logger.info("PAK download initiated by node " + remotePakDownloadCommand.getSourceNodeToken());
          // Every file in the temp directory ending in ".pak" in any letter case is deleted before
          // the download, so at most one downloaded PAK remains afterwards.
          File[] existingPakFiles = getTempDir().listFiles((dir, name) -> name.toLowerCase().endsWith(PAK_FILE_SUFFIX));
          for (File existingPakFile: existingPakFiles) {
            logger.info("Deleting existing PAK file: " + existingPakFile.getAbsolutePath());
            existingPakFile.delete();
          }

          // The size cap is 90% of usable space, divided first in integer steps: 1,000,000,050
          // usable bytes gives 10,000,000 times 90, or 900,000,000 bytes.
          long usableSpace = (getTempDir().getUsableSpace() / 100) * 90;
          logger.info("Downloading " + pakFileUrl + " to " + outputFile);
          logger.info("Max allowed pack size is " + usableSpace + " bytes");

          try (ReadableByteChannel channel = Channels.newChannel(pakFileUrl.openStream());
              FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            long totalTranseferedSize = 0;
            long transeferedSize;
            // Each transfer writes at the running total's file position and asks for up to cap+1
            // bytes, so going over the cap can be detected; a transfer returning 0 ends the loop.
            while ((transeferedSize = outputStream.getChannel().transferFrom(channel, totalTranseferedSize, usableSpace+1)) != 0) {
              totalTranseferedSize += transeferedSize;
              logger.info("Current downloaded size is " + transeferedSize);
              // Exceeding the cap deletes the partial file and fails; a total exactly equal to the
              // cap is accepted.
              if (totalTranseferedSize > usableSpace) {
                outputFile.delete();
                throw new ProcessExecutionFailure("PAK file size is too large.");
              }
            }
            // An empty download fails here instead of leaving a zero-byte PAK for the upgrade
            // script.
            if (totalTranseferedSize == 0) {
              logger.error("Total downloaded size is " + totalTranseferedSize);
              throw new ProcessExecutionFailure("Total downloaded PAK file size is 0.");
            }
            logger.info("Total downloaded size is " + totalTranseferedSize);
          }
        } catch (IOException e) {
          logger.error("Error retrieving remote PAK file", e);
          // IO failures, including a failed URL open, are wrapped so the executor reports them
          // through ProcessExecutionFailure.
          throw new ProcessExecutionFailure(e.toString());
        }
      }
    };
  }

  /**
   * Reads the java.io.tmpdir property on every call instead of caching it.
   */
  private File getTempDir() {
    return new File(System.getProperty("java.io.tmpdir"));
  }

  /**
   * Keeps caller-supplied names inside baseDir: with base /tmp, "x.pak" resolves to /tmp/x.pak,
   * while "../etc/x" normalizes to /etc/x and throws IOException.
   */
  private File resolveInDirectory(File baseDir, String name) throws IOException {
    File file = new File(baseDir, name);
    Path basePath = baseDir.toPath().toAbsolutePath().normalize();
    if (!file.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
      throw new IOException("Invalid file path: " + name);
    }
    return file;
  }

  private void setNtpServers(List<String> ntpServers) {
    try {
      // Reverses the caller's list in place, so the list held in NtpConfig is changed as well and
      // the script gets the servers in reverse config order.
      Collections.reverse(ntpServers);
      // Runs synchronously on the calling thread, logging only status updates that carry a
      // message; failures are logged and not rethrown, so configuration carries on.
      ntpSyncCommand(new NtpSyncCommand().setNtpServers(ntpServers))
          .run(
              statusUpdate -> {
                if (statusUpdate.isSetStatusMessage()) {
                  logger.info("NTP server update: " + statusUpdate.getStatusMessage());
                }
              });
    } catch (ProcessExecutionFailure e) {
      logger.error("Error executing NTP server update command", e);
    }
  }

  /**
   * A missing script makes configLolCommand return null, which is skipped silently here apart from
   * that method's own log line.
   */
  public void setLol() {
    try {
      AbstractCommandExecutor exec = configLolCommand();
      if (exec != null) {
        exec.run(
            statusUpdate -> {
              if (statusUpdate.isSetStatusMessage()) {
                logger.info("LoL update: " + statusUpdate.getStatusMessage());
              }
            });
      }
    } catch (ProcessExecutionFailure e) {
      logger.error("Error executing configure LoL command", e);
    }
  }

  private void setHostTimeSyncMode(NtpMode mode) {
    try {
      // Builds the command from the mode's attribute string, which hostSyncCommand parses back
      // into a mode.
      hostSyncCommand(new HostSyncCommand().setNtpModeAttributeString(mode.getAttributeString()))
          .run(
              statusUpdate -> {
                if (statusUpdate.isSetStatusMessage()) {
                  logger.info("Host time sync mode update: " + statusUpdate.getStatusMessage());
                }
              });
    } catch (ProcessExecutionFailure e) {
      logger.error("Error executing host time sync command", e);
    }
  }

  @Override
  public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
    // Sections must be stored before NTP handling reads NtpConfig from the holder.
    configurationHolder.configure(configs);
    handleNTPconfiguration();
  }

  @Override
  public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
      throws ConfigurationException {
    configurationHolder.reconfigure(configs, dryRun);
    // A dry run only validates through the holder and runs no scripts.
    if (!dryRun) {
      handleNTPconfiguration();
    }
    // Always returns false whatever changed.
    return false;
  }

  @Override
  public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
    return configurationHolder.sectionsInterestedIn();
  }

  private void handleNTPconfiguration() throws ConfigurationException {
    // NTP scripts run only on a virtual appliance; elsewhere configuration is stored but nothing
    // runs.
    if (VirtualApplianceUtils.isVirtualAppliance()) {
      NtpConfig ntpConfig = (NtpConfig) configurationHolder.getConfiguration(NtpConfig.class);
      if (ntpConfig == null) {
        logger.warn("NTP config not yet updated as it is currently null");
        return;
      }
      // Host sync runs first for every mode, switching host sync on for HOST and off otherwise,
      // before any NTP server update.
      setHostTimeSyncMode(ntpConfig.getNtpMode());
      // NTP servers are pushed only in NTP mode; in HOST mode the server list is left untouched.
      if (ntpConfig.getNtpMode().equals(NtpMode.NTP)) {
        setNtpServers(ntpConfig.getNtpServers());
      }
    }
  }
}
