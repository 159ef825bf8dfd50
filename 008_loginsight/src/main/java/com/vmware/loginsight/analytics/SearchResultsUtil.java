/*
 * Merges partial search results into one. mergeTopResults folds a list pairwise through merge,
 * which either joins two aggregation maps or collates two message id lists in timestamp order up
 * to a limit, and carries both sides' errors into the result. MessageIdTimestampComparator
 * supplies that order, breaking ties by bucket creation time, segment offset and message id; one
 * shared instance serves each direction. hasResults tells whether a result holds any progress,
 * groups or messages.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.commons.CollectionUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SearchResultsUtil {

    /**
     * Larger values come first when descending; for ascending every value is negated, which flips
     * the order while the comparisons stay the same. Example, descending with timestamps 200 and
     * 100: va=200 > vb=100 gives -1, so 200 sorts first. Ascending gives va=-200 < vb=-100, so the
     * result is 1 and 100 sorts first.
     */
    static class MessageIdTimestampComparator implements Comparator<MessageIdTimestamp> {
        private final int valueMultiplier;

        public MessageIdTimestampComparator(boolean descending) {
            this.valueMultiplier = descending ? 1 : -1;
        }

        @Override
        public int compare(MessageIdTimestamp a, MessageIdTimestamp b) {

            long va, vb;
            // Compare by descending order of timestamp
            va = a.getTimestamp() * valueMultiplier;
            vb = b.getTimestamp() * valueMultiplier;
            if (va > vb) {
                return -1;
            } else if (va < vb) {
                return 1;
            }

            // Compare by descending order of bucket createtime
            va = a.getBucketId().getCreateTime() * valueMultiplier;
            vb = b.getBucketId().getCreateTime() * valueMultiplier;
            if (va > vb) {
                return -1;
            } else if (va < vb) {
                return 1;
            }

            // Compare segment offsets
            va = a.getSegOffset() * valueMultiplier;
            vb = b.getSegOffset() * valueMultiplier;
            if (va > vb) {
                return -1;
            } else if (va < vb) {
                return 1;
            }

            // Compare within segment offsets
            va = a.getMsgId() * valueMultiplier;
            vb = b.getMsgId() * valueMultiplier;
            if (va > vb) {
                return -1;
            } else if (va < vb) {
                return 1;
            }

            // if both are equal return 0, possible when comparing the same message.
            return 0;
        }
    }

    /**
     * The comparator holds only a final multiplier, so one instance per direction is shared by all
     * merges.
     */
    private static final MessageIdTimestampComparator TIMESTAMP_DESC_COMPARATOR = new MessageIdTimestampComparator(true);

    private static final MessageIdTimestampComparator TIMESTAMP_ASC_COMPARATOR = new MessageIdTimestampComparator(false);

    private SearchResultsUtil() {
    }

    /**
     * Folds the list left to right, skipping nulls. A single non-null entry is returned as the
     * same object, and an empty or all-null list gives a new empty SearchResults. Each step passes
     * resultsLimit and the sort direction on to merge.
     */
    protected static SearchResults mergeTopResults(
            List<SearchResults> results, int resultsLimit, boolean sortTimestampDesc) {
        SearchResults merged = null;
        for (SearchResults result : results) {
            if (result != null) {
                if (merged == null) {
                    merged = result;
                } else {
                    merged = merge(merged, result, resultsLimit, sortTimestampDesc);
                }
            }
        }
        if (merged == null) {
            return new SearchResults();
        }
        return merged;
    }

    /**
     * Defaults to newest-first ordering.
     */
    protected static SearchResults merge(SearchResults sr1, SearchResults sr2, int resultsLimit) {
        return merge(sr1, sr2, resultsLimit, true);
    }

    /**
     * Cases are checked in order. An input with neither message results nor an aggregation map
     * yields the other input object itself; sr2 is tested first, so two such inputs give sr1. Two
     * aggregation-only inputs are joined into a new result, two message inputs are collated, and a
     * message input paired with an aggregation-only one throws IllegalArgumentException. Both
     * inputs' errors are then merged onto whichever result was chosen.
     */
    protected static SearchResults merge(SearchResults sr1, SearchResults sr2, int resultsLimit, boolean sortTimestampDesc) {
        SearchResults sr;
        MessageSearchResults msr1 = sr1.getMessageResults();
        MessageSearchResults msr2 = sr2.getMessageResults();
        if (isNullResult(sr2)) {
            sr = sr1;
        } else if (isNullResult(sr1)) {
            sr = sr2;
        } else if (msr1 == null && msr2 == null) {
            TAggregationStatusMap tasm1 = sr1.getAggregationMap();
            TAggregationStatusMap tasm2 = sr2.getAggregationMap();
            sr = new SearchResults();
            if (tasm1 != null || tasm2 != null) {
                if (tasm2 == null) {
                    sr.setAggregationMap(tasm1);
                } else if (tasm1 == null) {
                    sr.setAggregationMap(tasm2);
                } else {
                    TAggregationStatusMap mergedMap = TAggregationMapHelper.merge(tasm1, tasm2);
                    sr.setAggregationMap(mergedMap);
                    // Truncation takes precedence: an overflowed map reports TRUNCATED_GROUPS, and
                    // ESTIMATED_RESULT is added only when the map did not overflow.
                    if (mergedMap.isOverflowed()) {
                        ErrorUtils.addError(sr, ErrorCode.TRUNCATED_GROUPS, "");
                    } else if (mergedMap.isEstimated()) {
                        ErrorUtils.addError(sr, ErrorCode.ESTIMATED_RESULT, "");
                    }
                }
            }
        } else if (msr1 != null && msr2 != null) {
            List<MessageIdTimestamp> msgs = CollectionUtils.collate(
                    msr1.getMsgIds(),
                    msr2.getMsgIds(),
                    sortTimestampDesc ? TIMESTAMP_DESC_COMPARATOR : TIMESTAMP_ASC_COMPARATOR,
                    resultsLimit,
                    false);
            // Matching terms from both sides are unioned, and duplicates collapse in the set.
            Set<String> matchingTerms = new HashSet<String>();
            matchingTerms.addAll(msr1.getMatchingTerms());
            matchingTerms.addAll(msr2.getMatchingTerms());
            sr = new SearchResults();
            // Once the collated list reaches the limit, totalHits is set one past it to show there
            // were more hits than were kept. With limit 100, 100 collated ids gives 101, while 40
            // ids gives 40.
            final int hits = (msgs.size() >= resultsLimit) ? resultsLimit + 1 : msgs.size();
            sr.setMessageResults(
                    new MessageSearchResults().setMsgIds(msgs).setTotalHits(hits).setMatchingTerms(matchingTerms));
        } else {
            throw new IllegalArgumentException("Incompatible matching message results cannot be merged");
        }
        if (sr1.getErrors() != null) {
            sr.setErrors(ErrorUtils.mergeErrors(sr.getErrors(), sr1.getErrors()));
        }
        if (sr2.getErrors() != null) {
            sr.setErrors(ErrorUtils.mergeErrors(sr.getErrors(), sr2.getErrors()));
        }
        return sr;
    }

    /**
     * Empty here means no message results and no aggregation map; errors and progress are not
     * considered.
     */
    private static boolean isNullResult(final SearchResults r) {
        return (r.getMessageResults() == null && r.getAggregationMap() == null);
    }

    /**
     * True when any one of these holds: progress above zero, a non-empty aggregation group map, a
     * positive group total, or at least one message id. A null input gives false.
     */
    public static boolean hasResults(SearchResults results) {
        return results != null && ((results.isSetProgress() && results.getProgress().getPercentage() > 0)
                || (results.isSetAggregationMap() && results.getAggregationMap().getGroupMapSize() > 0)
                || (results.isSetGroupResults() && results.getGroupResults().getTotalGroups() > 0)
                || (results.isSetMessageResults() && results.getMessageResults().getMsgIdsSize() > 0));
    }
}
