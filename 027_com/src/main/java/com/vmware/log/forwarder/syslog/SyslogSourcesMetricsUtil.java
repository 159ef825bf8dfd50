package com.vmware.log.forwarder.syslog;

import com.codahale.metrics.MetricRegistry;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks distinct senders per component and a per-source meter, kept in a registry separate from
 * MetricsService.
 */
public class SyslogSourcesMetricsUtil {
    public static MetricRegistry syslogMetricRegistry = new MetricRegistry(); // holds meters of syslog sources
    public static Map<String, Set<String>> componentVsSources = new ConcurrentHashMap<>(); // a separate map is maintained to hold set of unique sources

    public static void updateMessageReceivedFromSource(String component, String source) {
        // called concurrently from the syslog server threads
        componentVsSources.computeIfAbsent(component, key -> Collections.synchronizedSet(new HashSet<>()));

        componentVsSources.get(component).add(source);
        syslogMetricRegistry.meter(getMeterName(component, source)).mark();
    }

    public static String getMeterName(String component, String source) {
        return "syslog-logs-received-per-source-" + component + "-" + source;
    }
}
