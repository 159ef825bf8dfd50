/*
 * Runs a PAK upgrade through the local daemon and tracks its progress. getEula runs the upgrade
 * command in EULA-only mode and waits for its output, while startUpgrade requests the full command
 * and keeps only its handle and a fresh output file name. checkStatus polls that handle and maps
 * the daemon's command status to an UpgradeStatus. So checkStatus relies on a handle set either by
 * startUpgrade or by the constructor that re-creates an in-progress upgrade. Static helpers keep a
 * token file under /tmp that pairs the current PAK file with a random token, and that token is
 * used to build the internal download path.
 */
package com.vmware.loginsight.upgrade;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.CommandStatus;
import com.vmware.loginsight.daemon.protocol.commands.MakeCommand;
import com.vmware.loginsight.daemon.protocol.commands.PakUpgradeCommand;
import com.vmware.loginsight.daemon.protocol.commands.RemotePakDownloadCommand;
import com.vmware.loginsight.daemon.protocol.commands.RunCommandUtils;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandHandle;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandStatusType;
import com.vmware.loginsight.daemon.shared.protocol.commands.UnknownCommandHandleException;
import com.vmware.loginsight.database.dao.upgrade.UpgradeException;
import com.vmware.loginsight.database.dao.upgrade.UpgradeStatus;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Encapsulates all upgrade logic, for both master and standalone installs.
 */
public class PakUpgrade {

    protected final static Logger logger = CustomLogger.getLogger(PakUpgrade.class);

    private static final String UPGRADE_OUTPUT_FILE_PREFIX = "li-upgrade-output";
    /**
     * Filled by generateOutputFilename with a random UUID, giving names of the form
     * li-upgrade-output-<uuid>.json.
     */
    private static final String UPGRADE_OUTPUT_FILE_FORMAT = "li-upgrade-output-%s.json";

    /**
     * currentPakDownloadURL fills %s with the stored token. When no token has been stored,
     * String.format writes the text null in its place.
     */
    public static final String REMOTE_REQUEST_PATH_FORMAT = "/upgrade-internal?getPakFile=&pakDownloadToken=%s";

    /**
     * Resolved under /tmp by getTokenFile.
     */
    public static final String TOKEN_FILE = "upgradeToken.json";

    /**
     * JSON keys written by setPakFile and read back by getTokenData.
     */
    public static final String PAK_TOKEN_KEY = "PAKToken";
    public static final String PAK_FILE_KEY = "PAKFile";

    // PAK file to use for upgrade
    private final String pakFileName;

    // Resources to use during upgrade
    // Handle of the in-progress upgrade command
    private long upgradeCommandHandle = -1;
    // Output file used by the upgrade command
    private String outputFileName = null;

    // Flag indicating whether to enable forced upgrade.
    private boolean forceUpgradeEnabled = false;

    /**
     * Creates an empty upgrade to provide access to upgrade-related methods
     */
    public PakUpgrade(String pakFileName) {
        // The handle stays -1 and the output file stays null until startUpgrade fills them.
        this.pakFileName = pakFileName;
    }

    public PakUpgrade(String pakFileName, boolean forceUpgradeEnabled) {
        this(pakFileName);

        // When set, both the EULA request and the real upgrade ask the daemon for a forced
        // install.
        this.forceUpgradeEnabled = forceUpgradeEnabled;
    }

    /**
     * Re-creates an upgrade that is in progress
     */
    public PakUpgrade(String pakFileName, long upgradeCommandHandle, String outputFileName) {
        // Restores the state startUpgrade would have produced, so checkStatus can poll an already
        // running command. The force flag keeps its default of false here.
        this.pakFileName = pakFileName;
        this.upgradeCommandHandle = upgradeCommandHandle;
        this.outputFileName = outputFileName;
    }

    public String getPakFileName() {
        return pakFileName;
    }

