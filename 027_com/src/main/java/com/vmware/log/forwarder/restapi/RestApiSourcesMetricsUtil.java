/*
 * Records, per body structure, the set of sources that sent it, and marks a meter per structure
 * and source with the message count. Both live in static state that worker threads share.
 */
package com.vmware.log.forwarder.restapi;

import com.codahale.metrics.MetricRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks distinct REST API senders per body structure and a per-source meter, kept in a registry
 * separate from MetricsService.
 */
public class RestApiSourcesMetricsUtil {
    public static MetricRegistry restApiMetricsRegistry = new MetricRegistry();
    public static Map<String, Set<String>> structureVsSources = new ConcurrentHashMap<>();

    public static void updateMessagesReceivedFromSource(String structure, String source, int messages) {
        // computeIfAbsent is atomic on the concurrent map, so racing workers end up with one set.
        // The set is synchronized because several workers add to it.
        structureVsSources.computeIfAbsent(structure, key -> Collections.synchronizedSet(new HashSet<>()));

        structureVsSources.get(structure).add(source);
        restApiMetricsRegistry.meter(getMeterName(structure, source)).mark(messages);
    }

    /**
     * For a structure S and a missing referer, the name is
     * "rest-api-logs-received-per-source-S-unknown".
     */
    public static String getMeterName(String structure, String source) {
        return "rest-api-logs-received-per-source-" + structure + "-" + source;
    }
}
