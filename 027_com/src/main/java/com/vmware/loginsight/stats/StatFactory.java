/*
 * Builds StatId keys that name a stat by group, type and name, so callers can refer to a stat
 * without holding its class. Every group starts with the shared package prefix. Each method fixes
 * the group and type, and the caller supplies only the name. Ingestion, syslog, API and JSON API
 * stats share one group and differ only by type.
 */
package com.vmware.loginsight.stats;

public final class StatFactory {
    /**
     * Prepended to every group, so "ingestion.stats" becomes
     * "com.vmware.loginsight.ingestion.stats".
     */
    private static final String PREFIX = "com.vmware.loginsight.";

    /**
     * Group and type match what AgentStatusDataMapGauge derives from its MetricName, so
     * getAgentStat("agent-map") names the same stat as that gauge's statId.
     */
    public static StatId getAgentStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "stats.controllers.agents")
                .setStatType("AgentStatusDataMapGauge")
                .setStatName(name);
    }

    public static StatId getIngestionStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "ingestion.stats")
                .setStatType("IngestionStats")
                .setStatName(name);
    }

    public static StatId getSyslogStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "ingestion.stats")
                .setStatType("SyslogStats")
                .setStatName(name);
    }

    public static StatId getApiStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "ingestion.stats")
                .setStatType("CFApiStats")
                .setStatName(name);
    }

    public static StatId getJsonApiStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "ingestion.stats")
                .setStatType("JsonApiStats")
                .setStatName(name);
    }

    /**
     * Unlike the other methods, this one prefixes the caller's name, so "main" becomes
     * "pending-parsing-queue-main".
     */
    public static StatId getIngestionQueueStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "ingestion.importer")
                .setStatType("ThreadPoolImporter")
                .setStatName("pending-parsing-queue-" + name);
    }

    public static StatId getMultiLogSearcherStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "analytics")
                .setStatType("MultiLogSearcher")
                .setStatName(name);
    }

    /**
     * Search worker stats use the analytics.distributed group, which is separate from the
     * analytics group used by MultiLogSearcher.
     */
    public static StatId getLogSearchWorkerStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "analytics.distributed")
                .setStatType("LogSearchWorkerService")
                .setStatName(name);
    }

    public static StatId getRepositoryReaderStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "repository")
                .setStatType("RepositoryReader")
                .setStatName(name);
    }

    public static StatId getDaemonStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "daemon")
                .setStatType("LogInsightDaemon")
                .setStatName(name);
    }

    public static StatId getBucketManagerStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "ingestion")
                .setStatType("BucketManager")
                .setStatName(name);
    }

    /**
     * Forwarder status stats and cloud forwarding stats share this group and are told apart only
     * by type.
     */
    public static StatId getEventForwarderStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "ingestion.forwarding")
                .setStatType("EventForwarderStatusGauge")
                .setStatName(name);
    }

    public static StatId getCloudForwarderStat(String name) {
        return new StatId()
                .setStatGroup(PREFIX + "ingestion.forwarding")
                .setStatType("CloudForwardingStatsGauge")
                .setStatName(name);
    }
}
