/*
 * Answers GET requests for a package type, named by the last URI segment, with JSON giving the
 * download path and version information. The version comes from the shared agent configuration in
 * LogForwarderData. The path points at the download service's endpoint for that type. Unsupported
 * types get an error with status 500, and each successful lookup marks a meter per package.
 */
package com.vmware.log.forwarder.restapi;

import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.li.agents.dto.AgentPackageInfoResponse;
import com.vmware.log.forwarder.li.agents.dto.LiAgentsConfig;
import com.vmware.log.forwarder.li.agents.enums.PackageType;
import com.vmware.log.forwarder.li.agents.utils.LiAgentUpgradeUtils;
import com.vmware.log.forwarder.services.BaseService;
import com.vmware.log.forwarder.utils.RequestUtils;
import com.vmware.log.forwarder.utils.UriUtils;
import com.vmware.xenon.common.Utils;

import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import javax.ws.rs.BadRequestException;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to provide the information of the available agent packages.
 *
 */
public class LogInsightAgentPackageInfoService implements BaseService {
    public static final String SELF_LINK = "/api/v1/agent/packages";

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public LogInsightAgentPackageInfoService() {
        logger.info("Initialized LogInsightAgentPackageInfoService");
    }

    /**
     * Handles response to GET calls on the service.
     */
    @Override
    public void handleGet(CompletableFuture future, RoutingContext routingContext) {
        processGet(future, routingContext);
    }

    private void processGet(CompletableFuture future, RoutingContext routingContext) {
        // assuming the last path segment of URI to be the type of package for upgrade
        String packageTypeArg = UriUtils.getLastPathSegment(RequestUtils.getUri(routingContext)).toUpperCase();
        logger.info("Received a request to get the package info for package type: " + packageTypeArg);

        // This is the same supported-type check the download service uses, done before
        // PackageType.valueOf so an unknown segment never reaches the enum lookup.
        if (!LiAgentUpgradeUtils.getSupportedPackagesForUpgrade().contains(packageTypeArg.toUpperCase())) {
            logger.info("package not supported for upgrade: " + packageTypeArg);
            RuntimeException e = new BadRequestException("Upgrade of: " + packageTypeArg + " package type is not supported");
            RequestUtils.setException(future, e, 500, e.getMessage());
        } else {
            PackageType packageType = PackageType.valueOf(packageTypeArg);
            // This is shared state set elsewhere. Its newVersionInfo supplies both the version
            // number and the file name reported below.
            LiAgentsConfig config = LogForwarderData.liAgentsConfig;

            AgentPackageInfoResponse info = new AgentPackageInfoResponse();
            // The path is the download service's SELF_LINK, then File.separator, then the enum
            // name. Where the separator is a slash, this gives /api/v1/agent/download/ followed by
            // the type name, which the agent can GET directly.
            info.setDownloadPath(LogInsightAgentPackageDownloadService.SELF_LINK + File.separator + packageType.name());
            // The file name is computed from the package type and the configured new version, the
            // same version reported beside it.
            info.setVersionInfo(new AgentPackageInfoResponse.VersionInfo(config.newVersionInfo.getVersion(),
                    LiAgentUpgradeUtils.getAgentFileName(packageType, config.newVersionInfo.getVersion())));

            MetricsService.getInstance()
                    .getMeter(String.format("li-agent-upgrade-flow.package-info-fetched.package-%s", packageType))
                    .mark();

            // The response object is serialized to JSON here, with no extra headers.
            RequestUtils.setResponse(future, Utils.toJson(info), ContentType.APPLICATION_JSON.toString(),
                    new HashMap<>());
        }
    }
}
