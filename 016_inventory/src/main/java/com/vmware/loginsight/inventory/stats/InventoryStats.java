/*
 * Creates three inventory counters (total messages, tagged messages, total tags) in the shared
 * metrics registry when the class loads, and offers helpers that register further counters or a
 * gauge under this class.
 */
package com.vmware.loginsight.inventory.stats;

import com.google.common.util.concurrent.AtomicDouble;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;

public class InventoryStats {
    public static final String INVENTORY_TAGGED_MESSAGES_PERCENTAGE_GAUGE = "inventory-tagged-messages-percentage-gauge";
    public static final String INVENTORY_TOTAL_MESSAGES_COUNT = "inventory-total-messages-count";
    public static final String INVENTORY_TOTAL_TAGS_COUNT = "inventory-total-tags-count";
    public static final String INVENTORY_TAGGED_MESSAGES_COUNT = "inventory-tagged-messages-count";
    
    /**
     * Each counter is created once, when the class is first loaded, by calling createCounter with
     * its name constant; the fields are public and static, so callers increment them directly.
     */
    public static Counter totalMessagesCounter = createCounter(INVENTORY_TOTAL_MESSAGES_COUNT);
    public static Counter taggedMessagesCounter = createCounter(INVENTORY_TAGGED_MESSAGES_COUNT);
    public static Counter totalTagsCounter = createCounter(INVENTORY_TOTAL_TAGS_COUNT);

    public static Counter createCounter(String counterName) {
        return LogInsightMetrics.getInstance().createCounter(InventoryStats.class, counterName);
    }

    /**
     * The gauge keeps a reference to the AtomicDouble rather than a copy of its value, so each
     * read of the metric returns whatever the caller last stored in it.
     */
    public static void createGauge(String name, AtomicDouble d) {
        LogInsightMetrics.getInstance().createGauge(InventoryStats.class, name, new Gauge<Double>() {
            @Override
            public Double value() {
                return d.get();
            }
        });
    }

}
