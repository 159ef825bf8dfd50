/*
 * Pairs a query with a time-aligned form of it for caching, and records the group-by time field
 * index along with the window of each form.
 */
package com.vmware.loginsight.piql0;

public class CacheAlignedPIQL {

    public static class Properties {
        public final int timeFieldIndex;
        public final long originalWindow;
        public final long transformedWindow;

        public Properties(int timeFieldIndex, long originalWindow, long transformedWindow) {
            this.timeFieldIndex = timeFieldIndex;
            this.originalWindow = originalWindow;
            this.transformedWindow = transformedWindow;
        }

        public boolean realignableTimeWindows() {
            // True only for a positive original window, so 0 or a negative value means no
            // realignment.
            return originalWindow > 0;
        }
    }

    public final PIQLQuery original;
    public final PIQLQuery transformed;
    public final Properties properties;

    public CacheAlignedPIQL(PIQLQuery query) {
        original = query;
        transformed = PIQLQueryHelper.alignToLandmarkTimeWindow(query);
        // Order-by normalization and limit removal are applied to the query returned by the
        // alignment step.
        PIQLQueryHelper.normalizeOrderByDirection(transformed);
        PIQLQueryHelper.removeLimitClause(transformed);
        properties = new Properties(
                PIQLQueryHelper.extractGroupByTimeIndex(original),
                PIQLQueryHelper.extractGroupByTimeValue(original),
                PIQLQueryHelper.extractGroupByTimeValue(transformed));
    }
}
