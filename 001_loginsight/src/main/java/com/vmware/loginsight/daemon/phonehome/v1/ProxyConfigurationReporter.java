/*
 * Counts configured proxies and how many of them at least one webhook references, producing a
 * single row. Proxies come from the common configuration and webhooks from WebhookDAO, queried
 * once per proxy id. A missing configuration or database error is logged, and the row is still
 * sent with whatever counts were reached.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.Proxy;
import com.vmware.loginsight.commons.contentpack.Webhook;
import com.vmware.loginsight.config.CommonConfigManager;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.ProxyConfig;
import com.vmware.loginsight.database.dao.WebhookDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProxyConfigurationReporter extends JsonReporter {
    public static final String NUMBER_OF_PROXY_CONFIGURATIONS = "number_of_proxy_configurations";
    public static final String NUMBER_OF_USED_PROXY_CONFIGURATIONS = "number_of_used_proxy_configurations";
    @Override
    protected List<ObjectNode> collect() {
        // Counts start at zero so the row is valid even if the lookups fail; a failure on the
        // second of three proxies reports 3 configured and at most 1 used.
        int numberOfProxyConfigurations = 0;
        int numberOfUsedProxyConfigurations = 0;
        List<ObjectNode> report = new ArrayList<>();
        try {
            WebhookDAO webhookDAO = new WebhookDAO();
            ProxyConfig proxyConfig = CommonConfigManager.getInstance().getProxyConfig();
            HashMap<UUID, Proxy> proxies = proxyConfig.getProxies();
            // A null map is treated as no proxies, giving 0 and 0.
            if (proxies != null) {
                numberOfProxyConfigurations = proxies.size();
                for (Map.Entry<UUID, Proxy> entry : proxies.entrySet()) {
                    List<Webhook> webhooks = webhookDAO.getWebhooksWithProxyId(entry.getKey());
                    // A proxy counts once however many webhooks use it; three proxies with
                    // webhooks on two give 3 and 2.
                    if (webhooks != null && !webhooks.isEmpty()) {
                        numberOfUsedProxyConfigurations++;
                    }
                }
            }
        } catch (MissingConfigurationException | CassandraException ex) {
            logger.error("Failed to collect proxy configurations telemetry. ", ex);
        }
        report.add(createData(NUMBER_OF_PROXY_CONFIGURATIONS, numberOfProxyConfigurations,
                NUMBER_OF_USED_PROXY_CONFIGURATIONS, numberOfUsedProxyConfigurations));
        logger.info(getReporterName() + " successfully collected data for sending to super collider.");
        return report;
    }

    @Override
    public String getReporterName() {
        return "li_proxy_configuration_report";
    }
}
