package com.vmware.loginsight.analytics.facet;

import com.vmware.loginsight.indexing.Fields;
import com.vmware.loginsight.piql.GroupByExpr;

/**
 * Helpers for grouping on facets.
 */
public class FacetUtils {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private FacetUtils() {
    }

    /**
     * The timestamp is indexed as day, hour, minute, second and millisecond facets. A grouping on
     * it needs the coarsest of those that still resolves its bucket size, in that order.
     *
     * @return the facet fields, or null when the group field is not the timestamp
     */
    public static String[] groupByTimestampToFacetFields(GroupByExpr.GroupField groupField) {
        if (!Fields.MESSAGE_TIMESTAMP.equals(groupField.field)) {
            return null;
        }
        String[] all = new String[] { Fields.timestampDayFieldName(), Fields.timestampHourFieldName(),
                Fields.timestampMinuteFieldName(), Fields.timestampSecondFieldName(), Fields.timestampMilliFieldName() };
        int n = all.length;
        if (groupField.bucketSize != null) {
            long size = groupField.bucketSize.longValue();
            if (size % DAY == 0) {
                n = 1;
            } else if (size % HOUR == 0) {
                n = 2;
            } else if (size % MINUTE == 0) {
                n = 3;
            } else if (size % SECOND == 0) {
                n = 4;
            }
        }
        String[] fields = new String[n];
        System.arraycopy(all, 0, fields, 0, n);
        return fields;
    }
}
