/*
 * Event for one query that also records per-source durations in milliseconds. Callers call
 * startQuery, then endQuery for a source to store the time elapsed since that start, while
 * skipQuery stores QUERY_SKIPPED. The timing map is returned directly, not copied, and toString
 * adds one clause per entry.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.source.InventorySource;
import com.vmware.loginsight.inventory.source.InventorySourceQuery;

import java.util.HashMap;
import java.util.Map;

public class InventoryQueryEvent extends InventoryEvent
{
    static final long serialVersionUID = -6897001468715909222L;

    /**
     * Sentinel value -1 that separates skipped sources from measured ones.
     */
    public static int QUERY_SKIPPED = -1;

    private final InventorySourceQuery query;
    /**
     * A HashMap keyed by source, so recording the same source again overwrites its earlier time,
     * and entry order in toString is not fixed.
     */
    private final Map<InventorySource, Integer> queryTimes = new HashMap<InventorySource, Integer>();
    private long startTime = 0;

    public InventoryQueryEvent(InventorySourceQuery query)
    {
        this.query = query;
    }

    public InventorySourceQuery getQuery()
    {
        return query;
    }

    public void addQueryTimeMillis(InventorySource source, Integer queryMillis)
    {
        queryTimes.put(source, queryMillis);
    }

    public Map<InventorySource, Integer> getQueryTimesMillis()
    {
        return queryTimes;
    }

    public void startQuery()
    {
        startTime = System.currentTimeMillis();
    }

    public void endQuery(InventorySource source)
    {
        // Elapsed time is measured from the single shared startTime, e.g. start at 1000 and end at
        // 1250 stores 250; for several sources, each value counts from that same start unless
        // startQuery is called again.
        addQueryTimeMillis(source, (int) (System.currentTimeMillis() - startTime));
    }

    public void skipQuery(InventorySource source)
    {
        addQueryTimeMillis(source, QUERY_SKIPPED);
    }

    @Override
    public String toString()
    {
        String result = String.format("%s %s", getClass().getSimpleName(), query == null ? query : query.toString());
        // Each entry appends ", source X took time N millis", and null keys or values print as
        // null.
        for (Map.Entry<InventorySource, Integer> queryTime : queryTimes.entrySet())
        {
            result += String.format(", source %s took time %s millis", queryTime.getKey() == null ? null : queryTime.getKey().toString(),
                    queryTime.getValue() == null ? null : queryTime.getValue().toString());
        }
        return result;
    }
}