    /**
     * Gets the EULA from the PAK update
     */
    public PakEula getEula() throws UpgradeException {
        // EULA-only mode makes the daemon return the PAK's EULA JSON instead of installing it.
        PakUpgradeCommand command = new PakUpgradeCommand()
            .setFileName(this.pakFileName)
            .setEulaOnly(true);

        if ( forceUpgradeEnabled ) {
            command.setForceInstall(true);
        }

        try {
            // runCommand blocks and returns the command output. Any failure, including a JSON
            // mismatch while binding to PakEula, is wrapped as an UpgradeException.
            String eulaResult = RunCommandUtils.runCommand(MakeCommand.makeCommand(command));
            return JsonUtils.parseToClass(eulaResult, PakEula.class);
        } catch (Exception e) {
            throw new UpgradeException("Failed to retrieve EULA", e);
        }
    }

    public void downloadPak(DistributedConfig distributedConfig, String pakUrl) throws MissingConfigurationException, DistributedConfigException, UpgradeException {
        RemotePakDownloadCommand remotePakDownloadCommand = new RemotePakDownloadCommand();
        remotePakDownloadCommand.setRequestUrl(pakUrl);
        remotePakDownloadCommand.setFileName(pakFileName);

        logger.info(String.format("Downloading PAK from %s to %s", pakUrl, this.pakFileName));
        // The source token comes from the master daemon entry of the distributed config.
        // Exceptions from that lookup propagate as declared; only command failures are wrapped.
        remotePakDownloadCommand.setSourceNodeToken(distributedConfig.getMasterDaemon().getToken());
        try {
            RunCommandUtils.runCommand(MakeCommand.makeCommand(remotePakDownloadCommand));
            logger.info(String.format("Finished PAK download from %s to %s", pakUrl, this.pakFileName));
        } catch (TException|RunCommandUtils.CommandExecutionException e) {
            throw new UpgradeException(e);
        }
    }

    /**
     * Starts the upgrade from the PAK file this object was created with.
     */
    public void startUpgrade() throws UpgradeException {
        // A new name is generated on every start, replacing any earlier one, before the command is
        // even requested.
        this.outputFileName = generateOutputFilename();

        PakUpgradeCommand command = new PakUpgradeCommand()
            .setFileName(this.pakFileName)
            .setEulaOnly(false)
            .setOutputFile(this.outputFileName);

        if ( forceUpgradeEnabled ) {
            command.setForceInstall(true);
        }

        CommandHandle commandHandle;
        try {
            // requestCommand returns a handle without waiting for the script's output, unlike
            // runCommand. The result is then read later through checkStatus.
            commandHandle = DaemonCommandsClientPools.getInstance().getLocalClientStub()
                    .requestCommand(MakeCommand.makeCommand(command));
        } catch (TException e) {
            throw new UpgradeException(e);
        }
        // The handle is stored only after a successful request. On TException the old handle
        // remains, but outputFileName has already changed.
        this.upgradeCommandHandle = commandHandle.commandHandle;
    }

        /**
         * Checks if an upgrade is complete.
         */
    public PakUpgradeStatus checkStatus() throws UpgradeException {
        try {
            CommandStatus status = DaemonCommandsClientPools.getInstance().getLocalClientStub()
                    .getCommandStatus(new CommandHandle(this.upgradeCommandHandle));

            // The result is read only once the command has exited. The script's JSON result is
            // carried in the status message of its last status update.
            if ( status.commandStatusType == CommandStatusType.EXITED_COMMAND_STATUS ) {
                String resultJson = status.exitedCommandStatus.lastStatusUpdate.getStatusMessage();
                return parseUpgradeCommandOutput(resultJson);

            }
        } catch (UnknownCommandHandleException e) {
            // The daemon does not know this handle, so there is no status to report.
            throw new UpgradeException(e);
        } catch (TException e) {
            // A connection failure here is read as the daemon restarting as part of the upgrade,
            // so polling gets Restarting rather than an error.
            logger.info("Server is down, likely due to upgrade: " + e.getMessage());
            return new PakUpgradeStatus(UpgradeStatus.Restarting, null);
        }

        // If command isn't finished, we're still installing
        return new PakUpgradeStatus(UpgradeStatus.Upgrading, null);
    }

