/*
 * Maps a command's type to a readable description for display; only repository import and shutdown
 * have text, and every other type yields "Unknown".
 */
package com.vmware.loginsight.daemon.protocol.commands;

public class CommandHelper {

    public static String prettyPrint(Command command) {
        return prettyPrint(command, true);
    }

    public static String prettyPrint(Command command, boolean printMasterPrefix) {

        String str = "Unknown";

        switch (command.commandType) {
        case REPO_IMPORT_COMMAND:
            str = "Repository Import Command - import logs into repository";
            break;
        case SHUTDOWN_COMMAND:
            str = "Shutdown Command";
            break;
        default:
            break;
        }

        return str;
    }

}
