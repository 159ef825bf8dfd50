/*
 * A gauge whose value maps forwarder ids to EventForwarderStatus objects. aggregate deserializes
 * each source's map and combines entries that share a forwarder id with mergeStats. It then
 * serializes the combined map into the aggregate result under STAT_NAME. Each aggregate call
 * replaces the combined map, and value and the reset methods work on that latest map.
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
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

public class EventForwarderStatusGauge extends ThriftBinaryGauge<HashMap<String, EventForwarderStatus>> {

    public static final String STAT_NAME = "forwarder-stats";
    public static final Class<?> STAT_CLASS = EventForwarderStatusGauge.class;
    /**
     * Every type that appears in the serialized map graph, down to the AtomicLong counters and
     * EventRateCalc's long[] buckets. It is handed to deserialize together with each payload.
     */
    private static final Class<?>[] CLASSES =
            new Class<?>[] {HashMap.class, EventForwarderStatus.class, EventForwarderStatus.State.class,
                    EventRateCalc.class, InetAddress.class, Enum.class, AtomicLong.class, Number.class, long[].class };

    public final static MetricName METRIC_NAME = new MetricName(STAT_CLASS, STAT_NAME);
    /**
     * Built from METRIC_NAME so that the stat's group, type and name match the metric.
     */
    public static final StatId statId =
            new StatId().setStatGroup(METRIC_NAME.getGroup()).setStatType(METRIC_NAME.getType())
                    .setStatName(METRIC_NAME.getName());

    private HashMap<String, EventForwarderStatus> aggregateValue = new HashMap<String, EventForwarderStatus>();

    @Override
    public String getHelperClassName() {
        return EventForwarderStatusGauge.class.getCanonicalName();
    }

    @Override
    public void aggregate(AggregateStatData aggregateStatData, Map<String, StatData> stats) throws TServiceException {
        // Rebuilt from scratch on every call, so nothing from an earlier aggregation carries over.
        aggregateValue = new HashMap<String, EventForwarderStatus>();

        for (StatData statData: stats.values()) {
            try {
                // Sources that have no binary payload are skipped.
                if (statData.getBinaryValue() == null) {
                    continue;
                }
                @SuppressWarnings("unchecked")
                Map<String, EventForwarderStatus> map =
                        (Map<String, EventForwarderStatus>)deserialize(CLASSES, statData.getBinaryValue(), null);

                // The first status seen for an id is snapshotted with updateRateStats and kept,
                // and later statuses for the same id are merged into it. Example: two sources
                // report forwarder "f1" with window counts 120 and 60. The stored count becomes
                // 180 and the reported rate 3.0 per second.
                for (Map.Entry<String, EventForwarderStatus> entry : map.entrySet()) {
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
                // A reflection failure during deserialization is rethrown as a TServiceException
                // carrying the original message and stack trace. One bad payload aborts the whole
                // aggregation.
                TServiceException tse = new TServiceException();
                tse.setStackTrace(e.getStackTrace());
                tse.setMessage(e.getMessage());
                throw tse;
            }
        }

        // The combined value is serialized and becomes the only entry in the aggregate's stat map,
        // replacing any map set before.
        HashMap<String, StatData> returnStatMap = new HashMap<>();
        BinaryStat binaryStat = serialize();
        StatData returnStatData = new StatData();
        returnStatData.setBinaryValue(binaryStat);
        returnStatMap.put(STAT_NAME, returnStatData);

        aggregateStatData.setStatMap(returnStatMap);
    }

    @Override
    public HashMap<String, EventForwarderStatus> value() {
        return aggregateValue;
    }


    @Override
    public void reset() {
        // Resets every status in the latest aggregate in place.
        value().values().stream().forEach(EventForwarderStatus::reset);
    }

    @Override
    public void reset(List<String> ids) {
        // Ids that are not in the current aggregate are ignored.
        ids.forEach(id -> Optional.ofNullable(value().get(id)).ifPresent(EventForwarderStatus::reset ));
    }

}
