/*
 * Holds the settings of the query-forwarder configuration section: a forwarding switch, the
 * cluster to pull queries from and its GUID, an execution interval, caps on pending and running
 * forwarded queries, and two log-puller lags. Each field starts at its DEFAULT_ constant.
 * loadElement overwrites the fields through their setters from the child elements of a section
 * element, and generateVisibleRoot turns the current values back into a query-forwarder element.
 * Reading and writing use the same tag constants, with each value kept in a value attribute, so a
 * written section has the layout loadElement reads.
 */
package com.vmware.loginsight.config;

import java.util.concurrent.TimeUnit;

import org.jdom.Element;

public class QueryForwarderConfig extends SimpleWriteableSectionHandler {

    /**
     * Name of the root element built by generateVisibleRoot and returned by getConfigSectionName.
     */
    public static final String CONFIG_SECTION = "query-forwarder";

    /**
     * Every setting is stored in the value attribute of its own child element. For example, the
     * child named execution-interval-millis has a value attribute of 30000 under the defaults.
     */
    public static final String VALUE_ATT = "value";
    public static final String QUERY_FORWARDING_ENABLED_TAG = "query-forwarding-enabled";
    public static final String QUERY_PULL_FROM_CLUSTER_TAG = "query-pull-from-cluster";
    public static final String QUERY_PULL_FOR_CLUSTER_GUID_TAG = "query-pull-for-cluster-guid";
    /**
     * These names lack the _TAG suffix of the ones above, but they are used the same way, as child
     * element names in both loadElement and generateVisibleRoot.
     */
    public static final String EXECUTION_INTERVAL_MILLIS = "execution-interval-millis";
    public static final String MAX_PENDING_FORWARDED_QUERIES = "max-pending-forwarded-queries";
    public static final String MAX_RUNNING_FORWARDED_QUERIES = "max-running-forwarded-queries";
    public static final String INCOMING_QUERY_LOG_PULLER_LAG_MILLIS = "incoming-query-log-puller-lag-millis";
    public static final String QUERY_COMPLETION_LOG_PULLER_LAG_MILLIS = "query-completion-log-puller-lag-millis";

    public static final boolean DEFAULT_QUERY_FORWARDING_ENABLED = false;
    public static final String DEFAULT_QUERY_PULL_FROM_CLUSTER = "10.153.232.93";
    public static final String DEFAULT_QUERY_PULL_FOR_CLUSTER_GUID = "";
    /**
     * 30 seconds, which is 30000 ms. Every duration in this section is held as a millisecond long.
     */
    public static final long DEFAULT_EXECUTION_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(30);
    public static final int DEFAULT_MAX_PENDING_FORWARDED_QUERIES = 100;
    public static final int DEFAULT_MAX_RUNNING_FORWARDED_QUERIES = 40;
    /**
     * 2 minutes, which is 120000 ms. The completion lag default on the next line is twice this, 4
     * minutes or 240000 ms.
     */
    public static final long DEFAULT_INCOMING_QUERY_LOG_PULLER_LAG_MILLIS = TimeUnit.MINUTES.toMillis(2);
    public static final long DEFAULT_QUERY_COMPLETION_LOG_PULLER_LAG_MILLIS = TimeUnit.MINUTES.toMillis(4);

    /**
     * Fields start at their defaults. loadElement passes each field's present value as the
     * fallback argument of its read, so before any load that fallback is the default.
     */
    private boolean queryForwardingEnabled = DEFAULT_QUERY_FORWARDING_ENABLED;
    private String queryPullFromCluster = DEFAULT_QUERY_PULL_FROM_CLUSTER;
    private String queryPullForClusterGuid = DEFAULT_QUERY_PULL_FOR_CLUSTER_GUID;
    private long executionIntervalMillis = DEFAULT_EXECUTION_INTERVAL_MILLIS;
    private int maxPendingForwardedQueris = DEFAULT_MAX_PENDING_FORWARDED_QUERIES;
    private int maxRunningForwardedQueris = DEFAULT_MAX_RUNNING_FORWARDED_QUERIES;
    private long incomingQueryLogPullerLagMilllis = DEFAULT_INCOMING_QUERY_LOG_PULLER_LAG_MILLIS;
    private long queryCompletionLogPullerLagMilllis = DEFAULT_QUERY_COMPLETION_LOG_PULLER_LAG_MILLIS;

