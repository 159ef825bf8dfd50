/*
 * Keeps a sorted int array of the event types seen in each index bucket. It uses those arrays to
 * drop buckets that cannot match a query's event_type HAS constraints. recordEventTypes fills the
 * map once per bucket id, and removeBucket or a bucket status change empties it. evaluate walks
 * the query's boolean tree, narrowing the candidate set at each event_type leaf and combining
 * results by intersection for AND and union for OR. Every access to the map goes through a
 * synchronized method, and a bucket with nothing recorded stays a candidate.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.indices.IndexBucket;
import com.vmware.loginsight.ingestion.BucketStatusChangeContext;
import com.vmware.loginsight.ingestion.BucketStatusListener;
import com.vmware.loginsight.ingestion.BucketStatusListenerCallback;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.vmware.loginsight.piql.BoolMessageItemExpr;
import com.vmware.loginsight.piql.IPIQLExpr;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.spock.leo.LeoGuid;
import com.vmware.loginsight.spock.util.EventTypeUtil;
import com.yammer.metrics.core.Counter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class SchemaDiscoveryCandidateBucketSelector
        implements BucketStatusListener
{

    /**
     * Matched case-insensitively in evaluate and hasConstraintOnEventTypeField; a leaf on any
     * other field leaves the candidates as they are.
     */
    private static final String EVENT_TYPE_FIELD = "event_type";


    private static final Logger logger = CustomLogger.getLogger(SchemaDiscoveryCandidateBucketSelector.class);

    /**
     * Only triggers a warning; a bucket at or above this many event types is still recorded.
     */
    private static final int EVENT_TYPE_THRESHOLD = 20000;
    public static final String SCHEMA_DISCOVERY_TOTAL_INDEX_SIZE = "schema-discovery-total-index-size";
    /**
     * Sum of the event type array lengths over all recorded buckets. recordEventTypes raises it
     * and removeBucket lowers it by the same length.
     */
    final Counter totalIndexSize = LogInsightMetrics.getInstance()
            .createCounter(SchemaDiscoveryCandidateBucketSelector.class, SCHEMA_DISCOVERY_TOTAL_INDEX_SIZE);

    public static final String SCHEMA_DISCOVERY_BUCKETS_INDEXED = "schema-discovery-buckets-indexed";
    /**
     * Number of buckets currently recorded, kept in step with the map's size.
     */
    final Counter bucketIndexed = LogInsightMetrics.getInstance()
            .createCounter(SchemaDiscoveryCandidateBucketSelector.class, SCHEMA_DISCOVERY_BUCKETS_INDEXED);


    // Sorted, compressed event type guids per bucket id
    private final HashMap<String, int[]> bucketWithEventTypesRecorded = new HashMap<String, int[]>();

    /**
     * Only the first call per bucket id records anything. A second call is logged and ignored with
     * the counters untouched, so the stored array stays the one built from the first set. The
     * counters rise by the raw set size, which equals the compressed array length because compress
     * makes one entry per element.
     */
    public synchronized void recordEventTypes(String bucketId, Set<String> eventTypes)
    {
        if (bucketWithEventTypesRecorded.containsKey(bucketId)) {
            logger.info(
                    "Attempt to record " + eventTypes.size() + " event types for bucket " + bucketId + " but already present");
            return;
        }

        logger.info("Going to record " + eventTypes.size() + " event types for bucket " + bucketId);
        this.totalIndexSize.inc(eventTypes.size());
        this.bucketIndexed.inc();
        if (eventTypes.size() >= EVENT_TYPE_THRESHOLD) {
            logger.warn("Bucket " + bucketId + " contains exceptionally large number of event types, num_event_type="
                    + eventTypes.size());
        }
        // Stored sorted so isContainedEventType can binary search it.
        bucketWithEventTypesRecorded.put(bucketId, compress(eventTypes));
    }

    /**
     * Any status change for a bucket drops its recorded event types, so a later evaluate treats
     * the bucket as unknown and keeps it as a candidate. Completion is reported as successful
     * straight away.
     */
    @Override
    public void onBucketChange(BucketStatusChangeContext context, BucketStatusListenerCallback callback)
    {
        removeBucket(context.bucketId.getUuid());
        callback.onComplete(this, true);
    }

    /**
     * Removing an unknown id does nothing. The counters are lowered only when an array was
     * actually removed, and then by its length.
     */
    public synchronized void removeBucket(String bucketId)
    {
        int[] bucketIndex = bucketWithEventTypesRecorded.remove(bucketId);
        if (bucketIndex != null) {
            this.totalIndexSize.dec(bucketIndex.length);
            this.bucketIndexed.dec();
        }
    }

    /**
     * True only between the first recordEventTypes for an id and the next removeBucket for it.
     */
    public synchronized boolean isRecordedEventTypes(String bucketId)
    {
        return bucketWithEventTypesRecorded.containsKey(bucketId);
    }

    // This is necessary but not sufficient check
    public synchronized Set<IndexBucket> evaluate(IPIQLExpr expr, Set<IndexBucket> candidates)
    {
        // Returns the candidates that may satisfy expr, judging by event_type HAS leaves only; any
        // subexpression it cannot judge yields the full candidate set, meaning no restriction.
        // Every result is either candidates itself or a subset of it, so the short-circuit helpers
        // can treat a size equal to candidates as the whole set. The recursion re-enters this
        // synchronized method, which Java's reentrant monitor allows.
        if (expr instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr boolExpr = (BoolMessageItemExpr) expr;
            Operations.BoolOp op = boolExpr.op;
            // A bucket that holds the event type can also hold messages of other types, so a NOT
            // cannot rule out any bucket.
            if (op == Operations.BoolOp.NOT) {
                // If there is anything within it that cannot take advantage we must return full set
                if (logger.isDebugEnabled()) {
                    logger.debug("NOT cannot take advantage of streams for expr " + expr);
                }
                return candidates;
            }

            // Both sides are evaluated against the same full candidate set, not chained, so each
            // side's result is independent of the other.
            Set<IndexBucket> candLeft = evaluate(boolExpr.left, candidates);
            Set<IndexBucket> candRight = evaluate(boolExpr.right, candidates);

            // Example: candidates are {A,B,C}, the left side names a field other than event_type
            // and returns all three, and the right side keeps {B}. The AND returns {B} without
            // allocating, because left's size equals the candidate count.
            if (op == Operations.BoolOp.AND) {
                Set<IndexBucket> ret = intersectShortCircuit(candLeft, candRight, candidates);
                if (logger.isDebugEnabled()) {
                    logger.debug("Returning " + ret.size() + " buckets for boolean expression " + expr);
                }
                return ret;

            } else {
                // For OR a bucket survives if either side keeps it. If either side returned the
                // full set, the union is that full set.
                Set<IndexBucket> ret = unionShortCircuit(candLeft, candRight, candidates);
                ret.addAll(candRight);
                if (logger.isDebugEnabled()) {
                    logger.debug("Returning " + ret.size() + " buckets for boolean expression " + expr);
                }
                return ret;
            }
        }

        // A leaf narrows the candidates only for event_type HAS with a literal value; any other
        // leaf returns candidates unchanged.
        if (expr instanceof ItemFieldExpr) {
            String field = ((ItemFieldExpr) expr).getField();
            if (!field.equalsIgnoreCase(EVENT_TYPE_FIELD)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Field " + field + " is not " + EVENT_TYPE_FIELD
                            + " and cannot take advantage of candidate reduction");
                }
                return candidates;
            }
            Operations.CompOp op = ((ItemFieldExpr) expr).getOp();
            if (op != Operations.CompOp.HAS) {
                // Only operator that's feasible is HAS
                if (logger.isDebugEnabled()) {
                    logger.debug("Operator other than HAS cannot take advantage of streams for expr " + expr);
                }
                return candidates;
            }
            String val = ((ItemFieldExpr) expr).getValue().getValue().toString();

            if (val.indexOf('*') != -1 || val.indexOf('?') != -1) {
                // Wildcard checks - hard to evaluate this in the compressed value scheme.
                if (logger.isDebugEnabled()) {
                    logger.debug("Presece of * or ? within HAS constraint cannot take advantage of streams for expr " + expr);
                }
                return candidates;
            }

            // safeToLeoGuid gives null for a value that does not parse. That case returns an empty
            // set, which empties an enclosing AND and leaves an enclosing OR to its other side.
            LeoGuid guid = EventTypeUtil.safeToLeoGuid(val);
            if (guid == null) {
                logger.warn("value: " + val + " in expression " + expr + " is not a valid event type");
                // In this case this is a non-existent value.
                return new HashSet<IndexBucket>(0);
            }

            // Sized to candidates because at most all of them survive. Buckets never recorded pass
            // isContainedEventType and are kept.
            Set<IndexBucket> ret = new HashSet<IndexBucket>(candidates.size());
            for (IndexBucket candidate : candidates) {
                if (isContainedEventType(candidate.bucketId.getUuid(), guid)) {
                    ret.add(candidate);
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Bucket " + candidate.bucketId.getUuid() + " excluded as candidate as event type not found");
                    }
                }
            }

            return ret;
        }

        // Any other expression type is logged and treated as unrestricted, so all candidates are
        // kept.
        logger.error("Unexpected expression encountered: " + expr);
        return candidates; // intentionally not fail
    }

    /**
     * Reports whether any leaf names the event_type field, whatever its operator or value, so it
     * can be true where evaluate narrows nothing, as under NOT or with a wildcard. For NOT only
     * the right operand is inspected; for AND and OR the left is checked first and the right only
     * if the left has none.
     */
    public static boolean hasConstraintOnEventTypeField(IPIQLExpr expr)
    {
        if (expr instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr boolExpr = (BoolMessageItemExpr) expr;
            Operations.BoolOp op = boolExpr.op;
            if (op == Operations.BoolOp.NOT) {
                return hasConstraintOnEventTypeField(boolExpr.right);
            }

            if (hasConstraintOnEventTypeField(boolExpr.left)) {
                return true;
            }
            return hasConstraintOnEventTypeField(boolExpr.right);
        }
        if (expr instanceof ItemFieldExpr) {
            String constrainedField = ((ItemFieldExpr) expr).getField();
            return EVENT_TYPE_FIELD.equalsIgnoreCase(constrainedField);
        }
        return false;
    }

    /**
     * A bucket with nothing recorded cannot be ruled out, so it counts as containing the type. For
     * recorded buckets, non-version-4 guids are looked up as 0, as compress stores them. The lookup
     * uses the low 32 bits kept by the int cast, so distinct guids sharing those bits also match.
     */
    private boolean isContainedEventType(String bucketId, LeoGuid guid)
    {
        return !bucketWithEventTypesRecorded.containsKey(bucketId) || (Arrays.binarySearch(
                bucketWithEventTypesRecorded.get(bucketId),
                guid.version == 4 ? (int) guid.guid : 0) >= 0);
    }

    /**
     * Maps each event type string to the low 32 bits of its version-4 guid, or to 0 when it does
     * not parse or has another version, then sorts for binary search. Collisions in the int space
     * are kept, so the array length equals the set size.
     */
    private int[] compress(Set<String> eventTypeSet)
    {
        int[] eventTypeArray = new int[eventTypeSet.size()];

        int i = 0;
        for (String eventType : eventTypeSet) {
            LeoGuid lKey = EventTypeUtil.safeToLeoGuid(eventType);
            eventTypeArray[i] = (lKey == null || lKey.version != 4) ? 0 : (int) lKey.guid;
            i++;
        }
        Arrays.sort(eventTypeArray);
        return eventTypeArray;
    }

    // Helper method to prevent re-allocation of a new set as much as possible
    private static <T> Set<T> unionShortCircuit(Set<T> left, Set<T> right, Set<T> orig)
    {
        // A side whose size equals orig is taken to be all of orig, since evaluate only produces
        // subsets of its candidates. The union is then that side, returned without copying.
        if (left.size() == orig.size()) {
            return left;
        }

        if (right.size() == orig.size()) {
            return right;
        }

        // Neither side is complete, so a new set is built and neither input is modified.
        Set<T> ret = new HashSet<T>(left);
        ret.addAll(right);
        return ret;
    }

    // Helper method to prevent re-allocation of a new set as much as possible
    private static <T> Set<T> intersectShortCircuit(Set<T> left, Set<T> right, Set<T> orig)
    {
        // A side that is the whole candidate set adds no restriction, so the intersection is just
        // the other side.
        if (left.size() == orig.size()) {
            return right;
        }

        if (right.size() == orig.size()) {
            return left;
        }

        // Copying left before retainAll leaves both inputs unchanged.
        Set<T> ret = new HashSet<T>(left);
        ret.retainAll(right);
        return ret;
    }
}
