/*
 * Thresholds and rate windows for three log forwarder conditions, defaulting to 100.0 and 15 until
 * SaaS settings arrive; a rate of 15 selects the fifteen-minute meter reading.
 */
package com.vmware.log.forwarder.generalsettings;

import lombok.Data;

/**
 * Entity to hold the current global config for LI Cloud
 */
@Data
public class GeneralSettingsState {
    private String cspOrgId = "GLOBAL_SETTINGS";
    private Double logForwarderDroppingLogsThreshold = 100.0;
    private Integer logForwarderDroppingLogsRate = 15;

    private Double logForwarderIngestionFailureThreshold = 100.0;
    private Integer logForwarderIngestionFailureRate = 15;

    private Double logForwardingFailedThreshold = 100.0;
    private Integer logForwardingFailedRate = 15;
}
