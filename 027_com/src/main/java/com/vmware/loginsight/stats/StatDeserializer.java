/*
 * Turns collections of per-node binary stats back into merged maps keyed by forwarder or agent id.
 * Each StatData's BinaryStat goes through ThriftBinaryGauge.deserialize with a fixed list of
 * permitted classes. The resulting maps are folded into one result across all inputs. Stats
 * without a binary value are skipped. Any class-loading or reflection failure is logged and
 * rethrown, so one bad entry aborts the whole call.
 */
package com.vmware.loginsight.stats;

import com.vmware.loginsight.agents.AgentStatusData;
import com.vmware.loginsight.ingestion.forwarding.EventForwarderStatus;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.apache.logging.log4j.Logger;

public final class StatDeserializer {
    private static final Logger logger = CustomLogger.getLogger(StatDeserializer.class);

    /**
     * Returns an empty map for an empty collection. When several stats carry the same forwarder
     * key, their statuses are combined into one instead of being replaced.
     */
    public static Map<String, EventForwarderStatus> deserializeToEventForwarderStatus(Collection<StatData> stats) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Map<String, EventForwarderStatus> forwarderStatuses = new HashMap<>();
        for (StatData statData : stats) {
            BinaryStat stat = statData.getBinaryValue();
            if (stat == null) continue;
            Map<String, EventForwarderStatus> forwarderData = null;
            try {
                // The two patterns, one for plain classes and one for arrays of them, are handed
                // to the deserializer together with the class list.
                forwarderData = (Map) ThriftBinaryGauge.deserialize(getForwarderClazzes(), stat, new String[] {"com.vmware.loginsight.ingestion.forwarding.*", "[Lcom.vmware.loginsight.ingestion.forwarding.*"});
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                logger.error("Failed to deserialize forwarding stats:", e);
                throw e;
            }
            for (Map.Entry<String, EventForwarderStatus> entry : forwarderData.entrySet()) {
                EventForwarderStatus existing = forwarderStatuses.get(entry.getKey());
                if (existing != null) {
                    // mergeStats folds the later status into the first one seen for this key, so
                    // that first object ends up carrying the combined figures.
                    existing.mergeStats(entry.getValue());
                    forwarderStatuses.put(entry.getKey(), existing);
                } else {
                    EventForwarderStatus status = entry.getValue();
                    // This method calls updateRateStats only on the first status seen for a key,
                    // never on statuses merged into it.
                    status.updateRateStats();
                    forwarderStatuses.put(entry.getKey(), status);
                }
            }
        }
        return forwarderStatuses;
    }

    /**
     * A null addPredicate accepts every entry, and a null onAddEntry is skipped. onAddEntry fires
     * on every put, so it can see one key more than once when a newer entry replaces an older one.
     */
    public static Map<String, AgentStatusData> deserializeToAgentStatusData(Collection<StatData> stats, Predicate<AgentStatusData> addPredicate, Consumer<Map.Entry<String, AgentStatusData>> onAddEntry) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Map<String, AgentStatusData> clusterAgentData = new HashMap<>();
        for (StatData statData : stats) {
            BinaryStat stat = statData.getBinaryValue();
            if (stat == null) continue;
            Map<String, AgentStatusData> agentData = null;
            try {
                agentData = (Map<String, AgentStatusData>) ThriftBinaryGauge.deserialize(getAgentClazzes(), stat, null);
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                logger.error("Failed to deserialize agent status data:", e);
                throw e;
            }
            for (Map.Entry<String, AgentStatusData> entry : agentData.entrySet()) {
                boolean add = true;
                // The newest lastSeen wins: an existing 200 blocks an incoming 150, but on equal
                // lastSeen the later stat replaces the earlier one.
                if (clusterAgentData.containsKey(entry.getKey()) && clusterAgentData.get(entry.getKey()).getLastSeen() > entry.getValue().getLastSeen()) {
                    add = false;
                }
                // An entry rejected by the predicate leaves any earlier accepted entry for that
                // key in place.
                if (add && (addPredicate == null || addPredicate.test(entry.getValue()))) {
                    clusterAgentData.put(entry.getKey(), entry.getValue());
                    if (onAddEntry != null) {
                        onAddEntry.accept(entry);
                    }
                }
            }
        }
        return clusterAgentData;
    }

    /**
     * A fresh array is built on each call, and long[] is listed alongside the boxed number types.
     */
    private static Class<?>[] getAgentClazzes() {
        return new Class<?>[] {
            HashMap.class,
            InetAddress.class,
            AgentStatusData.class,
            AgentStatusData.ServerState.class,
            AgentStatusData.State.class,
            Enum.class,
            AtomicLong.class,
            Number.class,
            new long[1].getClass(),
        };
    }

    private static Class<?>[] getForwarderClazzes() {
        return new Class<?>[] {
            HashMap.class,
            EventForwarderStatus.class,
            InetAddress.class,
            Enum.class,
            AtomicLong.class,
            Number.class,
            new long[1].getClass(),
        };
    }
}
