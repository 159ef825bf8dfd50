/*
 * Merges agent status maps reported by several nodes into one map that keeps the newest status per
 * agent, then serializes it as a single stat. Its helper name points back at this class, so
 * ThriftBinaryGauge.deserialize instantiates this gauge to decode its own output. aggregate fills
 * aggregateValue, which value() returns and serialize() then encodes, so the field is state shared
 * between those calls.
 */
package com.vmware.loginsight.stats.controllers.agents;

import com.vmware.loginsight.agents.AgentStatusData;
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

public class AgentStatusDataMapGauge extends ThriftBinaryGauge<HashMap<String, AgentStatusData>> {

    public static final String STAT_NAME = "agent-map";
    public static final Class<?> STAT_CLASS = AgentStatusDataMapGauge.class;
    public static final MetricName METRIC_NAME = new MetricName(STAT_CLASS, STAT_NAME);
    /**
     * Built from METRIC_NAME, so the group is this package and the type is the simple class name.
     */
    public static final StatId statId = new StatId().setStatGroup(METRIC_NAME.getGroup())
            .setStatType(METRIC_NAME.getType())
            .setStatName(METRIC_NAME.getName());

    /**
     * Replaced, not cleared, at the start of each aggregate call, and value() returns whatever the
     * last call built.
     */
    private HashMap<String, AgentStatusData> aggregateValue = new HashMap<String, AgentStatusData>();

    @Override
    public String getHelperClassName () {
        return STAT_CLASS.getCanonicalName();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void aggregate(AggregateStatData aggregateStatData, Map<String, StatData> stats) throws TServiceException {
        aggregateValue = new HashMap<String, AgentStatusData>();
        for (StatData statData : stats.values()) {
            try {
                if (statData.getBinaryValue() == null) continue;
                // Uses the same permitted classes as StatDeserializer's agent list, in a different
                // order.
                Map<String, AgentStatusData> map = (Map<String, AgentStatusData>) ThriftBinaryGauge
                        .deserialize(new Class[] { HashMap.class, InetAddress.class, Enum.class,
                                     AtomicLong.class, AgentStatusData.class,
                                     AgentStatusData.ServerState.class, AgentStatusData.State.class,
                                     Number.class, (new long[1]).getClass()}, statData.getBinaryValue(), null);
                // Keep the most recently seen entry for each agent
                for (Map.Entry<String, AgentStatusData> entry : map.entrySet()) {
                    if (aggregateValue.containsKey(entry.getKey())) {
                        AgentStatusData existing = aggregateValue.get(entry.getKey());
                        // The comparison is strict, so on equal lastSeen the entry already kept
                        // stays, unlike StatDeserializer, where the later one replaces it.
                        if (entry.getValue().getLastSeen() > existing.getLastSeen()) {
                            aggregateValue.put(entry.getKey(), entry.getValue());
                        }
                    } else {
                        aggregateValue.put(entry.getKey(), entry.getValue());
                    }
                }
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                // Reflection failures are rethrown as TServiceException with the original message
                // and stack trace, which aborts the whole aggregation.
                TServiceException tse = new TServiceException();
                tse.setStackTrace(e.getStackTrace());
                tse.setMessage(e.getMessage());
                throw tse;
            }
        }
        HashMap<String, StatData> returnStatMap = new HashMap<String, StatData>();
        // serialize() reads value(), which now returns the merged aggregateValue, so the result
        // holds every node's agents under the single key STAT_NAME.
        BinaryStat binaryStat = serialize();
        StatData returnStatData = new StatData();
        returnStatData.setBinaryValue(binaryStat);
        returnStatMap.put(STAT_NAME, returnStatData);
        aggregateStatData.setStatMap(returnStatMap);
    }

    @Override
    public HashMap<String, AgentStatusData> value() {
        return aggregateValue;
    }

}
