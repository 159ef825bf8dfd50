/*
 * Turns a parsed PIQL query into the three pieces used to list ingestion hosts: a filter from the
 * single FROM constraint, a sort order from ORDER BY, and a group key from GROUP BY. The filter
 * builds a throwaway log message from each host's name, source path and last-received value, so
 * the regular message checker can test host records as if they were log events. Sorting chains
 * per-field comparators, and the first non-zero result wins. When no ORDER BY is given, a fixed
 * order of host name, then source, then last-received is used. All members are static, and the
 * only shared state is the default comparator.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.parsedlog.StringLogField;
import com.vmware.loginsight.ingestion.importer.IngestionHostInfo;
import com.vmware.loginsight.ingestion.misc.HostCassandraDatabase;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.DisjunctiveNormalForm;
import com.vmware.loginsight.piql.OrderByItem;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.SyntaxErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public final class IngestionHostInfoQueryHelper {

    private static final Logger logger = CustomLogger.getLogger(IngestionHostInfoQueryHelper.class);

    /**
     * These field names serve two purposes: they are the keys in the fake message built by the
     * filter, and they are matched, ignoring case, against ORDER BY and GROUP BY fields. The
     * source path name is written inline wherever it is used.
     */
    private static final String FIELD_HOST_NAME = "hostname";
    private static final String FIELD_LAST_RECEIVED = "lastreceived";
    // Packages a MessageContentChecker as a Filter
    private static class MessageCheckerFilter implements HostCassandraDatabase.Filter {
        /**
         * An empty map passed as the checker's second argument on every call; one instance serves
         * all calls on this filter object.
         */
        final Map<String, MessageField> emptyMap = new TinyMap<>();
        final MessageContentChecker checker;

        MessageCheckerFilter(MessageContentChecker checker) {
            this.checker = checker;
        }

        @Override
        public boolean filter(IngestionHostInfo hostInfo) {
            // Host name and source are left out when null or empty, while last-received is always
            // added.
            Map<String, LogField> fields = new TinyMap<>(2);

            if (!StringUtils.isEmpty(hostInfo.getHostName())) {
                fields.put(FIELD_HOST_NAME, new StringLogField(hostInfo.getHostName()));
            }
            if (!StringUtils.isEmpty(hostInfo.getSource())) {
                fields.put("__li_source_path", new StringLogField(hostInfo.getSource()));
            }
            // The long is stored as its decimal text, so 12345 becomes "12345", and constraints on
            // lastreceived see that string form.
            fields.put(FIELD_LAST_RECEIVED, new StringLogField(String.valueOf(hostInfo.getLastReceived())));
            // The original text is empty, so only the fields above give the checker anything to
            // match.
            LogMessage fakeMsg = new LogMessage().setOriginalText("").setFields(fields);
            try {
                // The checker's boolean is returned unchanged as the filter result.
                return checker.extractRegexFieldsContent(fakeMsg, emptyMap, false);
            } catch (TimeoutException e) {
                logger.info("Timed out while filtering ingestion hosts: " + e.getMessage());
                // On timeout the filter returns true instead of failing the whole listing, and the
                // timeout is only logged at info level.
                return true;
            }
        }
    }

    /**
     * Only the first FROM message constraint is used, and more than one is rejected with
     * IllegalArgumentException. The constraint is converted to disjunctive normal form once, and
     * the resulting filter reuses that one checker for every host.
     */
    public static HostCassandraDatabase.Filter constructFilter(PIQLQuery query) {
        if (query.fromClause.messages.size() > 1) {
            throw new IllegalArgumentException("Only one constraint clause is allowed");
        }
        DisjunctiveNormalForm.MessageItemExprNormalForm normalForm = DisjunctiveNormalForm.convertToNormalForm(query.fromClause.messages.get(0));
        return new MessageCheckerFilter(new MessageContentChecker(normalForm));
    }

    /**
     * Orders by host name ignoring case, with null names placed after all non-null ones. Reverse
     * negates the final result, so under DESC nulls come first. Example: "Alpha" vs "beta" gives a
     * negative value, so Alpha comes first; reversed, beta comes first.
     */
    private static class HostNameComparator implements Comparator<IngestionHostInfo> {
        final boolean reverse;

        HostNameComparator(boolean reverse) {
            this.reverse = reverse;
        }

        @Override
        public int compare(IngestionHostInfo h1, IngestionHostInfo h2) {
            String name1 = h1.getHostName();
            String name2 = h2.getHostName();
            int cmp = 0;
            if (name1 == null) {
                cmp = (name2 == null ? 0 : 1);
            } else if (name2 == null) {
                cmp = -1;
            } else {
                cmp = name1.compareToIgnoreCase(name2);
            }
            return reverse ? -cmp : cmp;
        }
    }

    /**
     * Applies the same rules as HostNameComparator to the source path: case-insensitive, with
     * nulls last before any reversal.
     */
    private static class SourceComparator implements Comparator<IngestionHostInfo> {
        final boolean reverse;

        SourceComparator(boolean reverse) {
            this.reverse = reverse;
        }

        @Override
        public int compare(IngestionHostInfo h1, IngestionHostInfo h2) {
            String source1 = h1.getSource();
            String source2 = h2.getSource();
            int cmp = 0;
            if (source1 == null) {
                cmp = (source2 == null ? 0 : 1);
            } else if (source2 == null) {
                cmp = -1;
            } else {
                cmp = source1.compareToIgnoreCase(source2);
            }
            return reverse ? -cmp : cmp;
        }
    }

    /**
     * Numeric order on last-received: 100 vs 200 gives -1, and equal values give 0, so the next
     * comparator in a chain decides.
     */
    private static class LastReceivedComparator implements Comparator<IngestionHostInfo> {
        final boolean reverse;

        LastReceivedComparator (boolean reverse) {
            this.reverse = reverse;
        }

        @Override
        public int compare(IngestionHostInfo h1, IngestionHostInfo h2) {
            int cmp = 0;
            if (h1.getLastReceived() < h2.getLastReceived()) {
                cmp = -1;
            }
            if (h1.getLastReceived() > h2.getLastReceived()) {
                cmp = 1;
            }
            return reverse ? -cmp : cmp;
        }
    }

    /**
     * Null host records sort after non-null ones and are never passed to the inner comparators.
     * Otherwise the comparators run in list order and the first non-zero result is returned, or 0
     * if all tie or the list is empty.
     */
    private static class CompositeComparator implements Comparator<IngestionHostInfo> {
        final List<Comparator<IngestionHostInfo>> comparators;

        CompositeComparator(List<Comparator<IngestionHostInfo>> comparators) {
            this.comparators = comparators;
        }

        @Override
        public int compare(IngestionHostInfo h1, IngestionHostInfo h2) {
            int cmp = 0;
            if (h1 == null) {
                return h2 == null ? 0 : 1;
            }
            if (h2 == null) {
                return -1;
            }
            for (Comparator<IngestionHostInfo> c: comparators) {
                cmp = c.compare(h1, h2);
                if (cmp != 0) {
                    return cmp;
                }
            }
            return cmp;
        }
    }

    // We order by host name first, then by source, then by lastReceived at the end.
    private static Comparator<IngestionHostInfo> DEFAULT_COMPARATOR = new CompositeComparator(Arrays.<Comparator<IngestionHostInfo>>asList(
        new HostNameComparator(false), new SourceComparator(false), new LastReceivedComparator(false)
    ));

    /**
     * Each ORDER BY item adds one comparator in the order written, DESC flips it, and field names
     * match ignoring case. Any other field raises SyntaxErrorException. No default keys are
     * appended, so rows tied on every listed field compare as 0.
     */
    public static Comparator<IngestionHostInfo> constructComparator(PIQLQuery query) throws SyntaxErrorException {
        if (query.orderByClause == null || query.orderByClause.items.isEmpty()) {
            return DEFAULT_COMPARATOR;
        }
        List<OrderByItem> items = query.orderByClause.items;
        List<Comparator<IngestionHostInfo>> comparators = new ArrayList<>(items.size() + 1);
        for (OrderByItem order: items) {
            boolean reverse = order.direction == OrderDirection.DESC;
            if (FIELD_HOST_NAME.equalsIgnoreCase(order.field)) {
                comparators.add(new HostNameComparator(reverse));
            } else if ("__li_source_path".equalsIgnoreCase(order.field)) {
                comparators.add(new SourceComparator(reverse));
            } else if (FIELD_LAST_RECEIVED.equalsIgnoreCase(order.field)) {
                comparators.add(new LastReceivedComparator(reverse));
            } else {
                throw new SyntaxErrorException("Order by \"" + order.field + "\" is not supported");
            }
        }
        return new CompositeComparator(comparators);
    }

    /**
     * Returns null both when there is no GROUP BY and when its single field is neither host name
     * nor source path, so callers see the two cases alike. More or fewer than one field raises
     * SyntaxErrorException.
     */
    public static HostCassandraDatabase.Grouper constructGrouper(PIQLQuery query) throws SyntaxErrorException {
        if (query.groupByClause == null) {
            return null;
        }
        String[] fields = query.groupByClause.getFieldNames();
        if (fields.length != 1) {
            throw new SyntaxErrorException("Group by can support only one field");
        }
        String name = fields[0];
        if (FIELD_HOST_NAME.equalsIgnoreCase(name)) {
            return new HostCassandraDatabase.Grouper() {
                @Override
                public String groupKey(IngestionHostInfo hostInfo) {
                    // Keys are lower-cased so names differing only in case share a group; null and
                    // empty names both map to the empty key.
                    return StringUtils.isEmpty(hostInfo.getHostName()) ? "" : hostInfo.getHostName().toLowerCase();
                }
            };
        } else if ("__li_source_path".equalsIgnoreCase(name)) {
            return new HostCassandraDatabase.Grouper() {
                @Override
                public String groupKey(IngestionHostInfo hostInfo) {
                    return StringUtils.isEmpty(hostInfo.getSource()) ? "" : hostInfo.getSource().toLowerCase();
                }
            };
        }
        return null;
    }
}
