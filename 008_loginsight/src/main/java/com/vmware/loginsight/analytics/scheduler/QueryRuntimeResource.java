package com.vmware.loginsight.analytics.scheduler;

import com.vmware.loginsight.commons.collections.TinyMap;

import java.util.Map;

/**
 * The class measures the running time of a query and all sub queries.
 */
public class QueryRuntimeResource {
    /**
     * Maps each running sub ID to its start time in milliseconds. The map is also the lock that
     * guards usedResource and startedSubQueries.
     */
    private long usedResource;
    private int startedSubQueries;
    private final Map<Integer, Long> subQueries = new TinyMap<>();

    public QueryRuntimeResource() {
        usedResource = 0L;
        startedSubQueries = 0;
    }

    /**
     * Starts running a sub query; the sub query ID must not be running already.
     */
    public void startSubQuery(int subId) {
        // Each sub ID may be running only once at a time. After it finishes, it can be started
        // again.
        long current = System.currentTimeMillis();
        synchronized (subQueries) {
            if (subQueries.containsKey(subId)) {
                throw new IllegalStateException("Sub query ID " + subId + " already exists");
            }
            subQueries.put(subId, current);
            ++startedSubQueries;
        }
    }

    /**
     * Finishes running a sub query in synchronized block
     */
    public void finishSubQuery(int subId) {
        long current = System.currentTimeMillis();
        synchronized (subQueries) {
            // A sub ID that is unknown or already finished is ignored.
            Long startTime = subQueries.remove(Integer.valueOf(subId));
            if (startTime != null) {
                usedResource += current - startTime;
            }
        }
    }

    /**
     * Gets the time used by the sub queries in milliseconds.
     * @return used time in milliseconds, or -1 if no sub query has started.
     */
    public long usedResource() {
        synchronized (subQueries) {
            // -1 separates "never started" from 0 ms used.
            if (startedSubQueries == 0) {
                return -1L;
            }
            long current = System.currentTimeMillis();
            long total = usedResource;
            // Running sub queries are counted up to now, and parallel ones add up. Example: 1000
            // ms finished plus two running for 500 ms each gives 2000.
            for (Long s : subQueries.values()) {
                total += (current - s);
            }
            return total;
        }
    }
}
