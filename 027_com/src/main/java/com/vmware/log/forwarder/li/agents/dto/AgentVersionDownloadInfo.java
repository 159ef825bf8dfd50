/*
 * Lombok @Data holder for an agent version offer: a version string, one download link per package
 * type, and flags for disabling download, forcing download and forcing agent upgrade.
 */
package com.vmware.log.forwarder.li.agents.dto;

import com.vmware.log.forwarder.li.agents.enums.PackageType;

import java.util.Map;

import lombok.Data;

@Data
public class AgentVersionDownloadInfo {
    private String version;
    private Map<PackageType, String> downloadLinks;
    private boolean disableDownload;
    private boolean shouldForceDownload;
    private boolean shouldSendForceUpgradeToAgents;
}