    /**
     * Parses the output from the upgrade script, returning the result status
     */
    private PakUpgradeStatus parseUpgradeCommandOutput(String json) throws UpgradeException {
        ObjectNode obj;
        try {
            // The parse cause is dropped, but the raw script output is kept in the message for
            // diagnosis.
            obj = JsonUtils.parseToObjectWithException(json);
        } catch (Exception e) {
            throw new UpgradeException("Failed to parse upgrade output JSON; script output: " + json);
        }
        JsonNode success = obj.get("success");
        if ( success == null ) {
            throw new UpgradeException("No success field present in upgrade output; script output: " + json);
        }

        // Jackson's asBoolean is false for anything but true-like values. For example,
        // {"success":false,"error":"disk full"} gives Failed with "disk full", while
        // {"success":true} gives Complete.
        if( !success.asBoolean() ) {
            String error = JsonUtils.getString(obj, "error");
            return new PakUpgradeStatus(UpgradeStatus.Failed, error);
        }

        return new PakUpgradeStatus(UpgradeStatus.Complete, null);
    }

    /**
     * Generates a filename for the upgrade command output
     */
    private static String generateOutputFilename() {
        // A random UUID keeps output files of separate runs from colliding.
        return String.format(UPGRADE_OUTPUT_FILE_FORMAT, UUID.randomUUID().toString());
    }



    /**
     * Represents the result status of an upgrade script
     */
    public static class PakUpgradeStatus {
        public final UpgradeStatus status;
        /**
         * Only the Failed result from parseUpgradeCommandOutput sets a message; the other statuses
         * carry null.
         */
        public final String errorMessage;

        public PakUpgradeStatus(UpgradeStatus status, String errorMessage) {
            this.status = status;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Represents the EULA attached to a PAK file
     */
    public static class PakEula {
        /**
         * Populated from the EULA-only command output by JsonUtils.parseToClass in getEula.
         */
        private String eula;
        private String version;
        private String error;
        private boolean success;

        public String getEula() {
            return eula;
        }

        public String getVersion() {
            return version;
        }

        public String getError() {
            return error;
        }

        public boolean getSuccess() {
            return success;
        }
    }

    /**
     * Errors are logged, not thrown. A missing or unreadable token file yields a TokenData whose
     * fields are both null.
     */
    public static TokenData getTokenData() {
        String token = null;
        String pakFileName = null;
        try {

            File tokenFile = getTokenFile();

            if (tokenFile.exists()) {
                // Each key is read separately, so a file lacking one key still supplies the other.
                ObjectNode json = JsonUtils.parseToObjectWithException(FileUtils.getFileAsString(tokenFile));

                token = JsonUtils.getString(json, PAK_TOKEN_KEY);
                pakFileName = JsonUtils.getString(json, PAK_FILE_KEY);
            }
        } catch (JsonParsingException | IOException e) {
            logger.error("Error reading token data", e);
        }
        return new TokenData(token, pakFileName);
    }

    /**
     * Overwrites the token file with the given PAK file and a new random token. Each call
     * therefore changes the token that currentPakDownloadURL embeds, and I/O errors are only
     * logged.
     */
    public static void setPakFile(String pakFile) {

        try {
            ObjectNode json = JsonUtils.newObject();
            json.put(PAK_FILE_KEY, pakFile);
            json.put(PAK_TOKEN_KEY, UUID.randomUUID().toString());

            FileUtils.writeStringToFile(json.toString(), getTokenFile());
        } catch (IOException e) {
            logger.error("Error updating token data", e);
        }

    }

    public void setAsCurrentPakFile() {
        // Publishes this upgrade's PAK file through the shared token file.
        PakUpgrade.setPakFile(this.pakFileName);
    }

    private static File getTokenFile() {
        return new File(getTempDir(), TOKEN_FILE);
    }

    private static File getTempDir() {
        // Built with the platform separator, which gives /tmp on Unix-like systems.
        return new File(File.separatorChar + "tmp");
    }

    public static class TokenData {
        public final String token;
        public final String pakFileName;

        /**
         * Private, so instances come only from getTokenData.
         */
        private TokenData(String token, String pakFileName) {
            this.token = token;
            this.pakFileName = pakFileName;
        }
    }

    public static String currentPakDownloadURL() {
        // Reads the token file anew on every call, so the path always reflects the latest
        // setPakFile.
        return String.format(REMOTE_REQUEST_PATH_FORMAT, getTokenData().token);
    }
}
