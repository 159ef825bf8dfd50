/*
 * Handles the periodic status reports agents send by PUT. Each report is keyed by the agent id
 * from the last URI segment, stamped with its arrival time and stored in the telemetry service's
 * shared map, replacing that agent's previous report. The reply always carries status ok.
 * Depending on the shared agent configuration, it may also carry an available upgrade version with
 * a forced flag, and a config hash with or without new config text. GET returns a fixed ok body.
 */
package com.vmware.log.forwarder.restapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.li.agents.dto.AgentConfig;
import com.vmware.log.forwarder.li.agents.dto.AgentStatusDto;
import com.vmware.log.forwarder.li.agents.dto.LiAgentsConfig;
import com.vmware.log.forwarder.li.agents.expr.VersionVal;
import com.vmware.log.forwarder.li.agents.service.AgentConfigComputeService;
import com.vmware.log.forwarder.li.agents.utils.AgentConstants;
import com.vmware.log.forwarder.li.agents.utils.LiAgentUpgradeUtils;
import com.vmware.log.forwarder.services.BaseService;
import com.vmware.log.forwarder.utils.RequestUtils;
import com.vmware.log.forwarder.utils.UriUtils;
import com.vmware.log.forwarder.utils.Utils;

import io.vertx.ext.web.RoutingContext;

import java.lang.invoke.MethodHandles;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogInsightAgentStatusService implements BaseService {
    public static final String SELF_LINK = "/api/v1/agent/status/";
    private static final ObjectMapper jsonMapper = new ObjectMapper();
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Each instance has its own compute service. It builds the config text and hash for agents
     * whose reported hash does not match the cached one.
     */
    private AgentConfigComputeService configComputeService = new AgentConfigComputeService();

    public LogInsightAgentStatusService() {
        logger.info("Initialized LogInsightAgentStatusService");
    }

    @Override
    public void handlePut(CompletableFuture future, RoutingContext routingContext) {
        processPut(future, routingContext);
    }


    /**
     * Any exception, including an unreadable body, becomes a 500 with the exception message. If
     * the body cannot be read, nothing is stored.
     */
    private void processPut(CompletableFuture future, RoutingContext routingContext) {
        try {
            String logInsightAgentId = UriUtils.getLastPathSegment(RequestUtils.getUri(routingContext));
            AgentStatusDto status = RequestUtils.getBody(routingContext, AgentStatusDto.class);
            // The id and last-seen time are set by the server and overwrite any values in the
            // body, so clients cannot choose them.
            status.id = logInsightAgentId;
            status.lastSeen = System.currentTimeMillis();

            // store statuses
            LogInsightAgentsTelemetryService.logInsightAgentStatusRequestMap.put(logInsightAgentId, status);

            ObjectNode response = jsonMapper.createObjectNode();
            response.put("status", "ok");
            // setConfig only adds fields, so status ok is always present in the reply.
            setConfig(response, status);

            RequestUtils.setResponse(future, response.toString(), ContentType.APPLICATION_JSON.toString(),
                new HashMap<>());
        } catch (Exception ex) {
            RequestUtils.setException(future, ex, HttpURLConnection.HTTP_INTERNAL_ERROR, ex.getMessage());
        }
    }

    @Override
    public void handleGet(CompletableFuture future, RoutingContext routingContext) {
        processGet(future, routingContext);
    }

    /**
     * The body is constant and the request is not read.
     */
    private void processGet(CompletableFuture future, RoutingContext routingContext) {
        String response = "{\"status\":" + "\"ok\"" + "}";
        RequestUtils.setResponse(future, response, ContentType.APPLICATION_JSON.toString(), new HashMap<>());
    }

    private void setConfig(ObjectNode response, AgentStatusDto status) {
        LiAgentsConfig config = LogForwarderData.liAgentsConfig;
        // With no configuration loaded, the reply stays at status ok with no upgrade or config
        // fields.
        if (config == null) {
            logger.debug("Agent config is empty. Hence skipping config calculation for agent ip " + status.ip);
            return;
        }

        // An upgrade is advertised only when auto-upgrade is on and isNewVersionAvailable returns
        // true. The forced flag is only ever sent together with availableVersion.
        if (config.autoUpgradeAgents && isNewVersionAvailable(config, status)) {
            response.put("availableVersion", config.newVersionInfo.getVersion());
            logger.debug("Responding with new available version: " + config.newVersionInfo.getVersion() +
                    " for agent: " + status.ip);

            if (config.newVersionInfo.isShouldSendForceUpgradeToAgents()) {
                response.put("forced", "true");
            }

            MetricsService.getInstance()
                    .getMeter(String.format("li-agent-upgrade-flow.version-info-fetched.agent-%s", status.ip)).mark();
        } else {
            logger.debug("No new version available/auto-upgrade is false for agents");
        }

        // Config delivery is independent of the upgrade branch, so one reply can carry both an
        // available version and a config.
        if (config.autoUpdateAgents) {
            String savedHash = LogForwarderData.agentsConfigHashCache.get(status.id);
            // If the hash cached for this agent id equals the hash the agent reports, only that
            // hash is echoed back and no config text is computed or sent. A null cached hash, as
            // for an agent not seen before, always leads to recomputation.
            if (savedHash != null && savedHash.equals(status.config_hash)) {
                logger.debug("Agent config not changed for agent ip " + status.ip);
                response.put("config_hash", savedHash);
                return;
            }

            AgentConfig agentConfig = configComputeService.getAgentConfig(status);
            response.put("config_hash", agentConfig.configHash);
            response.put("config", agentConfig.configText);

            // The hash just sent is cached by agent id, so a later report that echoes it takes the
            // unchanged path above.
            LogForwarderData.agentsConfigHashCache.put(status.id, agentConfig.configHash);

            logger.debug("Updated Agent config for agent ip = " + status.ip + " config = " + agentConfig.configText);
        } else {
            logger.debug("Auto-Update is false for agents");
        }
    }

    /**
     * Returns true only when the report has both a package type and a version, that version is not
     * below MIN_UPGRADABLE_VER, the type is supported, and the configured new version is present,
     * strictly newer and already downloaded. Any failed check returns false, and the agent is then
     * told nothing about upgrades.
     */
    private boolean isNewVersionAvailable(LiAgentsConfig config, AgentStatusDto status) {
        if (StringUtils.isBlank(status.packageType) || StringUtils.isBlank(status.version)) {
            logger.error("Empty/Null Package type/Version specified in agent status: " + Utils.toJson(status));
            return false;
        }

        // A negative compareTo means the reported version sorts before the minimum, so agents that
        // old are never offered an upgrade.
        boolean isOldAgent = new VersionVal(status.version).compareTo(AgentConstants.MIN_UPGRADABLE_VER) < 0;
        if (isOldAgent) {
            logger.error("Current Version: " + status.version + " older than: " + AgentConstants.MIN_UPGRADABLE_VER);
            return false;
        }

        // The reported type is upper-cased before the lookup, so the match ignores case.
        if (!LiAgentUpgradeUtils.getSupportedPackagesForUpgrade().contains(status.packageType.toUpperCase())) {
            return false;
        }

        // The order of the checks makes null or blank new-version info fail before it is parsed as
        // a version or looked up as downloaded.
        return Objects.nonNull(config.newVersionInfo)
                && StringUtils.isNotBlank(config.newVersionInfo.getVersion())
                && (new VersionVal(status.version).compareTo(new VersionVal(config.newVersionInfo.getVersion())) < 0)
                && LiAgentUpgradeUtils.isVersionDownloaded(config.newVersionInfo.getVersion());
    }
}
