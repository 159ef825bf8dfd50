package com.vmware.log.forwarder.telemetry;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/*
 * This object represents metrics collected at data collector.
 *
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LogForwarderMetricsState {

    /**
     * All fields are boxed, so each stays null unless set through the builder, a setter or the
     * all-args constructor.
     */
    private String forwarderId;
    private Boolean logForwarderRestarted;
    private Integer threadsCount;
    private Long usedHeapMB;
    private Long maxHeapMB;
    private Double systemCpuLoad;
    private Double processCpuLoad;
    private Map<String, String> metersJSON;
    private Map<String, String> histogramJSON;

    /*
    TODO: change from string map to JSON type
     */
}
