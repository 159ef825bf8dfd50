/*
 * Produces content pack telemetry. It counts content packs not authored by VMware and tallies
 * enabled alerts per content pack namespace. It then emits one row for each VMware-authored pack
 * with its name, version, namespace, enabled-alert count and the shared custom pack count. Both
 * tallies are computed inside one try block, so a failure there is logged and the rows are still
 * built from whatever counts were reached. Custom packs get no row of their own, so with no VMware
 * packs the report is empty.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.contentpack.Alert;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.database.cache.ContentPackManager;
import com.vmware.loginsight.database.dao.AlertDAO;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class ContentPackStatsReporter extends JsonReporter {

    private static final Logger logger = CustomLogger.getLogger(ContentPackStatsReporter.class);

    /**
     * Wraps the logger with a one-minute interval; collect uses it for the repeated null content
     * pack warning.
     */
    private static final LogWarningSuppressor suppressedLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));

    public static final String CONTENTPACK_NAME = "contentpack_name";
    public static final String CONTENTPACK_VERSION = "contentpack_version";
    public static final String CONTENTPACK_NAMESPACE = "contentpack_namespace";
    public static final String CUSTOM_CONTENTPACK_COUNT = "custom_contentpack_count";
    public static final String NUMBER_OF_ENABLED_CP_ALERTS = "number_of_enabled_cp_alerts";

    @Override
    protected List<ObjectNode> collect() {
        List<ContentPack> cpList = ContentPackManager.getAndRefreshCache().getContentPacks();
        List<ObjectNode> report = new ArrayList<>();
        Map<String, Integer> contentPackEnabledAlerts = new HashMap<>();
        // Shared across all rows: each VMware pack row repeats the same total.
        int customCpCount = 0;
        try {
            // Null entries are skipped here and only warned about in the second pass.
            for (ContentPack cp : cpList) {
                if (cp == null) {
                    continue;
                } else if (!isVmwareContentPack(cp)) {
                    customCpCount++;
                }
            }
            AlertDAO alertDAO = new AlertDAO();
            List<Alert> enabledAlerts = alertDAO.getAllEnabledAlerts();
            // Alerts without a namespace are ignored; for example, namespaces A, A, B and null
            // give {A=2, B=1}.
            for (Alert alert : enabledAlerts) {
                if (alert.getContentPackNamespace() != null) {
                    if (contentPackEnabledAlerts.containsKey(alert.getContentPackNamespace())) {
                        contentPackEnabledAlerts.put(
                            alert.getContentPackNamespace(),
                            contentPackEnabledAlerts.get(alert.getContentPackNamespace()) + 1
                        );
                    } else {
                        contentPackEnabledAlerts.put(alert.getContentPackNamespace(), 1);
                    }
                }
            }
            logger.info(getReporterName() + "successfully collect data for sending super collider");
        } catch (Exception ex) {
            logger.error("Failed to collect enabled alerts telemetry for content pack", ex);
        }
        for (ContentPack cp : cpList) {
            if (cp == null) {
                suppressedLogger.warn("ContentPackManager.getAndRefreshCache().getContentPacks() returns null content pack.");
            } else if (isVmwareContentPack(cp) == false) {
                continue;
            } else {
                // Looked up by namespace, so packs sharing a namespace share the count; a missing
                // entry becomes 0.
                Integer numberOfCpEnabledAlers = contentPackEnabledAlerts.get(cp.getNamespace());
                report.add(createData(
                    CONTENTPACK_NAMESPACE, cp.getNamespace(), CONTENTPACK_NAME, cp.getName(), CONTENTPACK_VERSION, cp.getContentVersion(),
                    NUMBER_OF_ENABLED_CP_ALERTS, numberOfCpEnabledAlers == null ? 0 : numberOfCpEnabledAlers, CUSTOM_CONTENTPACK_COUNT, customCpCount
                ));
            }
        }
        return report;
    }

    @Override
    public String getReporterName() {
        return "li_content_pack_stats";
    }

    /**
     * Case-insensitive substring test on the author: "VMware, Inc." matches, while a null author
     * or a null pack counts as custom.
     */
    protected static boolean isVmwareContentPack(ContentPack cp) {
        if (cp != null && cp.getAuthor() != null) {
            return cp.getAuthor().toLowerCase().contains("vmware");
        }
        return false;
    }
}