    @Override
    protected void loadElement(Element element) throws Exception {
        // Each read names a child tag and the value attribute and is given the field's current
        // value as fallback, and the result goes through the matching setter. The two lags are
        // read completion first, while generateVisibleRoot writes incoming first. Each field is
        // set on its own, so this order has no effect.
        setQueryForwardingEnabled(XmlConfigReader.readBooleanAttribute(element, QUERY_FORWARDING_ENABLED_TAG, VALUE_ATT, queryForwardingEnabled));
        setQueryPullFromCluster(XmlConfigReader.readStringAttribute(element, QUERY_PULL_FROM_CLUSTER_TAG, VALUE_ATT, queryPullFromCluster));
        setQueryPullForClusterGuid(XmlConfigReader.readStringAttribute(element, QUERY_PULL_FOR_CLUSTER_GUID_TAG, VALUE_ATT, queryPullForClusterGuid));
        setExecutionIntervalMillis(XmlConfigReader.readLongAttribute(element, EXECUTION_INTERVAL_MILLIS, VALUE_ATT, executionIntervalMillis));
        setMaxPendingForwardedQueris(XmlConfigReader.readIntAttribute(element, MAX_PENDING_FORWARDED_QUERIES, VALUE_ATT, maxPendingForwardedQueris));
        setMaxRunningForwardedQueris(XmlConfigReader.readIntAttribute(element, MAX_RUNNING_FORWARDED_QUERIES, VALUE_ATT, maxRunningForwardedQueris));
        setQueryCompletionLogPullerLagMilllis(XmlConfigReader.readLongAttribute(element, QUERY_COMPLETION_LOG_PULLER_LAG_MILLIS, VALUE_ATT, queryCompletionLogPullerLagMilllis));
        setIncomingQueryLogPullerLagMilllis(XmlConfigReader.readLongAttribute(element, INCOMING_QUERY_LOG_PULLER_LAG_MILLIS, VALUE_ATT, incomingQueryLogPullerLagMilllis));
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        // A new element is built on every call, so it has no parent and the caller can attach it
        // anywhere.
        Element configElement = new Element(CONFIG_SECTION);

        // Values are handed over as text, each with !outputDefaults and its default converted the
        // same way, for example 30000 for the interval. Value and default are therefore in the
        // same form when the setter is told whether defaults are to be output.
        XmlConfigSetter.setAttributeValue(configElement, QUERY_FORWARDING_ENABLED_TAG, VALUE_ATT, String.valueOf(queryForwardingEnabled), !outputDefaults, String.valueOf(DEFAULT_QUERY_FORWARDING_ENABLED));
        XmlConfigSetter.setAttributeValue(configElement, QUERY_PULL_FROM_CLUSTER_TAG, VALUE_ATT, queryPullFromCluster, !outputDefaults, DEFAULT_QUERY_PULL_FROM_CLUSTER);
        XmlConfigSetter.setAttributeValue(configElement, QUERY_PULL_FOR_CLUSTER_GUID_TAG, VALUE_ATT, queryPullForClusterGuid, !outputDefaults, DEFAULT_QUERY_PULL_FOR_CLUSTER_GUID);
        XmlConfigSetter.setAttributeValue(configElement, EXECUTION_INTERVAL_MILLIS, VALUE_ATT, String.valueOf(executionIntervalMillis), !outputDefaults, String.valueOf(DEFAULT_EXECUTION_INTERVAL_MILLIS));
        XmlConfigSetter.setAttributeValue(configElement, MAX_PENDING_FORWARDED_QUERIES, VALUE_ATT, String.valueOf(maxPendingForwardedQueris), !outputDefaults, String.valueOf(DEFAULT_MAX_PENDING_FORWARDED_QUERIES));
        XmlConfigSetter.setAttributeValue(configElement, MAX_RUNNING_FORWARDED_QUERIES, VALUE_ATT, String.valueOf(maxRunningForwardedQueris), !outputDefaults, String.valueOf(DEFAULT_MAX_RUNNING_FORWARDED_QUERIES));
        XmlConfigSetter.setAttributeValue(configElement, INCOMING_QUERY_LOG_PULLER_LAG_MILLIS, VALUE_ATT, String.valueOf(incomingQueryLogPullerLagMilllis), !outputDefaults, String.valueOf(DEFAULT_INCOMING_QUERY_LOG_PULLER_LAG_MILLIS));
        XmlConfigSetter.setAttributeValue(configElement, QUERY_COMPLETION_LOG_PULLER_LAG_MILLIS, VALUE_ATT, String.valueOf(queryCompletionLogPullerLagMilllis), !outputDefaults, String.valueOf(DEFAULT_QUERY_COMPLETION_LOG_PULLER_LAG_MILLIS));

        return configElement;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * None of the setters in this class check their argument, and loadElement stores through them.
     * A range check added to a setter therefore also applies to loaded values.
     */
    public void setQueryForwardingEnabled(boolean streamsEnabled) {
        this.queryForwardingEnabled = streamsEnabled;
    }

    public boolean getQueryForwardingEnabled() {
        return queryForwardingEnabled;
    }

    public String getQueryPullFromCluster() {
        return queryPullFromCluster;
    }

    public void setQueryPullFromCluster(String cluster) {
        this.queryPullFromCluster = cluster;
    }

    public String getQueryPullForClusterGuid() {
        return queryPullForClusterGuid;
    }

    public void setQueryPullForClusterGuid(String clusterGuid) {
        this.queryPullForClusterGuid = clusterGuid;
    }

    public long getExecutionIntervalMillis() {
        return executionIntervalMillis;
    }

    /**
     * Any long is stored as given, including zero or a negative number.
     */
    public void setExecutionIntervalMillis(long executionIntervalMillis) {
        this.executionIntervalMillis = executionIntervalMillis;
    }

    public int getMaxPendingForwardedQueris() {
        return maxPendingForwardedQueris;
    }

    public void setMaxPendingForwardedQueris(int maxPendingForwardedQueris) {
        this.maxPendingForwardedQueris = maxPendingForwardedQueris;
    }

    public int getMaxRunningForwardedQueris() {
        return maxRunningForwardedQueris;
    }

    public void setMaxRunningForwardedQueris(int maxRunningForwardedQueris) {
        this.maxRunningForwardedQueris = maxRunningForwardedQueris;
    }

    public long getIncomingQueryLogPullerLagMilllis() {
        return incomingQueryLogPullerLagMilllis;
    }

    public void setIncomingQueryLogPullerLagMilllis(long incomingQueryLogPullerLagMilllis) {
        this.incomingQueryLogPullerLagMilllis = incomingQueryLogPullerLagMilllis;
    }

    public long getQueryCompletionLogPullerLagMilllis() {
        return queryCompletionLogPullerLagMilllis;
    }

    public void setQueryCompletionLogPullerLagMilllis(long queryCompletionLogPullerLagMilllis) {
        this.queryCompletionLogPullerLagMilllis = queryCompletionLogPullerLagMilllis;
    }

    /**
     * Merging is handed entirely to the inherited mergeFirstChild, and this class adds no
     * field-specific handling.
     */
    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

}
