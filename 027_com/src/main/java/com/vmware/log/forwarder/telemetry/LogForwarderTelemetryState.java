/*
 * Holds one log forwarder's telemetry fields as a plain mutable object; Lombok generates
 * accessors, value-based equals and hashCode, toString, a builder and both constructors, and any
 * field left unset stays null.
 */
package com.vmware.log.forwarder.telemetry;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class LogForwarderTelemetryState {

    private String id;
    private String forwarderId;
    private String cspOrgId;
    private String forwarderType;
    /**
     * As a Boolean wrapper it can be null, and Lombok names its accessors getIsForwarderActive and
     * setIsForwarderActive rather than stripping the "is" prefix.
     */
    private Boolean isForwarderActive;
    private String lemansAgentId;
    private String customerOrgId;
    private String buildNumber;
    private String jvmOpts;
    private String xenonOpts;
    private String timeOnServer;
    private String jvmRunningTime;
    private Long createdTime;
    private Long lastUpdatedTime;
    private String hostName;
    private String proxyName;
    private String region;
    private String orgType;

    private String sddcEnv;


    private String dimensionMspMasterOrgId;


    private String clusterName;

}
