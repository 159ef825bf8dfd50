/*
 * Serves and stores the user configuration file for distributed nodes, versioned by the file's
 * revision number. lastVersion caches that revision. getConfig and saveConfig call
 * refreshConfigIfNeeded so that the cached value follows the file on disk.
 */
package com.vmware.loginsight.config.distributed;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.VersionConfig;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigResult;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class DistributedConfigManager {
    private static Logger logger = CustomLogger.getLogger(DistributedConfigManager.class);
    /**
     * -1 stands for no user configuration file.
     */
    private int lastVersion = -1;

    public DistributedConfigManager() {
        lastVersion = getLatestConfigVersion();
    }

    public int getLatestConfigVersion() {
        File userConfigFile = ConfigReader.currentUserConfigFile();
        if (userConfigFile == null) {
            return -1;
        } else {
            return FileUtils.getRevisionNumber(userConfigFile.getAbsolutePath());
        }
    }

    public GetConfigResult getConfig(GetConfigRequest request) throws DistributedConfigException {
        refreshConfigIfNeeded();
        GetConfigResult result = new GetConfigResult();
        result.setConfigGeneration(lastVersion);

        // With lastVersion 5, a caller at 6 gets an error, and a caller at 5 with the
        // only-if-newer flag gets an empty blob. A caller at 3, or at 5 without the flag, gets the
        // full file; the generation is set to lastVersion in every case.
        if (request.getLastKnownConfigGeneration() > lastVersion) {
            result.setError("Caller configuration version is ahead of my configuration");
        } else if (request.getLastKnownConfigGeneration() == lastVersion &&
                request.isIncludeBlobInResponseIFFNewerVersion()) {
            // Caller says IFF newer version only
            result.setConfigBlob("");
        } else {
            try {
                String configBlob = FileUtils.getFileAsString(ConfigReader.currentUserConfigFile());
                result.setConfigBlob(configBlob);
            } catch (Exception e) {
                result.setError("Could not read reference configuration");
            }
        }
        return result;
    }

    public SetConfigResult saveConfig(String xml, int version, boolean merge) {
        logger.info("Saving configuration #" + version);
        SetConfigResult result = new SetConfigResult();

        int latestVersion = getLatestConfigVersion();
        // Rejects any version not above the revision on disk, e.g. 5 when the disk holds 5; the
        // error reports the cached lastVersion, not that revision.
        if (version <= latestVersion) {
            result.setError("Could not update to older configuration version #" + version + ", current version #" + latestVersion);
            result.setLastKnownConfigGeneration(lastVersion);
            return result;
        }

        try {
            // Merge mode reparses xml into section handlers and puts a VersionConfig handler first
            // before regenerating the user XML; otherwise xml is written as given.
            if (merge) {
                ConfigReader.ConfigSections sections = ConfigReader.getSections(xml);
                List<IConfigSectionHandler> handlers = ConfigReader.getConfigSections(sections, new StringReader(xml));
                handlers.add(0, new VersionConfig());
                String userXml = ConfigWriter.generateUserConfigXml(handlers, false);
                ConfigWriter.writeUserConfig(userXml, version);
            } else {
                ConfigWriter.writeUserConfig(xml, version);
            }
            refreshConfigIfNeeded();
            return result.setLastKnownConfigGeneration(version).setRestartRequired(false);
        } catch (Exception e) {
            logger.error("Could not write configuration", e);
            return result.setError("Could not write configuration: " + e.getMessage());
        }
    }

    /**
     * Raises lastVersion to the on-disk revision but never lowers it, so a file with a smaller
     * revision leaves the cache unchanged.
     */
    private void refreshConfigIfNeeded() {
        int currentVersion = getLatestConfigVersion();
        if (currentVersion > lastVersion) {
            lastVersion = getLatestConfigVersion();
        }
    }

}
