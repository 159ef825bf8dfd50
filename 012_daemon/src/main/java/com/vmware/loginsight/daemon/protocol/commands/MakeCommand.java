/*
 * Builds Command values for the daemon protocol, with one static overload per payload type. Each
 * overload sets the commandType tag and the matching payload field together, so code that switches
 * on commandType reads the field that was actually set. The class only holds these factories, and
 * its constructor is private.
 */
package com.vmware.loginsight.daemon.protocol.commands;

public final class MakeCommand {
    /**
     * Private so that callers use only the static factories.
     */
    private MakeCommand() {
    }

    /**
     * Example: passing a RepoImportCommand yields a Command tagged REPO_IMPORT_COMMAND whose
     * repoImportCommand field holds that same argument; no other payload field is set on the fresh
     * Command.
     */
    public static Command makeCommand(final RepoImportCommand repoImportCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.REPO_IMPORT_COMMAND);
        command.setRepoImportCommand(repoImportCommand);
        return command;   
    }

    public static Command makeCommand(final RestartCommand restartCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.RESTART_COMMAND);
        command.setRestartCommand(restartCommand);
        return command;   
    }

    /**
     * The tag chosen here is what CommandHelper.prettyPrint turns into "Shutdown Command".
     */
    public static Command makeCommand(final ShutdownCommand shutdownCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.SHUTDOWN_COMMAND);
        command.setShutdownCommand(shutdownCommand);
        return command;
    }

    public static Command makeCommand(final PhoneHomeFeedbackCommand phoneHomeFeedbackCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.PHONE_HOME_FEEDBACK_COMMAND);
        command.setPhoneHomeFeedbackCommand(phoneHomeFeedbackCommand);
        return command;
    }

    public static Command makeCommand(final HostSyncCommand hostSyncCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.HOST_SYNC_COMMAND);
        command.setHostSyncCommand(hostSyncCommand);
        return command;
    }

    public static Command makeCommand(final NtpSyncCommand ntpSyncCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.NTP_SYNC_COMMAND);
        command.setNtpSyncCommand(ntpSyncCommand);
        return command;
    }

    public static Command makeCommand(final SupportBundleCommand supportBundleCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.SUPPORT_BUNDLE_COMMAND);
        command.setSupportBundleCommand(supportBundleCommand);
        return command;
    }

    public static Command makeCommand(final PakUpgradeCommand pakUpgradeCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.PAK_UPGRADE_COMMAND);
        command.setPakUpgradeCommand(pakUpgradeCommand);
        return command;
    }

    public static Command makeCommand(final RemotePakDownloadCommand remotePakDownloadCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.REMOTE_PAK_DOWNLOAD_COMMAND);
        command.setRemotePakDownloadCommand(remotePakDownloadCommand);
        return command;
    }

    /**
     * Same pattern: the tag and the payload setter must name the same command kind, or readers
     * switching on the tag find the expected field empty.
     */
    public static Command makeCommand(final ConfigLolCommand configLolCommand) {
        final Command command = new Command();
        command.setCommandType(CommandType.CONFIG_LOL_COMMAND);
        command.setConfigLolCommand(configLolCommand);
        return command;
    }

}
