/*
 * Lays out where downloaded agent packages live on disk and checks the download info before a
 * download. Paths go from the configured download dir to a fixed subdirectory, then one directory
 * per version, holding a package file named from the version and the package type. A
 * "download_success" marker file written into the version directory after a download is what
 * isVersionDownloaded looks for. validateDownloadInfo checks the info against the supported
 * package types (DEB, RPM, MSI) and the version rules. Failures are raised as unchecked
 * RuntimeException through throwError.
 */
package com.vmware.log.forwarder.li.agents.utils;

import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.li.agents.dto.AgentVersionDownloadInfo;
import com.vmware.log.forwarder.li.agents.dto.LiAgentsConfig;
import com.vmware.log.forwarder.li.agents.enums.PackageType;
import com.vmware.log.forwarder.li.agents.expr.VersionVal;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiAgentUpgradeUtils {

    /**
     * Stat name format strings, all under one prefix; each %s takes a version or package name.
     */
    public static final String STAT_PREFIX = "li-agent-upgrade-flow";
    public static final String BINARIES_DOWNLOAD_SUCCESS = STAT_PREFIX + ".forwarder-download.success.ver-%s";
    public static final String BINARIES_DOWNLOAD_FAILURE = STAT_PREFIX + ".forwarder-download.failure.ver-%s";
    public static final String BINARIES_DOWNLOAD_MICROS = STAT_PREFIX + ".forwarder-download.time-micros.ver-%s";

    public static final String VERSION_INFO_FETCHED = STAT_PREFIX + ".version-info-fetched.agent-%s";
    public static final String PACKAGE_INFO_FETCHED = STAT_PREFIX + ".package-info-fetched.package-%s";

    public static final String AGENT_DOWNLOAD_SUCCESS = STAT_PREFIX + ".downloaded.package-%s.ver-%s";
    public static final String AGENT_DOWNLOADED_MICROS = STAT_PREFIX + ".download-time-micros.package-%s.ver-%s";

    public static final String AGENT_DOWNLOAD_FAILED = STAT_PREFIX + ".download-failed.package-%s.ver-%s";
    public static final String DOWNLOAD_RETRY_ADVISED = STAT_PREFIX + ".download-retry-advised.package-%s.ver-%s";

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static final String DOWNLOAD_SUCCESS_MARKER_FILE_SUFFIX = "download_success";
    private static final String AGENT_DOWNLOAD_SUB_DIRECTORY = "li-agent-downloads";
    /**
     * Holds enum names as strings, which validateDownloadInfo turns back into PackageType with
     * valueOf. The same mutable set is handed out by getSupportedPackagesForUpgrade.
     */
    private static Set<String> supportedPackagesForUpgrade = new HashSet<>(
            Arrays.asList(PackageType.DEB.name(), PackageType.RPM.name(), PackageType.MSI.name()));

    /**
     * Returns the parent directory for agent downloads.
     * Throws if no download directory is given in the log forwarder args.
     * @return String
     */
    public static String getAgentDownloadParentDirectory() {
        // throwError always throws, so the return is reached only when a dir is set; e.g. "/data"
        // gives "/data/li-agent-downloads" with a Unix separator.
        if(StringUtils.isEmpty(LogForwarderConfigProperties.logForwarderArgs.liAgentDownloadDir)) {
            throwError("No Agent Download Directory Specified as log forwarder args. Skipping the download.");
        }
        return LogForwarderConfigProperties.logForwarderArgs.liAgentDownloadDir
                + File.separator + AGENT_DOWNLOAD_SUB_DIRECTORY;
    }

    public static String getAgentDownloadDirectory(String version) {
        return getAgentDownloadParentDirectory() + File.separator + version;
    }
    public static boolean isVersionDownloaded(String version) {
        // Checked first so an unset or whitespace-only dir reads as "not downloaded" instead of
        // letting getAgentDownloadDirectory throw.
        if(StringUtils.isBlank(LogForwarderConfigProperties.logForwarderArgs.liAgentDownloadDir)) {
            return false;
        }

        // Only the marker counts; package files in the directory without it do not mark the
        // version as downloaded.
        String successMarkerFilePath = getAgentDownloadDirectory(version)
                + File.separator + DOWNLOAD_SUCCESS_MARKER_FILE_SUFFIX;
        return new File(successMarkerFilePath).exists();
    }

    public static String getAgentFileName(PackageType packageType, String version) {
        return "vRLI-Agent-" + version.replace(".", "-") + "." + packageType.getFileExtension();
    }

    public static String getAgentFilePath(PackageType packageType, String version) {
        return getAgentDownloadDirectory(version)
                + File.separator + getAgentFileName(packageType, version);
    }

    /**
     * Used to clean up directories except Last Successful Download.
     *
     * @param dirPath to be cleaned
     * @param exceptionDirectory exception directory
     */
    public static void deleteAllDirAndFilesExcept(String dirPath, String exceptionDirectory) {
        // A missing dirPath does nothing. Each direct child, file or directory, is removed with
        // deleteQuietly, which deletes recursively and ignores failures, except the child named
        // exceptionDirectory; null keeps nothing. The logged count includes the kept child.
        File dir = new File(dirPath);
        if (dir.exists()) {
            logger.info("Removing any existing agent downloaded files");
            File[] files = new File(dirPath).listFiles();
            for (File file : files) {
                if(exceptionDirectory == null || !file.getName().equals(exceptionDirectory)) {
                    FileUtils.deleteQuietly(file);
                    logger.info("Removed: " + file.getPath());
                }
            }
            logger.info("Removed existing agent downloaded files. number of files: " + files.length);
        }
    }

    /**
     * The version directory must already exist or createNewFile throws IOException; an existing
     * marker is left as is.
     */
    public static void createSuccessMarkerFile(String versionDownloadDir) throws IOException {
        new File(versionDownloadDir + File.separator + DOWNLOAD_SUCCESS_MARKER_FILE_SUFFIX)
                .createNewFile();
    }

    /**
     * Reads the shared LogForwarderData.liAgentsConfig; null means no new version info or a blank
     * version.
     */
    public static String getLatestLiAgentAvailableVersion() {
        LiAgentsConfig config = LogForwarderData.liAgentsConfig;

        if (config.newVersionInfo != null && StringUtils.isNotBlank(config.newVersionInfo.getVersion())) {
            return config.newVersionInfo.getVersion();
        }
        return null;
    }

    /**
     * Unchecked, so callers need no throws clause.
     */
    public static void throwError(String msg) {
        throw new RuntimeException(msg);
    }

    /**
     * Checks run in order and the first failure throws: info present, links non-empty, a link per
     * supported type ending in its extension, then the version.
     */
    public static void validateDownloadInfo(AgentVersionDownloadInfo downloadInfo) throws RuntimeException {
        if (downloadInfo == null) {
            throwError("No Download Info Provided");
        }

        if (downloadInfo.getDownloadLinks() == null || downloadInfo.getDownloadLinks().isEmpty()) {
            throwError("No Download Paths Specified");
        }

        // An error thrown inside the lambda leaves forEach at once; HashSet order is unspecified,
        // so which missing type is reported first can vary.
        getSupportedPackagesForUpgrade()
                .forEach((type) -> {
                    PackageType packageType = PackageType.valueOf(type);
                    if (!downloadInfo.getDownloadLinks().containsKey(packageType)) {
                        throwError("Download Path does not contain path for package type: " + packageType);
                    }

                    if(!downloadInfo.getDownloadLinks().get(packageType)
                            .endsWith(packageType.getFileExtension())) {
                        throwError("Download Path does not contain valid extension for package type: " + packageType);
                    }
                });

        if (!isValidVersion(downloadInfo.getVersion()))
            throwError("Invalid Version" + downloadInfo.getVersion());
    }

    public static Set<String> getSupportedPackagesForUpgrade() {
        return supportedPackagesForUpgrade;
    }

    /**
     * Result is from min inclusive to max exclusive; e.g. (10, 20) yields 10 to 19.
     */
    public static int getRandomNumber(int min, int max) {
        return new Random().nextInt(max - min) + min;
    }

    /**
     * Valid means non-blank, not ordered below 4.3.0 by VersionVal, and exactly four dot-separated
     * tokens. "8.4.0" fails on the count; StringTokenizer skips empty tokens, so "8..4.0.1" still
     * counts four.
     */
    public static boolean isValidVersion(final String version) {
        if (StringUtils.isBlank(version)) {
            return false;
        }

        final boolean isOldAgent = new VersionVal(version)
                .compareTo(AgentConstants.MIN_UPGRADABLE_VER) < 0;

        return (!isOldAgent && new StringTokenizer(version, ".").countTokens() == 4);
    }
}
