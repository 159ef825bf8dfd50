/*
 * Wraps each kind of daemon command payload in a single Command envelope that says which kind it
 * carries. Each overload creates a new Command, sets its CommandType tag and stores the payload in
 * the field that matches that tag. Callers pick the overload through the payload's static type, so
 * the tag and the filled field always agree.
 */
package com.vmware.loginsight.daemon.protocol.commands;

public final class MakeCommand {
    /**
     * The private constructor leaves the class as a holder of static factories that is never
     * instantiated.
     */
    private MakeCommand() {
    }

    /**
     * A new Command is built on every call, so no wrapper is shared between payloads.
     */
    public static Command makeCommand(RepoImportCommand importCommand) {
        Command wrapper = new Command();
        wrapper.setCommandType(CommandType.REPO_IMPORT_COMMAND);
        wrapper.setRepoImportCommand(importCommand);
        return wrapper;
    }

    public static Command makeCommand(RestartCommand restartCommand) {
        Command wrapper = new Command();
        wrapper.setCommandType(CommandType.RESTART_COMMAND);
        wrapper.setRestartCommand(restartCommand);
        return wrapper;
    }

    public static Command makeCommand(ShutdownCommand shutdownCommand) {
        Command wrapper = new Command();
        wrapper.setCommandType(CommandType.SHUTDOWN_COMMAND);
        wrapper.setShutdownCommand(shutdownCommand);
        return wrapper;
    }

    public static Command makeCommand(HostSyncCommand hostSyncCommand) {
        Command wrapper = new Command();
        wrapper.setCommandType(CommandType.HOST_SYNC_COMMAND);
        wrapper.setHostSyncCommand(hostSyncCommand);
        return wrapper;
    }

    public static Command makeCommand(NtpSyncCommand ntpSyncCommand) {
        Command wrapper = new Command();
        wrapper.setCommandType(CommandType.NTP_SYNC_COMMAND);
        wrapper.setNtpSyncCommand(ntpSyncCommand);
        return wrapper;
    }

    public static Command makeCommand(PakUpgradeCommand pakUpgradeCommand) {
        Command wrapper = new Command();
        wrapper.setCommandType(CommandType.PAK_UPGRADE_COMMAND);
        wrapper.setPakUpgradeCommand(pakUpgradeCommand);
        return wrapper;
    }

    public static Command makeCommand(RemotePakDownloadCommand remotePakDownloadCommand) {
        Command wrapper = new Command();
        wrapper.setCommandType(CommandType.REMOTE_PAK_DOWNLOAD_COMMAND);
        wrapper.setRemotePakDownloadCommand(remotePakDownloadCommand);
        return wrapper;
    }

    /**
     * Every overload takes a reference type, so an untyped null literal argument is ambiguous and
     * will not compile; callers need a typed variable or a cast.
     */
    public static Command makeCommand(ConfigLolCommand configLolCommand) {
        Command wrapper = new Command();
        wrapper.setCommandType(CommandType.CONFIG_LOL_COMMAND);
        wrapper.setConfigLolCommand(configLolCommand);
        return wrapper;
    }
}
