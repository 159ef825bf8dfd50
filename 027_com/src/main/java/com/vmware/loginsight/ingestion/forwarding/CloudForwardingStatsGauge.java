/*
 * Merges the cloud forwarding statuses reported by several sources into one map from forwarder
 * name to EventForwarderStatus. In aggregate, each source's binary value is deserialized using the
 * allowed type list in CLASSES. Entries with the same name are merged into one status, and the
 * result is stored in aggregateValue, which value() returns. Finally, serialize() is called and
 * its BinaryStat is returned as a single StatData keyed by STAT_NAME.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.exceptions.TServiceException;
import com.vmware.loginsight.stats.AggregateStatData;
import com.vmware.loginsight.stats.BinaryStat;
import com.vmware.loginsight.stats.StatData;
import com.vmware.loginsight.stats.StatId;
import com.vmware.loginsight.stats.ThriftBinaryGauge;
import com.yammer.metrics.core.MetricName;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class CloudForwardingStatsGauge extends ThriftBinaryGauge<HashMap<String, EventForwarderStatus>> {

    public static final String STAT_NAME = "cloud-forwarding-stats";
    public static final Class<?> STAT_CLASS = CloudForwardingStatsGauge.class;
    public static final MetricName METRIC_NAME =
            new MetricName(STAT_CLASS, STAT_NAME);

    public static final StatId statId = new StatId()
            .setStatGroup(METRIC_NAME.getGroup())
            .setStatType(METRIC_NAME.getType())
            .setStatName(METRIC_NAME.getName());

    /** Every type in the serialized status map, as EventForwarderStatusGauge lists them. */
    private static final Class<?>[] CLASSES =
            new Class<?>[] {HashMap.class, EventForwarderStatus.class, EventForwarderStatus.State.class,
                    EventRateCalc.class, InetAddress.class, Enum.class, AtomicLong.class, Number.class, long[].class };

    private HashMap<String, EventForwarderStatus> aggregateValue;

    public CloudForwardingStatsGauge() {
        aggregateValue = new HashMap<>();
    }

    @Override
    public String getHelperClassName() {
        return EventForwarderStatusGauge.class.getCanonicalName();
    }

    @Override
    public void aggregate(AggregateStatData aggregateStatData, Map<String, StatData> stats) throws TServiceException {
        // Starts a fresh map on each call, so statuses from an earlier aggregation are not merged
        // a second time.
        aggregateValue = new HashMap<>();
        for (StatData statData : stats.values()) {
            try {
                // A source with no binary value adds nothing and is skipped rather than
                // deserialized.
                if (statData.getBinaryValue() == null)
                    continue;
                Map<String, EventForwarderStatus> map = (Map) deserialize(CLASSES, statData.getBinaryValue(), null);
                for (Map.Entry<String, EventForwarderStatus> entry : map.entrySet()) {
                    // When two sources report the same name, the first status seen is kept and the
                    // later ones are folded into it. For example, with sources A, B and C, A's
                    // status has its rates updated and then absorbs B's and C's.
                    if (aggregateValue.containsKey(entry.getKey())) {
                        EventForwarderStatus existing = aggregateValue.get(entry.getKey());
                        existing.mergeStats(entry.getValue());
                    } else {
                        EventForwarderStatus stat = entry.getValue();
                        stat.updateRateStats();
                        aggregateValue.put(entry.getKey(), stat);
                    }
                }

            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                // Reflection failures during deserialization become a TServiceException carrying
                // the original message and stack trace. This stops the whole aggregation, so no
                // stat map is set.
                TServiceException tse = new TServiceException();
                tse.setStackTrace(e.getStackTrace());
                tse.setMessage(e.getMessage());
                throw tse;
            }
        }
        HashMap<String, StatData> returnStatMap = new HashMap<>();
        // Serialization runs only after every source has been merged, so the single returned stat
        // covers all of them.
        BinaryStat binaryStat = serialize();
        StatData returnStatData = new StatData();
        returnStatData.setBinaryValue(binaryStat);
        returnStatMap.put(STAT_NAME, returnStatData);
        aggregateStatData.setStatMap(returnStatMap);
    }

    /**
     * Return a serializable version of the value.
     *
     * @return the value
     */
    @Override
    public HashMap<String, EventForwarderStatus> value() {
        return aggregateValue;
    }
}
