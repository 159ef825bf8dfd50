/*
 * Collects metric readings and health data from the nodes of a cluster and merges them into one
 * response. Each cluster call first finds the target node tokens from the distributed
 * configuration. It then gets remote data over daemon RPC, adds the local node's data read
 * directly, and marks as failing any requested token that gave no result. Finally it either merges
 * values across nodes into min/max/mean/total/count summaries or returns them per node. Metric
 * requests also pass through a per-node stat cache that is filled from remote answers. The token
 * lookups read DistributedConfig from the configuration holder, so configure must have run before
 * any cluster call.
 */
package com.vmware.loginsight.stats;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.exceptions.TServiceException;
import com.vmware.loginsight.commons.exceptions.TServiceExceptionType;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.ServiceGroupConfig;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.DaemonClientStubManager;
import com.vmware.loginsight.daemon.DistributedDaemonRpc;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.health.protocol.ArchiveBucket;
import com.vmware.loginsight.health.protocol.ArchiveInfo;
import com.vmware.loginsight.health.protocol.DiskPartitionInfo;
import com.vmware.loginsight.health.protocol.HealthStatus;
import com.vmware.loginsight.health.protocol.IngestionInfo;
import com.vmware.loginsight.health.protocol.LiveHealthMeter;
import com.vmware.loginsight.health.protocol.StorageInfo;
import com.vmware.loginsight.health.service.HealthMonitor;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.stats.controllers.agents.AgentStatusDataMapGauge;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.stats.Snapshot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.ArrayUtils;
import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class StatsCommandManager implements Configurable {

    protected ConfigurationHolder configurationHolder;
    private static final Logger logger = CustomLogger.getLogger(StatsCommandManager.class);
    /**
     * Static, so every instance shares it, and each constructor adds to it again. It feeds three
     * places: the metrics registry's restricted list, the cache, and the default "all metrics"
     * request in getClusterStats, which skips these stats.
     */
    private static final Set<StatId> RESTRICTED_STATS = new TinySet<StatId>();
    /**
     * Keyed by stat and node token. getRemoteStatsCached writes it after each remote fetch and
     * reads it back with the request's cache timeout.
     */
    private final StatsCache<StatId, StatData> statCache;
    /**
     * Default timeout for every daemon RPC: five minutes, set by the constructor. getRemoteStats
     * replaces it only when the stats request carries a positive client timeout.
     */
    private long daemonRpcTimeoutMillis;
    /*
     * Amount subtracted from a client-supplied timeout before it is used for the remote calls.
     */
    private final long timeoutCorrectionMillis;

    /**
     * Marks the agent status stat as restricted and tells the metrics registry about it. It then
     * builds the cache over the restricted set, sets both timeouts, and registers interest in the
     * DistributedConfig and ServiceGroupConfig sections that configure will later supply.
     */
    public StatsCommandManager() {
        RESTRICTED_STATS.add(StatsCommandManager.fromMetricName(AgentStatusDataMapGauge.METRIC_NAME));
        for (StatId statId : RESTRICTED_STATS) {
            MetricName metricName = new MetricName(statId.statGroup, statId.statType, statId.statName);
            LogInsightMetrics.getInstance().addToRestrictedMetrics(metricName);
        }
        statCache = new StatsCache<>(StatsCommandManager.RESTRICTED_STATS);
        daemonRpcTimeoutMillis = TimeUnit.MINUTES.toMillis(5);
        timeoutCorrectionMillis = TimeUnit.SECONDS.toMillis(2);
        configurationHolder = new ConfigurationHolder();
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class)
                .addSectionInterestedByItself(ServiceGroupConfig.class);
    }

    public long getDaemonRpcTimeoutMillis() {
        return daemonRpcTimeoutMillis;
    }

    public void setDaemonRpcTimeoutMillis(long timeout) {
        daemonRpcTimeoutMillis = timeout;
    }
    
    /**
     * Lets callers omit cache options: a null value is replaced by a default-constructed
     * CacheOptions, so later code can read useCache and the timeout without a null check.
     */
    private static CacheOptions initCacheOptions(CacheOptions cacheOptions){
        if (cacheOptions == null){
            cacheOptions = new CacheOptions();
        }
        return cacheOptions;
    }

    /**
     * Seeds min with the largest double and max with the most negative one, so the first value in
     * aggregate replaces both. Total and mean are not set here and are left to aggregate.
     */
    private AggregateValue createAggregateValue() {
        AggregateValue aggregateValue = new AggregateValue();
        aggregateValue.min = Double.MAX_VALUE;
        aggregateValue.max = -Double.MAX_VALUE;
        aggregateValue.count = 0;
        return aggregateValue;
    }

    /**
     * Fills the value in one pass: count is the list size, total the running sum, and min and max
     * are compared against the sentinels. Mean is total divided by count. Example: [3, 7, 5] gives
     * count 3, total 15, min 3, max 7, mean 5. Total is added onto whatever the value already
     * holds, so pass a fresh value from createAggregateValue.
     */
    private void aggregate(AggregateValue aggregateValue, List<Double> values) {
        aggregateValue.count = values.size();
        // With no values the sentinels would leak out as extreme numbers, so min and max become 0
        // instead. The method returns before mean is computed.
        if (aggregateValue.count == 0) {
            aggregateValue.max = 0;
            aggregateValue.min = 0;
            return;
        }
        for (Double value : values) {
            aggregateValue.total += value;
            if (value > aggregateValue.max) {
                aggregateValue.max = value;
            }
            if (value < aggregateValue.min) {
                aggregateValue.min = value;
            }
        }
        aggregateValue.mean = aggregateValue.total / aggregateValue.count;
    }

    /**
     * Turns node-to-stat data into stat-to-node data. Example: node A reports s1 and s2, node B
     * reports s1, giving {s1: {A, B}, s2: {A}}. If two responses carry the same node token, the
     * later one overwrites the earlier for each stat.
     */
    private Map<StatId, Map<String, StatData>> separateStatData(
            List<NodeStatsResponse> statResponses) {
        Map<StatId, Map<String, StatData>> allStatData = new HashMap<StatId, Map<String, StatData>>();
        for (NodeStatsResponse statResponse : statResponses) {
            for (Map.Entry<StatId, StatData> statDataEntry : statResponse
                    .getStatsData().entrySet()) {
                Map<String, StatData> existingData = allStatData
                        .get(statDataEntry.getKey());
                if (existingData == null) {
                    existingData = new HashMap<String, StatData>();
                    allStatData.put(statDataEntry.getKey(), existingData);
                }
                existingData.put(statResponse.getNodeToken(),
                        statDataEntry.getValue());
            }
        }
        return allStatData;
    }

    private Set<String> getTokens() throws MissingConfigurationException,
            DistributedConfigException {
        DistributedConfig distributedConfig = (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);
        // Copied into a TreeSet, so the tokens come back sorted and callers may change the set
        // without touching the configuration.
        return new TreeSet<String>(distributedConfig.getTokens());
    }

    protected String getLocalToken() throws MissingConfigurationException,
            DistributedConfigException {
        DistributedConfig distributedConfig = (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);
        return distributedConfig.getDaemonForCurrentHost().getToken();
    }

    /**
     * Merges one stat's data from many nodes into a single summary whose shape depends on the stat
     * type. Null or empty input gives a bare AggregateStatData with no id or type. The node count
     * covers every entry, including nodes whose type is unknown or differs from the reference. A
     * TServiceException is thrown only when the binary helper class cannot be loaded or created.
     */
    public AggregateStatData aggregateStat(Map<String, StatData> nodeData) throws TServiceException {

        if (nodeData == null || nodeData.isEmpty()){
            return new AggregateStatData();
        }

        //
        // Nodes may report no "statType"; use the first node with a known type as reference.
        //
        StatData referenceStat = null;
        Iterator<StatData> dataIterator = nodeData.values().iterator();
        referenceStat = dataIterator.next();
        // Stops at the first node with a known type. If no node has one, the loop ends on the last
        // entry, whose type is then null or UNKNOWN.
        while (dataIterator.hasNext() && (referenceStat.statType == null || referenceStat.statType == StatType.UNKNOWN)) {
            referenceStat = dataIterator.next();
        }

        StatId statId = referenceStat.statId;
        StatType type = referenceStat.statType;
        int nodeCount = nodeData.size();

        AggregateStatData aggregateStatData = new AggregateStatData()
            .setStatId(statId)
            .setNodeCount(nodeCount)
            .setStatType(type);

        // An unknown reference type leaves the result with id and node count but no values.
        if (type == null || type == StatType.UNKNOWN) {
            aggregateStatData.setStatType(StatType.UNKNOWN);
        } else {
            switch (type) {
            case RATE:
                AggregateRateStat aggregateRateStat = new AggregateRateStat();
                aggregateRateStat.setCount(createAggregateValue());
                aggregateRateStat.setRateMean(createAggregateValue());
                aggregateRateStat.setRate1min(createAggregateValue());
                aggregateRateStat.setRate5min(createAggregateValue());
                aggregateRateStat.setRate15min(createAggregateValue());
                List<Double> countList = new LinkedList<Double>();
                List<Double> rateMeanList = new LinkedList<Double>();
                List<Double> rate1MinList = new LinkedList<Double>();
                List<Double> rate5MinList = new LinkedList<Double>();
                List<Double> rate15MinList = new LinkedList<Double>();
                for (StatData statData : nodeData.values()) {
                    // A node without a rate stat is counted as all zeros. It still lowers min and
                    // mean and is included in the count, so every node contributes one value to
                    // each list.
                    if (statData.rateStat == null) {
                        statData = new StatData().setRateStat(new RateStat(0, 0, 0, 0, 0));
                    }
                    countList.add((double) statData.rateStat.count);
                    rateMeanList.add(statData.rateStat.rateMean);
                    rate1MinList.add(statData.rateStat.rate1min);
                    rate5MinList.add(statData.rateStat.rate5min);
                    rate15MinList.add(statData.rateStat.rate15min);
                }
                aggregate(aggregateRateStat.getCount(), countList);
                aggregate(aggregateRateStat.getRateMean(), rateMeanList);
                aggregate(aggregateRateStat.getRate1min(), rate1MinList);
                aggregate(aggregateRateStat.getRate5min(), rate5MinList);
                aggregate(aggregateRateStat.getRate15min(), rate15MinList);
                aggregateStatData.setRateStat(aggregateRateStat);
                break;
            case COUNTER:
                AggregateCountStat aggregateCountStat = new AggregateCountStat();
                aggregateCountStat.setCount(createAggregateValue());
                countList = new LinkedList<Double>();
                for (StatData statData : nodeData.values()) {
                    // Same zero substitution as for rates: a node lacking a count stat adds 0 to
                    // the list.
                    if (statData.countStat == null) {
                        statData = new StatData().setCountStat(new CountStat(0));
                    }
                    countList.add((double) statData.countStat.count);
                }
                aggregate(aggregateCountStat.getCount(), countList);
                aggregateStatData.setCountStat(aggregateCountStat);
                break;
            case LONG_VALUE:
                aggregateStatData.setLongValue(createAggregateValue());
                List<Double> longList = new LinkedList<Double>();
                // No substitution here, unlike the rate, counter and histogram cases: each node's
                // stored long field is read as it is.
                for (StatData statData : nodeData.values()) {
                    longList.add((double) statData.longValue);
                }
                aggregate(aggregateStatData.getLongValue(), longList);
                break;
            case DOUBLE_VALUE:
                aggregateStatData.setDoubleValue(createAggregateValue());
                List<Double> doubleList = new LinkedList<Double>();
                for (StatData statData : nodeData.values()) {
                    doubleList.add(statData.getDoubleValue());
                }
                aggregate(aggregateStatData.getDoubleValue(), doubleList);
                break;
            case STRING_VALUE:
                aggregateStatData.setStringValue(new HashMap<String, String>());
                // The string is kept per node and not merged; safeString stands in for a missing
                // string.
                for (Map.Entry<String, StatData> entry : nodeData.entrySet()) {
                    aggregateStatData.stringValue.put(entry.getKey(),
                            StringUtils.safeString(entry.getValue().stringValue));
                }
                break;
            case BINARY_VALUE:
                // The helper class named by the reference node's binary value does the merge for
                // all nodes. It is loaded by name, created through its no-argument constructor and
                // cast to ThriftBinaryGauge.
                BinaryStat serStat = referenceStat.getBinaryValue();
                try {
                    Class<?> clazz = Class.forName(serStat.getHelperClass());
                    ThriftBinaryGauge<?> thriftBinaryGauge = (ThriftBinaryGauge<?>) clazz.newInstance();
                    thriftBinaryGauge.aggregate(aggregateStatData, nodeData);
                } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    // Load and create failures are wrapped so the caller gets a Thrift service
                    // error that carries the original message and stack trace.
                    TServiceException tse = new TServiceException();
                    tse.setMessage(e.getMessage());
                    tse.setStackTrace(e.getStackTrace());
                    tse.setType(TServiceExceptionType.EXCEPTION);
                    throw tse;
                }
                break;
            case HISTOGRAM:
                AggregateHistogramStat aggregateHistogramStat = new AggregateHistogramStat();
                aggregateHistogramStat.setCount(createAggregateValue());
                aggregateHistogramStat.setSum(createAggregateValue());
                aggregateHistogramStat.setMean(createAggregateValue());
                aggregateHistogramStat.setMax(createAggregateValue());
                aggregateHistogramStat.setMin(createAggregateValue());
                countList = new LinkedList<Double>();
                List<Double> sumList = new LinkedList<Double>();
                List<Double> meanList = new LinkedList<Double>();
                List<Double> maxList = new LinkedList<Double>();
                List<Double> minList = new LinkedList<Double>();
                for (StatData statData : nodeData.values()) {
                    // A node without histogram data is treated as a zero histogram with a null
                    // value list, so it takes part in the count, sum, mean, max and min lists.
                    if (statData.histogramStat == null) {
                        statData = new StatData()
                                .setHistogramStat(new HistogramStat(0.0, 0.0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0,
                                        0.0, 0.0, 0.0, 0, null));
                    }
                    countList.add((double) statData.histogramStat.count);
                    sumList.add(statData.histogramStat.sum);
                    meanList.add(statData.histogramStat.mean);
                    maxList.add(statData.histogramStat.max);
                    minList.add(statData.histogramStat.min);
                }
                aggregate(aggregateHistogramStat.getCount(), countList);
                aggregate(aggregateHistogramStat.getSum(), sumList);
                aggregate(aggregateHistogramStat.getMean(), meanList);
                aggregate(aggregateHistogramStat.getMax(), maxList);
                aggregate(aggregateHistogramStat.getMin(), minList);
                aggregateStatData.setHistogramStat(aggregateHistogramStat);
                break;
            // Reached only for a StatType value not handled by the cases above.
            default:
                throw new IllegalArgumentException("Invalid Stat type: "
                        + type.toString());
            }
        }
        return aggregateStatData;
    }

    /**
     * Reads each requested stat from this process's metrics registry and tags each result with the
     * given token. Missing metrics still appear in the response, with type UNKNOWN.
     */
    public NodeStatsResponse getStats(NodeStatsRequest statRequest,
            String nodeToken) {
        NodeStatsResponse response = new NodeStatsResponse();

        response.setNodeToken(nodeToken);

        Iterator<StatId> iterator = statRequest.getRequestedStatsIterator();
        while (iterator.hasNext()) {
            StatId id = iterator.next();
            StatData statData = getStatData(nodeToken, id);
            response.putToStatsData(id, statData);
        }
        return response;
    }

    /**
     * Turns one registry metric into StatData by checking its class in order: counter, gauge,
     * meter, histogram. The type starts as UNKNOWN, so a missing or unsupported metric still
     * returns an entry holding only its token and id, and the problem is logged.
     */
    protected StatData getStatData(String nodeToken, StatId statId) {
        MetricName metricName = new MetricName(statId.statGroup,
                statId.statType, statId.statName);
        Metric metric = LogInsightMetrics.getInstance().readMetric(metricName);
        StatData statData = new StatData();

        statData.setNodeToken(nodeToken);
        statData.setStatId(statId);
        statData.setStatType(StatType.UNKNOWN);
        if (metric == null) {
            logger.debug("metric " + metricName
                    + " does not exist or has not been instantiated");
        } else if (metric instanceof Counter) {
            Counter counter = (Counter) metric;
            statData.setCountStat(new CountStat(counter.count()));
            statData.setStatType(StatType.COUNTER);
        } else if (metric instanceof Gauge<?>) {
            Gauge<?> gauge = (Gauge<?>) metric;
            Object value = gauge.value();
            if (value == null) {
                logger.error(String.format("Value for metric [ %s ] is null.", metricName));
            } else if (value instanceof Double) {
                statData.setDoubleValue(((Double) value).doubleValue());
                statData.setStatType(StatType.DOUBLE_VALUE);
            } else if (value instanceof Float) {
                statData.setDoubleValue(((Float) value).doubleValue());
                statData.setStatType(StatType.DOUBLE_VALUE);
            } else if (value instanceof Long) {
                statData.setLongValue(((Long) value).longValue());
                statData.setStatType(StatType.LONG_VALUE);
            } else if (value instanceof Integer) {
                statData.setLongValue(((Integer) value).intValue());
                statData.setStatType(StatType.LONG_VALUE);
            } else if (value instanceof String) {
                statData.setStringValue((String) value);
                statData.setStatType(StatType.STRING_VALUE);
            } else if (metric instanceof ThriftBinaryGauge<?> && value instanceof Serializable) {
                Serializable serializable = (Serializable) value;
                statData.setStatType(StatType.BINARY_VALUE);
                @SuppressWarnings("unchecked")
                ThriftBinaryGauge<Serializable> tbg = (ThriftBinaryGauge<Serializable>) metric;
                BinaryStat stat = tbg.serialize(serializable);
                statData.setBinaryValue(stat);
            } else {
                logger.error("Gauges can only be doubles, floats, longs, ints, strings, or extend " +
                        "from ThriftBinaryGauge: " + value.toString() + " - "
                        + value.getClass().toString() + " - " + metricName);
            }
        } else if (metric instanceof Meter) {
            Meter meter = (Meter) metric;
            RateStat rateStat = new RateStat();
            rateStat.setCount(meter.count());
            rateStat.setRate15min(meter.fifteenMinuteRate());
            rateStat.setRate5min(meter.fiveMinuteRate());
            rateStat.setRate1min(meter.oneMinuteRate());
            rateStat.setRateMean(meter.meanRate());
            statData.setRateStat(rateStat);
            statData.setStatType(StatType.RATE);
        } else if (metric instanceof Histogram) {
            Histogram histogram = (Histogram) metric;
            HistogramStat histogramStat = new HistogramStat();
            // A single snapshot supplies the median, raw values and every percentile, so they all
            // describe the same sample.
            Snapshot snapshot = histogram.getSnapshot();
            histogramStat.setSnapshotMedian(snapshot.getMedian());
            // ArrayUtils.toObject boxes the snapshot's double array so it can be stored as a list
            // of Double.
            histogramStat.setSnapshotValues(Arrays.asList(ArrayUtils.toObject(snapshot.getValues())));
            histogramStat.setSnapshot75thPercentile(snapshot.get75thPercentile());
            histogramStat.setSnapshot95thPercentile(snapshot.get95thPercentile());
            histogramStat.setSnapshot98thPercentile(snapshot.get98thPercentile());
            histogramStat.setSnapshot99thPercentile(snapshot.get99thPercentile());
            histogramStat.setSnapshot999thPercentile(snapshot.get999thPercentile());
            histogramStat.setSnapshotSize(snapshot.size());
            histogramStat.setCount(histogram.count());
            histogramStat.setStddev(histogram.stdDev());
            histogramStat.setSum(histogram.sum());
            histogramStat.setMax(histogram.max());
            histogramStat.setMean(histogram.mean());
            histogramStat.setMin(histogram.min());
            statData.setHistogramStat(histogramStat);
            statData.setStatType(StatType.HISTOGRAM);
        } else {
            logger.error("Only gauges, rate meters and counters are supported: "
                    + metricName + " - " + metric);
        }
        return statData;
    }

    /**
     * Uses the package name as the group and the simple class name as the type. Example: class
     * org.example.Foo with name "bar" gives group org.example, type Foo, name bar.
     */
    public static StatId fromClassAndName(Class<?> clazz, String name) {
        return new StatId().setStatGroup(clazz.getPackage().getName())
                .setStatType(clazz.getSimpleName()).setStatName(name);
    }

    /**
     * Copies group, type and name field by field. getStatData builds a MetricName from these same
     * three fields, so a StatId made here finds the same metric again.
     */
    public static StatId fromMetricName(MetricName metricName) {
        return new StatId().setStatGroup(metricName.getGroup())
                .setStatType(metricName.getType())
                .setStatName(metricName.getName());
    }

    /**
     * Gets the requested stats from every target node (remote through cache or RPC, local
     * directly) and marks missing nodes as failing. It then fills one entry per requested stat,
     * either merged or per node as the request type says.
     */
    public ClusterStatsResponse getClusterStats(
            ClusterStatsRequest clusterStatRequest)
            throws MissingConfigurationException, DistributedConfigException,
            TException {
        final String localToken = getLocalToken();
        ClusterStatsResponse response = new ClusterStatsResponse();

        List<StatId> requestedStats = clusterStatRequest.subsetRequest;
        // No subset means every registered metric except the restricted ones.
        if (requestedStats == null || requestedStats.size() == 0) {
            requestedStats = new LinkedList<StatId>();
            for (MetricName metricName : LogInsightMetrics.getInstance()
                    .getAll().keySet()) {
                StatId statId = new StatId()
                        .setStatGroup(metricName.getGroup())
                        .setStatType(metricName.getType())
                        .setStatName(metricName.getName());
                if(!RESTRICTED_STATS.contains(statId)){
                    requestedStats.add(statId);
                }
            }
        }
        // Missing or empty node tokens are replaced by all configured tokens. This writes into the
        // caller's request object.
        if (clusterStatRequest.getNodeTokens() == null
                || clusterStatRequest.getNodeTokens().size() == 0) {
            clusterStatRequest.setNodeTokens(getTokens());
        }

        NodeStatsRequest statRequest = new NodeStatsRequest()
                .setRequestedStats(new ArrayList<StatId>(requestedStats))
                .setCacheOptions(clusterStatRequest.cacheOptions)
                .setClientTimeout(clusterStatRequest.clientTimeout);

        // The local token is taken out so this node is never called over RPC; its data is added
        // below only if it was requested.
        Set<String> remoteTokens = new TreeSet<String>(clusterStatRequest.getNodeTokens());
        remoteTokens.remove(localToken);
        List<NodeStatsResponse> responses = getRemoteStatsCached(statRequest, remoteTokens);
        // Get local stats if the client node is in the token list
        if (clusterStatRequest.getNodeTokens().contains(localToken)) {
            responses.add(getLocalStats(statRequest));
        }
        // Any response counts as success, whether it came from the cache or a live call. A
        // requested token with no response is reported as failing.
        Set<String> successfulNodes = new TreeSet<String>();
        for (NodeStatsResponse nsr : responses) {
            successfulNodes.add(nsr.getNodeToken());
        }
        for (String token : clusterStatRequest.getNodeTokens()) {
            if (!successfulNodes.contains(token)) {
                response.addToFailingNodes(token);
            }
        }

        Map<StatId, Map<String, StatData>> allStatData = separateStatData(responses);

        // For each stat, determine its type and call the correct aggregate
        // function
        for (StatId requestedStat : requestedStats) {
            ClusterStatsResponseData statResponseData = new ClusterStatsResponseData()
                    .setRequestType(clusterStatRequest.requestType);
            if (statResponseData.requestType == RequestType.AGGREGATE) {
                try {
                    statResponseData.setAggregateStatsData(aggregateStat(allStatData
                            .get(requestedStat)));
                } catch (TServiceException e) {
                    // Binary merge failures are stored per stat, so the other stats are still
                    // returned.
                    statResponseData.setError(e);
                }
            } else {
                statResponseData.setIndividualStatsData(allStatData
                        .get(requestedStat));
            }
            response.putToStatsData(requestedStat, statResponseData);
        }

        return response;
    }

    /**
     * An empty or null token set selects every other daemon instead of none. The stub manager
     * applies the current default RPC timeout.
     */
    protected List<DaemonCommands.Iface> getOtherStubs(Set<String> nodeTokens) throws TException {
        DaemonClientStubManager manager = DaemonClientStubManager
                .getInstance();
        if (nodeTokens != null && nodeTokens.size() != 0) {
            return manager.getOtherDaemonStubs(nodeTokens, daemonRpcTimeoutMillis);
        } else {
            return manager.getOtherDaemonStubs(daemonRpcTimeoutMillis);
        }
    }
    /**
     * Serves each node from the cache only when every requested stat for it is present within the
     * cache timeout. Any miss drops that node's partial cached response and schedules a full
     * remote fetch. Example: tokens {A, B}, stats {s1, s2}, cache holding A:s1, A:s2 and B:s1
     * gives A from the cache and B fetched. Missed tokens are removed from the passed nodeTokens
     * set itself.
     */
    public List<NodeStatsResponse> getRemoteStatsCached(NodeStatsRequest statRequest, Set<String> nodeTokens) throws TException {

        List<NodeStatsResponse> responses = new ArrayList<NodeStatsResponse>();
        HashMap<String, NodeStatsResponse> cachedResponses = new HashMap<String, NodeStatsResponse>();

        CacheOptions cacheOptions = initCacheOptions(statRequest.cacheOptions);
        Set<String> cacheMisses = new TreeSet<String>();
        if (cacheOptions.useCache) {
            StatData statData;
            Iterator<String> tokenIter = nodeTokens.iterator();
            while (tokenIter.hasNext()) {
                String token = tokenIter.next();
                NodeStatsResponse nodeStatsResponse   = new NodeStatsResponse();
                nodeStatsResponse.setStatsData(new HashMap<StatId,StatData>());
                nodeStatsResponse.setNodeToken(token);
                cachedResponses.put(token, nodeStatsResponse);
                for (StatId statId : statRequest.getRequestedStats()) {
                    // The cache timeout comes from the request's options and limits how old an
                    // entry may be.
                    statData = statCache.get(statId, token, cacheOptions.getCacheTimeout());
                    if (statData == null) {
                        cacheMisses.add(token);
                        cachedResponses.remove(token);
                        // Removal goes through the iterator so the caller's set can change during
                        // the loop without a ConcurrentModificationException.
                        tokenIter.remove();
                        break;
                    } else {
                        nodeStatsResponse.putToStatsData(statId, statData);
                    }
                }
            }
        }
        responses.addAll(cachedResponses.values());
        // Fetch stats remotely for the requested nodes when the cache is not used, or for the nodes
        // that missed it, and cache the results
        Set<String> tokensToFetch = cacheOptions.useCache ? cacheMisses : nodeTokens;
        // The empty check keeps getOtherStubs from being given an empty set, which would otherwise
        // select every other daemon.
        if (!tokensToFetch.isEmpty()) {
            List<NodeStatsResponse> remoteResponses = getRemoteStats(statRequest, tokensToFetch);
            for (NodeStatsResponse response : remoteResponses) {
                // Only nodes that answered are cached. A node that failed adds nothing and is
                // fetched again next time.
                statCache.putAll(response.getNodeToken(), response.getStatsData());
            }
            responses.addAll(remoteResponses);
        }

        return responses;
    }

    /**
     * Sends one stats request to each selected daemon in a distributed RPC and keeps only the
     * non-null results. A node that gave no result is left out, and the caller then reports it as
     * failing.
     */
    public List<NodeStatsResponse> getRemoteStats(NodeStatsRequest statRequest,
            Set<String> nodeTokens) throws TException {

        List<DaemonCommands.Iface> stubs = getOtherStubs(nodeTokens);
        long timeout = daemonRpcTimeoutMillis;
        // A positive client timeout replaces the default after subtracting the correction, when it
        // is larger than the correction. Example: 10000 ms becomes 8000, 1500 ms stays 1500, and 0
        // or a negative value keeps the five-minute default.
        if (statRequest.clientTimeout > 0) {
            timeout = statRequest.clientTimeout > timeoutCorrectionMillis ? statRequest.clientTimeout - timeoutCorrectionMillis : statRequest.clientTimeout;
        }
        DistributedGetLocalStats rpc = new DistributedGetLocalStats(stubs, timeout);
        // The request must be set before call(), because each per-daemon call reads it from the
        // field.
        rpc.setRequest(statRequest);

        List<DistributedDaemonRpc.RPCResult<NodeStatsResponse>> distributedRpcResult = rpc.call();
        List<NodeStatsResponse> responses = new ArrayList<NodeStatsResponse>();
        // iterate over the list and populate the responses
        for (DistributedDaemonRpc.RPCResult<NodeStatsResponse> rpcResult : distributedRpcResult) {
            if (rpcResult.result != null) {
                responses.add(rpcResult.result);
            }
        }
        return responses;
    }

    /**
     * Reads the local stats under the token that the distributed configuration gives this host.
     */
    public NodeStatsResponse getLocalStats(NodeStatsRequest statRequest)
            throws MissingConfigurationException, DistributedConfigException {
        DistributedConfig distributedConfig = (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);
        String token = distributedConfig.getDaemonForCurrentHost().getToken();
        return getStats(statRequest, token);
    }

    /**
     * Configuration and its section interests are handled entirely by the holder set up in the
     * constructor.
     */
    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        configurationHolder.configure(configs);
    }

    @Override
    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        return configurationHolder.reconfigure(configs, dryRun);
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

    /**
     * Merges over every disk partition of every node, not one value per node, so count is the
     * total number of partitions. Example: node A with used 10 and 30 and node B with used 20
     * gives count 3, total 60, mean 20. Each node's full StorageInfo is also kept, keyed by token.
     */
    protected AggregateStorageInfo aggregateStorageInfo(Map<String, HealthStatus> nodeStatus) {
        AggregateStorageInfo aggregateStorageInfo = new AggregateStorageInfo();
        aggregateStorageInfo.setDiskUsage(createAggregateValue());
        aggregateStorageInfo.setDiskRemaining(createAggregateValue());
        aggregateStorageInfo.setIndividualStorageInfo(new HashMap<String, StorageInfo>());
        List<Double> usageList = new LinkedList<Double>();
        List<Double> remainingList = new LinkedList<Double>();

        for (Map.Entry<String, HealthStatus> e: nodeStatus.entrySet()) {
            StorageInfo storage = e.getValue().storage;
            for (DiskPartitionInfo diskPartitionInfo: storage.diskPartitions) {
                usageList.add(new Double(diskPartitionInfo.getUsed()));
                remainingList.add(new Double(diskPartitionInfo.getAvailable()));
            }
            aggregateStorageInfo.getIndividualStorageInfo().put(e.getKey(), e.getValue().getStorage());
        }
        aggregate(aggregateStorageInfo.diskUsage, usageList);
        aggregate(aggregateStorageInfo.diskRemaining, remainingList);
        return aggregateStorageInfo;
    }

    /**
     * Adds one value per node for each ingest figure. The last drop and last ingest timestamps are
     * the latest value across nodes, starting from 0, so an empty map leaves both at 0.
     */
    protected AggregateIngestionInfo aggregateIngestionInfo(Map<String, HealthStatus> nodeStatus) {
        AggregateIngestionInfo aggregateIngestionInfo = new AggregateIngestionInfo();
        aggregateIngestionInfo.setDropped(createAggregateValue());
        aggregateIngestionInfo.setDroppedForPreservingData(createAggregateValue());
        aggregateIngestionInfo.setSyslogReceived(createAggregateValue());
        aggregateIngestionInfo.setImportReceived(createAggregateValue());
        aggregateIngestionInfo.setTruncated(createAggregateValue());
        aggregateIngestionInfo.setMeanIngestRate(createAggregateValue());
        aggregateIngestionInfo.setRecentIngestRate(createAggregateValue());
        aggregateIngestionInfo.lastDropTimestamp = 0;
        aggregateIngestionInfo.lastIngestTimestamp = 0;
        List<Double> droppedList = new LinkedList<Double>();
        List<Double> droppedForPreservingDataList = new LinkedList<Double>();
        List<Double> syslogReceivedList = new LinkedList<Double>();
        List<Double> importReceivedList = new LinkedList<Double>();
        List<Double> truncatedList = new LinkedList<Double>();
        List<Double> meanIngestRateList = new LinkedList<Double>();
        List<Double> recentIngestRateList = new LinkedList<Double>();

        for (Map.Entry<String, HealthStatus> e: nodeStatus.entrySet()) {
            IngestionInfo ingest = e.getValue().ingest;
            droppedList.add(new Double(ingest.dropped));
            droppedForPreservingDataList.add(new Double(ingest.droppedForPreservingData));
            syslogReceivedList.add(new Double(ingest.syslogReceived));
            importReceivedList.add(new Double(ingest.importReceived));
            truncatedList.add(new Double(ingest.truncated));
            meanIngestRateList.add(ingest.meanIngestRate);
            recentIngestRateList.add(ingest.recentIngestRate);

            if (ingest.lastDropTimestamp > aggregateIngestionInfo.lastDropTimestamp) {
                aggregateIngestionInfo.lastDropTimestamp = ingest.lastDropTimestamp;
            }

            if (ingest.lastIngestTimestamp > aggregateIngestionInfo.lastIngestTimestamp) {
                aggregateIngestionInfo.lastIngestTimestamp = ingest.lastIngestTimestamp;
            }
        }

        aggregate(aggregateIngestionInfo.dropped, droppedList);
        aggregate(aggregateIngestionInfo.droppedForPreservingData, droppedForPreservingDataList);
        aggregate(aggregateIngestionInfo.syslogReceived, syslogReceivedList);
        aggregate(aggregateIngestionInfo.importReceived, importReceivedList);
        aggregate(aggregateIngestionInfo.truncated, truncatedList);
        aggregate(aggregateIngestionInfo.meanIngestRate, meanIngestRateList);
        aggregate(aggregateIngestionInfo.recentIngestRate, recentIngestRateList);
        return aggregateIngestionInfo;
    }

    /**
     * Joins every node's archive buckets into one list with no merging or removal of duplicates. A
     * node whose bucket list is null adds nothing.
     */
    protected AggregateArchiveInfo aggregateArchiveInfo(Map<String, HealthStatus> nodeStatus) {
        AggregateArchiveInfo aggregateArchiveInfo = new AggregateArchiveInfo();
        aggregateArchiveInfo.setBuckets(new LinkedList<ArchiveBucket>());

        for (Map.Entry<String, HealthStatus> e: nodeStatus.entrySet()) {
            ArchiveInfo archiveInfo = e.getValue().archive;
            List<ArchiveBucket> archiveBuckets = archiveInfo.getArchivedBuckets();
            if (archiveBuckets != null) {
                aggregateArchiveInfo.getBuckets().addAll(archiveBuckets);
            }
        }
        return aggregateArchiveInfo;
    }

    /**
     * Each of the three merges walks the same node map separately.
     */
    protected AggregateHealthStatus aggregateHealthStatus(Map<String, HealthStatus> nodeStatus) {
        AggregateHealthStatus aggregateHealthStatus = new AggregateHealthStatus();
        aggregateHealthStatus.setStorage(aggregateStorageInfo(nodeStatus));
        aggregateHealthStatus.setIngest(aggregateIngestionInfo(nodeStatus));
        aggregateHealthStatus.setArchive(aggregateArchiveInfo(nodeStatus));
        return aggregateHealthStatus;
    }

    /**
     * Gets health from the requested remote nodes and always adds the local status under the token
     * it reports, even if that token was not requested. Failing nodes are the requested tokens
     * still absent after that. The result is merged or per node as the request type says.
     */
    public ClusterHealthResponse getClusterHealthStatus (ClusterHealthRequest healthRequest) throws MissingConfigurationException, TException, DistributedConfigException {
        String localToken = getLocalToken();

        ClusterHealthResponse response = new ClusterHealthResponse()
            .setRequestType(healthRequest.requestType);

        if (healthRequest.getNodeTokens() == null || healthRequest.getNodeTokens().size() == 0) {
            healthRequest.setNodeTokens(getTokens());
        }

        // If only the local token is requested this set is empty, and getOtherStubs then selects
        // every other daemon.
        Set<String> remoteTokens = new TreeSet<String>(healthRequest.getNodeTokens());
        remoteTokens.remove(localToken);
        Map<String, HealthStatus> healthStatusMap = getRemoteHealthStatuses(remoteTokens);
        HealthStatus healthStatus = getLocalHealthStatus();
        healthStatusMap.put(healthStatus.getNodeToken(), healthStatus);

        for (String token : healthRequest.getNodeTokens()) {
            if (!healthStatusMap.containsKey(token)) {
                response.addToFailingNodes(token);
            }
        }

        if (healthRequest.requestType == RequestType.AGGREGATE) {
            AggregateHealthStatus aggregateHealthStatus = aggregateHealthStatus(healthStatusMap);
            response.setAggregateHealthStatus(aggregateHealthStatus);
        } else {
            response.setIndividualHealthStatuses(healthStatusMap);
        }
        return response;
    }


    /**
     * Same flow as getClusterHealthStatus, but the result is always per node. The local meter is
     * stored under the configured local token, not a token read from the meter.
     */
    public ClusterLiveHealthMeterResponse getClusterLiveHealthMeter(ClusterLiveHealthMeterRequest healthRequest) throws MissingConfigurationException, TException, DistributedConfigException {
        String localToken = getLocalToken();

        ClusterLiveHealthMeterResponse response = new ClusterLiveHealthMeterResponse();

        if (healthRequest.getNodeTokens() == null || healthRequest.getNodeTokens().size() == 0) {
            healthRequest.setNodeTokens(getTokens());
        }

        Set<String> remoteTokens = new TreeSet<String>(healthRequest.getNodeTokens());
        remoteTokens.remove(localToken);
        Map<String, LiveHealthMeter> healthStatusMap = getRemoteLiveHealthMeter(remoteTokens);
        LiveHealthMeter localLiveHealthMeter = getLocalLiveHealthMeter();
        healthStatusMap.put(getLocalToken(), localLiveHealthMeter);

        for (String token : healthRequest.getNodeTokens()) {
            if (!healthStatusMap.containsKey(token)) {
                response.addToFailingNodes(token);
            }
        }

        response.setIndividualLiveHealthMeters(healthStatusMap);
        return response;
    }

    public LiveHealthMeter getLocalLiveHealthMeter() throws TException {
        return HealthMonitor.getInstance().getLiveHealthMeter();
    }

    public HealthStatus getLocalHealthStatus() throws TException {
        return HealthMonitor.getInstance().getHealthStatus();
    }

    /**
     * Calls each selected daemon for its live meter and keys the non-null results by the node
     * token each meter reports.
     */
    public Map<String, LiveHealthMeter> getRemoteLiveHealthMeter(Set<String> nodeTokens) throws TException {
        List<DaemonCommands.Iface> stubs = getOtherStubs(nodeTokens);
        DistributedGetLiveHealthMeter rpc = new DistributedGetLiveHealthMeter(stubs, daemonRpcTimeoutMillis);
        // Propagate the request to the remote nodes
        List<DistributedDaemonRpc.RPCResult<LiveHealthMeter>> distributedRpcResult = rpc.call();
        Map<String, LiveHealthMeter> responses = new HashMap<String, LiveHealthMeter>();
        // iterate over the list and populate the responses
        for(DistributedDaemonRpc.RPCResult<LiveHealthMeter> rpcResult: distributedRpcResult) {
            if (rpcResult.result != null) {
                responses.put(rpcResult.result.getNodeToken(), rpcResult.result);
            }
        }
        return responses;
    }


    /**
     * Calls each selected daemon for its health status and keys the non-null results by the node
     * token each status reports.
     */
    public Map<String, HealthStatus> getRemoteHealthStatuses(Set<String> nodeTokens) throws TException {
        List<DaemonCommands.Iface> stubs = getOtherStubs(nodeTokens);
        DistributedGetHealthStatus rpc = new DistributedGetHealthStatus(stubs, daemonRpcTimeoutMillis);
        // Propagate the request to the remote nodes
        List<DistributedDaemonRpc.RPCResult<HealthStatus>> distributedRpcResult = rpc.call();
        Map<String, HealthStatus> responses = new HashMap<String, HealthStatus>();
        // iterate over the list and populate the responses
        for(DistributedDaemonRpc.RPCResult<HealthStatus> rpcResult: distributedRpcResult) {
            if (rpcResult.result != null) {
                responses.put(rpcResult.result.getNodeToken(), rpcResult.result);
            }
        }
        return responses;
    }

    /**
     * Asks each daemon client for its live health meter; the client call takes no argument.
     */
    public static class DistributedGetLiveHealthMeter extends DistributedDaemonRpc<Object, LiveHealthMeter> {
        Object request;

        public DistributedGetLiveHealthMeter(List<DaemonCommands.Iface> clients, long timeout) {
            super(clients, timeout);
        }

        void setRequest(Object object) {
            this.request = object;
        }

        @Override
        protected LiveHealthMeter getResponseFromDaemon(DaemonCommands.Iface client) throws Exception {
            return client.getLiveHealthMeter();
        }
    }

    /**
     * Asks each daemon client for its full health status; the client call takes no argument.
     */
    public static class DistributedGetHealthStatus extends DistributedDaemonRpc<Object, HealthStatus> {
        Object request;

        public DistributedGetHealthStatus(List<DaemonCommands.Iface> clients, long timeout) {
            super(clients, timeout);
        }

        void setRequest(Object object) {
            this.request = object;
        }

        @Override
        protected HealthStatus getResponseFromDaemon(DaemonCommands.Iface client) throws Exception {
            return client.getHealthStatus();
        }
    }

    /**
     * Passes the same stats request to each daemon client's getLocalStats, so each remote node
     * answers for itself.
     */
    public static class DistributedGetLocalStats extends DistributedDaemonRpc<NodeStatsRequest, NodeStatsResponse>{

        NodeStatsRequest request;

        public DistributedGetLocalStats(List<DaemonCommands.Iface> clients, long timeout) {
            super(clients, timeout);
        }

        void setRequest(NodeStatsRequest request) {
            this.request = request;
        }

        @Override
        protected NodeStatsResponse getResponseFromDaemon(final DaemonCommands.Iface client) throws Exception {
            return client.getLocalStats(request);
        }
    }

}
