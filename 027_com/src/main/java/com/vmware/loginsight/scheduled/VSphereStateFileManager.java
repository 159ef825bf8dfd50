/*
 * Mirrors the per-vCenter event-collection state between a local metadata file and a database
 * key-value store. Each method builds the file path from ScheduledPluginService.VSPHERE_METADATA
 * plus the hostname, adding a "_wcp" suffix for the WCP service. The database key is
 * "<hostname>-lastEvent", stored under the service id string. One method copies the file into the
 * database, one writes the stored value back to the file, and one deletes both. Every failure is
 * only logged, never thrown.
 */
package com.vmware.loginsight.scheduled;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.database.dao.ServiceContextDAO;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class VSphereStateFileManager {

    private static final ServiceContextDAO serviceContext = new ServiceContextDAO("logdb", "vimevent_context");
    private static final Logger logger = CustomLogger.getLogger(ScheduledPluginService.class);
    /**
     * Maps each monitored service to the id string that names its database context; toString
     * returns that same string.
     */
    enum VCenterServiceIds {
        VIM_EVENT_MONITOR ("VimEventMonitor"),
        VIM_EVENT_MONITOR_WCP ( "VimEventMonitorWCP");

        private String serviceId;
        VCenterServiceIds(String id) {
            this.serviceId = id;
        }
        private String getServiceEnum() {
            return this.serviceId;
        }

        @Override
        public String toString() {
            return this.serviceId;
        }
        private static final Map<String,VCenterServiceIds> byService = new HashMap<String,VCenterServiceIds>();

        static {
            // The map is filled once at class load, so get can look up a constant by its id
            // string.
            for (VCenterServiceIds service : VCenterServiceIds.values()) byService.put(service.getServiceEnum(), service);
        }

        /**
         * For example, "VimEventMonitorWCP" resolves to VIM_EVENT_MONITOR_WCP. Any string not in
         * the map, including null, throws.
         */
        public static VCenterServiceIds get(String service) throws Exception {
            if (byService.containsKey(service)){
                return byService.get(service);
            }
            throw new Exception("Unknown service '" + service + "' for vCenter monitoring");
        }
    }

    /**
     * Reads the content of local vCenter plugin metadata file and saves it as a key value in DB
     *
     * @param vcHostname
     * @param serviceId
     */
    public static void syncVsphereEventStateToDB(String vcHostname, VCenterServiceIds serviceId) {
        // For host "vc1" the file is VSPHERE_METADATA/vc1, or VSPHERE_METADATA/vc1_wcp for the WCP
        // service, so the two services keep separate state.
        String metadataFile = ScheduledPluginService.VSPHERE_METADATA + File.separator + vcHostname;
        try {
            if (serviceId == VCenterServiceIds.VIM_EVENT_MONITOR_WCP) {
                metadataFile += "_wcp";
            }
            String content = FileUtils.readContentFromFile(metadataFile);
            // Empty file content writes nothing, so a value already in the database is kept rather
            // than overwritten.
            if (!StringUtils.empty(content)) {
                String key = vcHostname + "-lastEvent";
                // store the state of vsphere events
                serviceContext.setKeyValue(serviceId.getServiceEnum(), key, content);
            }
        } catch (Exception e) {
            // The exception is swallowed here, so callers cannot tell whether the sync happened.
            logger.error("Failed to read state from '" + metadataFile + "' metadata file and write to database: " + e.getMessage());
        }
    }


    /**
     * Gets  vCenter  plugin state information from DB and writes it in local metadata file
     *
     * @param vcHostname
     * @param serviceId
     */
    public static void syncVsphereEventStateFromDB(String vcHostname, VCenterServiceIds serviceId) {
        String metadataFile = ScheduledPluginService.VSPHERE_METADATA + File.separator + vcHostname;
        try {
            String key = vcHostname + "-lastEvent";
            String stringValue = serviceContext.getKeyValue(serviceId.getServiceEnum(), key);
            // The local file is written only when the stored value is non-empty; otherwise any
            // existing file stays as it is.
            if (!StringUtils.empty(stringValue)) {
                // The suffix is added only after the lookup succeeds, so a lookup error logs the
                // path without "_wcp".
                if (serviceId == VCenterServiceIds.VIM_EVENT_MONITOR_WCP) {
                    metadataFile += "_wcp";
                }
                FileUtils.writeContentToFile(metadataFile, stringValue);
            }
        } catch (Exception e) {
            logger.error("Failed to read state from database and write to local file '" + metadataFile + "': " + e.getMessage());
        }
    }


    /**
     * Resets the vCenter plugin metadata file for event collection for given hostname
     *
     * @param vcHostname
     * @param serviceId
     */
    public static void resetEventCollectionState(String vcHostname, VCenterServiceIds serviceId) {
        try {
            String metadataFile = ScheduledPluginService.VSPHERE_METADATA + File.separator + vcHostname;
            if (serviceId == VCenterServiceIds.VIM_EVENT_MONITOR_WCP) {
                metadataFile += "_wcp";
            }
            // The file is deleted before the key; if the deletion throws, the database key is left
            // in place.
            FileUtils.deleteSingleFile(metadataFile);
            String key = vcHostname + "-lastEvent";

            serviceContext.deleteKeyValue(serviceId.getServiceEnum(), key);
        } catch (Exception e) {
            logger.error("Failed to delete vSphere collection state local file and database state: " + e.getMessage());
        }
    }
}
