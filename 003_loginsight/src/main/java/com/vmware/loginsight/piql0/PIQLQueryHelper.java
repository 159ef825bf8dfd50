package com.vmware.loginsight.piql0;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.piql0.parser.PIQLParser;
import com.vmware.loginsight.rbac.RBACDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class PIQLQueryHelper {

  /**
   * Sentinels for an unbounded start or end. Comparisons test for equality with them, so a literal
   * bound at these values counts as open.
   */
  public static final long OPEN_START_TIME = Long.MIN_VALUE;
  public static final long OPEN_END_TIME = Long.MAX_VALUE;

    public static final TimeRange OPEN_TIME_RANGE = new TimeRange(OPEN_START_TIME, OPEN_END_TIME);

    /**
     * Must stay in descending order, because findLandmarkTimeWindow takes the first entry smaller
     * than its input as the largest one. Each entry divides the one before it.
     */
    public static final long[] LANDMARK_TIME_WINDOWS = {
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.MINUTES.toMillis(10),
            TimeUnit.MINUTES.toMillis(1),
            TimeUnit.SECONDS.toMillis(5),
            TimeUnit.SECONDS.toMillis(1)
    };

    private PIQLQueryHelper() {}

    /**
     * Check if the given PIQL contains a standard time range.
     * A standard time range looks like '* from X to Y' with both X and Y being constant values.
     */
    public static boolean isStandardTimeRange(PIQLQuery piql) {
        // We assume that the first message item is associated with the time range
        List<MessageItemExpr> items = piql.fromClause.messages;
        // An empty FROM list is reported as non-standard here, whereas extractTimeRange throws for
        // it.
        if (items.isEmpty()) {
            return false;
        }
        TimeRange range = getStandardTimeRange(items.get(0));
        if (range == null) {
            return false;
        }
        // Make sure the range is valid
        if (range.getFrom() == OPEN_START_TIME || range.getTo() == OPEN_END_TIME ||
                range.getFrom() > range.getTo()) {
            return false;
        }
        return true;

    }

    /**
     * Check if the given message item expression contains a valid standard time range.
     * The time range is valid if it is in the form of either 'timestamp <' or 'ts <= ' or 'ts >' or 'ts >= '.
     * An AND of two ranges is valid if at most one of them has a lower bound and at most one of them has an upper bound.
     * ORs and NOTs are only valid if they do not restrict the time.
     */
    private static TimeRange getStandardTimeRange(MessageItemExpr item) {
        if (item instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr bmie = (BoolMessageItemExpr)item;
            if (bmie.op == Operations.BoolOp.AND) {
                TimeRange left = getStandardTimeRange(bmie.left);
                if (left == null) {
                    return null;
                }
                else {
                    TimeRange right = getStandardTimeRange(bmie.right);
                    if (right == null) {
                        return null;
                    }
                    // If the AND query has 2 finite limits, fail
                    if (left.getFrom() != Long.MIN_VALUE && right.getFrom() != Long.MIN_VALUE) {
                        return null;
                    }
                    if (left.getTo() != Long.MAX_VALUE && right.getTo() != Long.MAX_VALUE) {
                        return null;
                    }
                    return new TimeRange(Math.max(left.getFrom(), right.getFrom()),
                            Math.min(left.getTo(), right.getTo()));
                }
            } else if (bmie.op == Operations.BoolOp.OR) {
               TimeRange left = getStandardTimeRange(bmie.left);
               // OR and NOT are accepted only when every operand leaves time unrestricted. Any
               // timestamp condition under them makes the range non-standard.
               if (left != null && left.getFrom() == OPEN_START_TIME && left.getTo() == OPEN_END_TIME) {
                    // Only accepted if neither side restricts the time
                    TimeRange right = getStandardTimeRange(bmie.right);
                    if (right != null && right.getFrom() == OPEN_START_TIME && right.getTo() == OPEN_END_TIME) {
                        return OPEN_TIME_RANGE;
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else { // BoolOp.NOT
                TimeRange right = getStandardTimeRange(bmie.right);
                if (right != null && right.getFrom() == OPEN_START_TIME && right.getTo() == OPEN_END_TIME) {
                    // The negated expression does not restrict the time
                    return OPEN_TIME_RANGE;
                } else {
                    return null;
                }
            }
        } else if (item instanceof ItemFieldExpr) {
            ItemFieldExpr ife = (ItemFieldExpr)item;
            if (ife.field.equalsIgnoreCase("timestamp")) {
                // A non-numeric timestamp value is not caught here, so NumberFormatException
                // propagates out of isStandardTimeRange. LT and GT are kept as given, without the
                // 1 ms adjustment.
                Long ts = Long.parseLong(ife.value.toString());
                switch (ife.op) {
                    case LT:
                    case LE:
                        return new TimeRange(Long.MIN_VALUE, ts);
                    case GT:
                    case GE:
                        return new TimeRange(ts, Long.MAX_VALUE);
                    default:
                        return null;
                }
            }
        }
        // Anything else does not restrict the time
        return OPEN_TIME_RANGE;
    }

    /**
     * Extract the time range from the given PIQL.
     * If no time range is specified, return an open time range.
     */
    public static TimeRange extractTimeRange(PIQLQuery piql) {
        // We assume that the first message item is associated with the time range
        List<MessageItemExpr> items = piql.fromClause.messages;
        if (items.isEmpty()) {
            throw new IllegalArgumentException("No message defined");
        }

        return extractTimeRange(items.get(0));
    }

    public static boolean emptyTimeRange(TimeRange r) {
        // A range is empty when its start is after its end, or when it is a single point sitting
        // on a sentinel. The point forms come from "> Long.MAX_VALUE" (start clamps to MAX, end
        // stays MAX) and "< Long.MIN_VALUE" (end clamps to MIN). trimTimeRange uses these
        // sentinels to mark a bound that can match nothing.
        return r.getFrom() > r.getTo() ||
                (r.getFrom() == r.getTo() && (r.getFrom() == OPEN_END_TIME || r.getTo() == OPEN_START_TIME));
    }

    private static TimeRange extractTimeRange(MessageItemExpr item) {
        long start = OPEN_START_TIME;
        long end = OPEN_END_TIME;

        if (item instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr bmie = (BoolMessageItemExpr)item;
            // A node with no right operand leaves the range open. NOT keeps its operand in right
            // and may have a null left. A null result from any subtree means its time range cannot
            // be determined.
            if (bmie.right != null) {
                TimeRange lr = (bmie.left == null)? null: extractTimeRange(bmie.left);
                TimeRange rr = extractTimeRange(bmie.right);
                switch (bmie.op) {
                    case OR:
                        // If one side of an OR cannot be determined, the other side's range is
                        // used as it is.
                        if (lr == null) {
                            return rr;
                        } else if (rr == null) {
                            return lr;
                        } else {
                            // The union of these two (assuming that they overlap)
                            if (emptyTimeRange(lr)) {
                                return rr;
                            } else if (emptyTimeRange(rr)) {
                                return lr;
                            } else {
                                // The union spans any gap between the two ranges: [0, 10] OR [20,
                                // 30] yields [0, 30], which includes 11 to 19.
                                start = Math.min(lr.getFrom(), rr.getFrom());
                                end = Math.max(lr.getTo(), rr.getTo());
                            }
                        }
                        break;
                    case AND:
                        if (lr == null || rr == null) {
                            return null;
                        } else {
                            // An empty side makes the whole AND empty, so it is returned unchanged
                            // instead of being intersected.
                            if (emptyTimeRange(lr)) {
                                return lr;
                            } else if (emptyTimeRange(rr)) {
                                return rr;
                            } else {
                                start = Math.max(lr.getFrom(), rr.getFrom());
                                end = Math.min(lr.getTo(), rr.getTo());
                            }
                        }
                        break;
                    case NOT:
                        // NOT yields the open range only when its operand does not restrict time;
                        // otherwise the range is undeterminable.
                        if (rr == null || !(rr.getFrom() == Long.MIN_VALUE && rr.getTo() == Long.MAX_VALUE)) {
                            return null;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (item instanceof ItemFieldExpr) {
            ItemFieldExpr ife = (ItemFieldExpr)item;
            if (ife.field.equalsIgnoreCase("timestamp")) {
                try {
                    long ts = Long.parseLong(ife.value.toString());
                    if (ife.op == Operations.CompOp.GE) {
                        start = ts;
                    } else if (ife.op == Operations.CompOp.GT) {
                        // A strict lower bound becomes an inclusive one by adding 1 ms, so "> 100"
                        // starts at 101. At Long.MAX_VALUE it stays put instead of overflowing to
                        // MIN.
                        start = ts < Long.MAX_VALUE? ts+1: Long.MAX_VALUE;
                    } else if (ife.op == Operations.CompOp.LE) {
                        end = ts;
                    } else if (ife.op == Operations.CompOp.LT) {
                        // Likewise "< 100" ends at 99. Long.MIN_VALUE is kept rather than wrapping
                        // to MAX.
                        end = ts > Long.MIN_VALUE?ts-1: Long.MIN_VALUE;
                    } else if (ife.op == Operations.CompOp.EQ) {
                        // Equality becomes the one-point range [ts, ts].
                        end = start = ts;
                    }
                } catch (NumberFormatException nfe) {
                    return null;
                }
            }
        }
        return new TimeRange(start, end);
    }

    private static MessageItemExpr getTimeRangeMessageItem(long from, long to) {
        MessageItemExpr fromItem = null;
        // Bounds of zero or less, which include the OPEN sentinels, are left out. from=0, to=500
        // gives just "timestamp <= 500". If both bounds are left out, the result is null.
        if (from > 0) {
            fromItem = new ItemFieldExpr("timestamp", Operations.CompOp.GE, new Value(new Long(from), Value.Kind.LONG));
        }
        MessageItemExpr toItem = null;
        if (to > 0) {
            toItem = new ItemFieldExpr("timestamp", Operations.CompOp.LE, new Value(new Long(to), Value.Kind.LONG));
        }
        if (fromItem == null) {
            return toItem;
        } else if (toItem == null) {
            return fromItem;
        }
        return new BoolMessageItemExpr(fromItem, toItem, Operations.BoolOp.AND);
    }

    /**
     * Trim the time range of the PIQL if it is wider than the given time range
     * The piql has to have a standard time range for this to work. If not, a new time range is created.
     * @param piql The piql to trim
     * @param start new starting point
     * @param end new ending point
     */
    public static void trimTimeRange(PIQLQuery piql, long start, long end) {
        List<MessageItemExpr> items = piql.fromClause.messages;
        if (items.isEmpty()) {
            throw new IllegalArgumentException("No message defined");
        }
        MessageItemExpr item = items.get(0);
        trimTimeRange(item, start, end);
        // This is checked after the in-place rewrite. A bound moved to a sentinel, or a tree shape
        // that getStandardTimeRange rejects, makes the query non-standard. The first item is then
        // ANDed with an explicit start/end condition.
        if (!isStandardTimeRange(piql)) {
            MessageItemExpr newItem = new BoolMessageItemExpr(item, getTimeRangeMessageItem(start, end), Operations.BoolOp.AND);
            // The name moves to the new outer item so that " AS <name>" is printed once, on the
            // wrapper, and not on the inner item.
            newItem.setName(item.getName());
            item.setName(null);
            items.set(0, newItem);
        }
    }

    private static void trimTimeRange(MessageItemExpr item, long start, long end) {
        if (item instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr bmie = (BoolMessageItemExpr) item;
            if (bmie.left != null) {
                trimTimeRange(bmie.left, start, end);
            }
            if (bmie.right != null) {
                trimTimeRange(bmie.right, start, end);
            }
        } else if (item instanceof ItemFieldExpr) {
            ItemFieldExpr ife = (ItemFieldExpr)item;
            if (ife.field.equalsIgnoreCase("timestamp")) {
                // The value is cast straight to Long, so a timestamp comparison whose value is not
                // a LONG Value throws ClassCastException here.
                long queryValue = (Long)ife.value.getValue();
                // Bounds that fall entirely outside [start, end] are pushed to a sentinel so the
                // comparison matches nothing. Bounds wider than the window are narrowed to it.
                // Only existing timestamp comparisons are rewritten; none are added here.
                switch (ife.op) {
                    case LE:
                        if (queryValue < start) { // <= 10 and 12 -> <= Min
                            ife.value = new Value(Long.valueOf(Long.MIN_VALUE), Value.Kind.LONG);
                        } else if (queryValue > end) { // <= 30 and 12-24 -> <= 24
                            ife.value = new Value(Long.valueOf(end), Value.Kind.LONG);
                        }
                        break;
                    case LT:
                        if (queryValue <= start) { // < 10 and 11-12 -> < Min
                            ife.value = new Value(Long.valueOf(Long.MIN_VALUE), Value.Kind.LONG);
                        } else if (end < Long.MAX_VALUE && queryValue > end+1) {  // < 30 and 12-24 -> < 25
                            ife.value = new Value(Long.valueOf(end+1), Value.Kind.LONG);
                        }
                        break;
                    case GE:
                        if (queryValue > end) { // >= 30 and 12-24 -> >= Max
                            ife.value = new Value(Long.valueOf(Long.MAX_VALUE), Value.Kind.LONG);
                        } else if (queryValue < start) { // >= 10 and 12-24 -> >= 12
                            ife.value = new Value(Long.valueOf(start), Value.Kind.LONG);
                        }
                        break;
                    case GT:
                        if (queryValue >= end) { // > 30 and 12-24 -> > Max
                            ife.value = new Value(Long.valueOf(Long.MAX_VALUE), Value.Kind.LONG);
                        } else if (start > Long.MIN_VALUE && queryValue < start-1) { // > 5 and 11-24 -> > 10
                            ife.value = new Value(Long.valueOf(start-1), Value.Kind.LONG);
                        }
                        break;
                    // "= MAX" gives a point range on MAX, which emptyTimeRange treats as empty.
                    case EQ:
                        if (queryValue < start || queryValue > end) { // = 10 and 12-24 -> = Max
                            ife.value = new Value(Long.valueOf(Long.MAX_VALUE), Value.Kind.LONG);
                        }
                    default:
                }
            }
        }
    }

    public static String setLimit(String query, int start, int length) throws SyntaxErrorException {
        try {
            PIQLQuery piqlQuery = PIQLParser.parse(query);
            LimitExpr limit = new LimitExpr(start, length);
            piqlQuery.changeLimit(limit);
            return piqlQuery.toString();
        } catch(Exception ex) {
            // Parse failures and any other exception are reported as SyntaxErrorException, keeping
            // only the message.
            throw new SyntaxErrorException(ex.getMessage());
        }
    }

    /**
     * Modifies a PIQL string so that there is a single white space between each token.
     * Also trims the string so it has no leading or trailing white space.
     * Should only be used on valid PIQL strings.
     * @param query - valid PIQL string to canonicalize
     * @return canonicalized query string
     */
    public static String canonicalize(String query) {
        if (query == null || query.isEmpty()) return query;
        // This works on raw text, so whitespace runs inside quoted values are collapsed as well.
        return query.replaceAll("\\s+", " ").trim();
    }

    /**
     * Given a PIQL query returns a TinyMap of fields. <br>
     * Note: TinyMap<String (Field name used as key in map), AggregationFunctions
     * (contains functions which are used for a field)>
     * Information is pulled from the select and order by clauses
     *
     * @param piql to parse
     * @return the aggregation functions used per field
     */
    public static TinyMap<String, AggregationFunctions> collectAggregateFields(PIQLQuery piql) {
        TinyMap<String, AggregationFunctions> aggregationsOnFields = new TinyMap<>();
        for (SelectItem s : piql.selectClause.items) {
            s.collectFieldFunctions(aggregationsOnFields);
        }
        if (piql.orderByClause != null) {
            for (OrderByItem o : piql.orderByClause.items) {
                boolean skip = false;
                if (o.aggrFunc == AggregationFunctions.Function.NOP && piql.groupByClause != null) {
                    // Ordering by a group by field without aggregation needs no aggregation mapping.
                    for (GroupByExpr.GroupField f : piql.groupByClause.fields) {
                        if (f.field.equals(o.field)) {
                            skip = true;
                            break;
                        }
                    }
                }
                if (!skip) {
                    o.collectFieldFunctions(aggregationsOnFields);
                }
            }
        }
        // The null key collects aggregations that name no field; they are merged into "text".
        AggregationFunctions f = aggregationsOnFields.get(null);
        if (f != null) {
            aggregationsOnFields.remove(null); // There after we add "text" aggregation to its actual place.
            AggregationFunctions funcs = aggregationsOnFields.get("text");
            if (funcs == null) {
                aggregationsOnFields.put("text", f);
            } else {
                funcs.enableFunctions(f);
            }
        }
        return aggregationsOnFields;
    }

    public static boolean sortByTimestampDesc(PIQLQuery piql) {
        // Only the first ORDER BY item is checked, and any direction other than ASC counts as
        // descending. An ORDER BY with no items throws here.
        return piql.orderByClause == null || piql.orderByClause.items.get(0).direction != OrderDirection.ASC;
    }

    public static String modifyTimeRangeClause(String query, long startTimeMillis, long endTimeMillis) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        modifyTimeRangeClause(pq, startTimeMillis, endTimeMillis);
        return pq.toString();
    }

    public static void modifyTimeRangeClause(PIQLQuery piql, long startTimeMillis, long endTimeMillis) {
        FromExpr expr = piql.fromClause;
        modifyTimeRangeClauseHelper(expr, startTimeMillis, endTimeMillis);
    }

    public static String modifyTimeRangeAndGroupWindow(String oldQuery, Long nullableGroupingMillis, long startMillis, long endMillis) {
        String newQuery = modifyTimeRangeClause(oldQuery, startMillis, endMillis);
        // The grouping by time is optional.
        if(nullableGroupingMillis != null) {
            newQuery = modifyGroupByTimeValue(newQuery, nullableGroupingMillis);
        }
        return newQuery;
    }

    /**
     * Null children fail every instanceof check and are skipped.
     */
    private static void modifyTimeRangeClauseHelper(IPIQLExpr expr, long startTimeMillis, long endTimeMillis) {
        if (expr instanceof FromExpr) {
            List<MessageItemExpr> items = ((FromExpr) expr).messages;
            for (MessageItemExpr item : items) {
                modifyTimeRangeClauseHelper(item, startTimeMillis, endTimeMillis);
            }
        } else if (expr instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr boolExpr = (BoolMessageItemExpr) expr;
            modifyTimeRangeClauseHelper(boolExpr.left, startTimeMillis, endTimeMillis);
            modifyTimeRangeClauseHelper(boolExpr.right, startTimeMillis, endTimeMillis);
        } else if (expr instanceof ItemFieldExpr) {
            ItemFieldExpr fieldExpr = (ItemFieldExpr) expr;
            // The field name is matched case-sensitively here, while the extraction methods ignore
            // case. LT and GT receive the given millis unchanged, without a 1 ms adjustment, and
            // EQ conditions are left alone. Every message item in FROM is rewritten, not only the
            // first.
            if (fieldExpr.field.equals("timestamp")) {
                switch (fieldExpr.op) {
                    case LE:
                    case LT:
                        fieldExpr.value = new Value(Long.valueOf(endTimeMillis), Value.Kind.LONG);
                        break;
                    case GE:
                    case GT:
                        fieldExpr.value = new Value(Long.valueOf(startTimeMillis), Value.Kind.LONG);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    public static boolean isTimeSeriesQuery(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        return isTimeSeriesQuery(pq);
    }

    /**
     * Based on if the query has a group by time clause and if yes - where the "timestamp" grouping is
     * positioned, return true if this query is a histogram query, false otherwise.
     * @param piql A parsed query
     * @return True if the query is a TimeSeries query, False otherwise
     */
    public static boolean isTimeSeriesQuery(PIQLQuery piql) {
        return PIQLQueryHelper.extractGroupByTimeIndex(piql) >= 0;
    }

    public static long extractGroupByTimeValue(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        return extractGroupByTimeValue(pq);
    }

    public static long extractGroupByTimeValue(PIQLQuery piql) {
        int index = extractGroupByTimeIndex(piql);
        if (index >= 0) {
            GroupByExpr.GroupField gf = piql.groupByClause.fields[index];
            // A null bucketSize stands for size 1, because modifyGroupByTimeValue stores 1 as
            // null. Custom buckets give 0 so callers treat the query as unbucketed.
            if (gf.bucketSize != null) {
                return gf.bucketSize.longValue();
            } else if (gf.customBuckets != null) {
                // Custom buckets is handle as a special case - it is regarded as if the query has no time buckets to begin with.
                return 0;
            } else {
                return 1;
            }
        }
        // Long.MIN_VALUE means there is no timestamp grouping. Callers test for a value above 0.
        return Long.MIN_VALUE;
    }

    public static int extractGroupByTimeIndex(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        return extractGroupByTimeIndex(pq);
    }

    public static int extractGroupByTimeIndex(PIQLQuery piql) {
        GroupByExpr expr = piql.groupByClause;
        if (expr != null) {
            int fieldNumber = 0;
            GroupByExpr.GroupField[] fields = expr.fields;
            for (GroupByExpr.GroupField gf : fields) {
                if ("timestamp".equalsIgnoreCase(gf.field)) {
                    return fieldNumber;
                }
                fieldNumber++;
            }
        }
        return -1;
    }

    public static String modifyGroupByTimeValue(String query, long groupingMillis) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        modifyGroupByTimeValue(pq, groupingMillis);
        return pq.toString();
    }

    public static void modifyGroupByTimeValue(PIQLQuery piql, long groupingMillis) {
        int index = extractGroupByTimeIndex(piql);
        if (index >= 0) {
            GroupByExpr expr = piql.groupByClause;
            GroupByExpr.GroupField gf = expr.fields[index];
            // Custom buckets are never replaced by a fixed size.
            if (gf.customBuckets == null) {
                if (groupingMillis == 1) {
                    gf.bucketSize = null;
                } else {
                    // Sizes are stored as Double. Long.MAX_VALUE becomes 2^63, which longValue()
                    // clamps back to Long.MAX_VALUE. A size of 1 is stored as null, which
                    // extractGroupByTimeValue reads back as 1.
                    gf.bucketSize = new Double(groupingMillis);
                }
            }
        }
    }

    public static String normalizeQueryForCaching(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        normalizeQueryForCaching(pq);
        return pq.toString();
    }

    private static void normalizeQueryForCaching(PIQLQuery piql) {
        normalizeStandardTimeRange(piql);
        // Long.MAX_VALUE is a placeholder bucket size. Queries that differ only in bucket width,
        // standard time range, order direction or limit therefore normalize to the same text.
        // instantiateCachedQuery puts real values back.
        modifyGroupByTimeValue(piql, Long.MAX_VALUE);
        normalizeOrderByDirection(piql);
        removeLimitClause(piql);
    }

    private static void normalizeStandardTimeRange(PIQLQuery piql) {
        if (isStandardTimeRange(piql)) {
            // Only standard ranges are replaced by the open placeholders; other time conditions
            // stay part of the cache key.
            modifyTimeRangeClause(piql, Long.MIN_VALUE, Long.MAX_VALUE);
        }
    }

    public static String normalizeGroupByTimeValue(PIQLQuery piql) {
        modifyGroupByTimeValue(piql, Long.MAX_VALUE);
        return piql.toString();
    }

    /**
     * Instantiate a normalized query by altering the time range and / or the time buckets for a histogram query.
     * In the case of a histogram query, an optimized time bucket will be calculated for the specified range.
     * @param cacheNormalizedQuery A query that has been normalized for caching
     * @param from The start milliseconds since epoch.
     * @param to The end milliseconds since epoch.
     * @return The instantiated query string.
     */
    public static String instantiateCachedQuery(String cacheNormalizedQuery, long from, long to) {
        PIQLQuery pq = PIQLParser.mustParse(cacheNormalizedQuery);
        modifyTimeRangeClause(pq, from, to);
        long timeWindow = extractGroupByTimeValue(pq);
        // Custom buckets report 0 and so keep their buckets. The Long.MAX_VALUE placeholder left
        // by normalization reads back as a positive size, so it is replaced here.
        if (timeWindow > 0) { // this is a histogram query
            // This aims for about 100 buckets. A one-day span (86,400,000 ms) gives a hint of
            // 864,000 ms, and the largest landmark below that is 10 minutes, i.e. 144 buckets.
            // Hints of 1 s or less fall back to 1 s.
            long timeWindowHint = (to - from) / 100L;
            modifyGroupByTimeValue(pq, findLandmarkTimeWindow(timeWindowHint, true));
        }
        return pq.toString();
    }

    /**
     * Clone a PIQL query by parsing it again from its string representation.
     * @param piql The query to clone
     * @return An identical and independent query
     */
    public static PIQLQuery clonePiql(PIQLQuery piql) {
        // Relies on toString producing text that parses back to an equivalent query.
        return PIQLParser.mustParse(piql.toString());
    }

    /**
     * Align given PIQL query's time window (in its GROUP BY clause) to the largest landmark time window
     * that is smaller than it and divides it. If there is none, the query's time window is kept.
     * @return a clone of the given query but with its time window aligned
     */
    public static PIQLQuery alignToLandmarkTimeWindow(PIQLQuery piql) {
        // Works on a reparsed copy, so the given query is not changed.
        PIQLQuery better = clonePiql(piql);
        long timeWindow = extractGroupByTimeValue(better);
        if (timeWindow > 0) {
            modifyGroupByTimeValue(better, findLandmarkTimeWindow(timeWindow, false));
        }
        return better;
    }

    /**
     * Find the most appropriate (i.e. the largest) landmark time window that is <i>smaller</i> than the given query time window.
     * @param timeWindow The time window to find landmark time window for.
     * @param useSmallerLandmark Whether a smaller landmark time window should be used in place of one that does not divide the given time window.
     * @return A landmark time window, or the given time window itself.
     */
    private static long findLandmarkTimeWindow(long timeWindow, boolean useSmallerLandmark) {
        for (long window : LANDMARK_TIME_WINDOWS) {
            // Only the first smaller landmark is tried. 2 h gives 1 h. 90 min is not a multiple of
            // 1 h, so it stays 90 min unless useSmallerLandmark is set, which gives 1 h. The
            // comparison is strict, so 1 day maps to 1 h.
            if (window < timeWindow) {
                if (((timeWindow % window) == 0) || useSmallerLandmark) {
                    return window;
                } else {
                    return timeWindow;
                }
            }
        }
        // Reached only for inputs of 1 s or less.
        if (useSmallerLandmark) {
            // fall back to the smallest landmark
            return LANDMARK_TIME_WINDOWS[LANDMARK_TIME_WINDOWS.length - 1];
        }
        // otherwise keep the given time window
        return timeWindow;
    }

    public static boolean validOrderByForMessageSearchQuery(OrderByExpr clause) {
        if (clause == null) {
            return true;
        } else if (clause.items.size() > 1) {
            // only allow a single order by column
            return false;
        } else {
            // only allow order by timestamp
            return clause.items.get(0).aggrFunc == AggregationFunctions.Function.NOP &&
                    "timestamp".equals(clause.items.get(0).field);
        }
    }

    /**
     * Remove the limit clause from the query.
     *
     * @param query The query to remove limit clause from
     * @return The query string with the limit clause removed
     */
    public static String removeLimitClause(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        removeLimitClause(pq);
        return pq.toString();
    }

    public static void removeLimitClause(PIQLQuery piql) {
        piql.limitClause = null;
    }

    /**
     * Normalize the order by direction into 'ASC'. This is only done for queries with group by.
     * @param query The query to be processed
     * @return The processed query
     */
    public static String normalizeOrderByDirection(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        normalizeOrderByDirection(pq);
        return pq.toString();
    }

    /**
     * Normalize the order by direction into 'ASC'. This is only done for queries with group by.
     * @param piql The query to be processed
     */
    public static void normalizeOrderByDirection(PIQLQuery piql) {
        if (piql.groupByClause != null && piql.orderByClause != null) {
            OrderByExpr orderByExpr = piql.orderByClause;
            ArrayList<OrderByItem> newItems = new ArrayList<>();
            for (OrderByItem item : orderByExpr.items) {
                OrderByItem newItem = new OrderByItem(item.aggrFunc, item.message, item.field, OrderDirection.ASC);
                newItems.add(newItem);
            }
            // The list is cleared and refilled in place, so it must be mutable. The new items
            // carry over function, message and field.
            orderByExpr.items.clear();
            orderByExpr.items.addAll(newItems);
        }
    }

    public static String constraintToPiql(Constraint constraint) {
        StringBuilder sb = new StringBuilder();
        // A negative operator prefixes either form with "!". Function operators print as op(name)
        // and ignore the values.
        if (constraint.getOperator().getIsNegativeOperator()) {
            sb.append("!");
        }
        if (constraint.getOperator().getIsFunctionOperator()) {
            sb.append(constraint.getOperator().getOperator()).append("(").append(constraint.getInternalName()).append(")");
        } else {
            ConstraintOperator operator = constraint.getOperator();
            List<String> values = constraint.getSplitValues();
            // Several values are ORed inside parentheses, each written as <name><operator><value>.
            if (values.size() > 1) {
                sb.append("(");
            }
            boolean first = true;
            for (String fieldVal : values) {
                if (!first) {
                    sb.append(" | ");
                }
                first = false;
                if (ConstraintOperator.STARTS_WITH.equals(operator) || ConstraintOperator.NOT_STARTS_WITH.equals(operator)) {
                    // Starts-with operators match by prefix, so a trailing * is appended before
                    // any quoting.
                    fieldVal += "*";
                }
                if (operator.getRequiresQuotedValue()) {
                    // escape quotes in value
                    fieldVal = "\"" + fieldVal.replaceAll("\\\"", "\\\\\\\"") + "\"";
                }
                sb.append(constraint.getInternalName()).append(operator.getOperator()).append(fieldVal);
            }
            if (values.size() > 1) {
                sb.append(")");
            }
        }
        return sb.toString();
    }

    private static String combineConstraints(boolean or, List<Constraint> constraints) {
        String operator = or ? " | " : " & ";
        StringBuilder sb = new StringBuilder("(");
        for (Constraint constraint : constraints) {
            // The builder starts with "(", so a length above 1 means a constraint has already been
            // written. An empty list yields "()".
            if (sb.length() > 1) {
                sb.append(operator);
            }
            sb.append(constraintToPiql(constraint));
        }
        sb.append(")");
        return sb.toString();
    }

    public static String constraintsToPiql(Map<RBACDataSet.Type, List<List<Constraint>>> constraints) {
        StringBuilder sb = new StringBuilder();
        List<List<Constraint>> orConstraints = constraints.get(RBACDataSet.Type.OR);
        if (orConstraints != null && !orConstraints.isEmpty()) {
            // ORs are wrapped together like this: (([constraint 1] & [constraint 2]) | ([constraint 3] & [constraint 4]))
            sb.append("(");
            for (List<Constraint> constraintGroup: orConstraints) {
                // Same test as in combineConstraints, since the OR block also starts with "(".
                if (sb.length() > 1) {
                    sb.append(" | ");
                }
                sb.append(combineConstraints(false, constraintGroup));
            }
            sb.append(")");
        }
        List<List<Constraint>> andConstraints = constraints.get(RBACDataSet.Type.AND);
        if (andConstraints != null && !andConstraints.isEmpty()) {
            // ANDs are combined like this: ([constraint 1] & [constraint 2]) & ([constraint 3] & [constraint 4]) & ([constraint 5])
            for (List<Constraint> constraintGroup: andConstraints) {
                // Any earlier content, including the OR block, needs a joining " & ".
                if (sb.length() > 0) {
                    sb.append(" & ");
                }
                sb.append(combineConstraints(false, constraintGroup));
            }
        }
        // With neither kind of constraint, the result is empty.
        return sb.toString();
    }

    private static List<MessageItemExpr> constrainExpressions(List<MessageItemExpr> expressions, Map<RBACDataSet.Type, List<List<Constraint>>> constraints) {
        List<MessageItemExpr> wrapped = new ArrayList<>(expressions.size());
        for (MessageItemExpr expr: expressions) {
            wrapped.add(new ConstrainedMessageItemExpr(expr, constraintsToPiql(constraints)));
        }
        return wrapped;
    }

    public static PIQLQuery constrainQuery(PIQLQuery piqlQuery, Map<RBACDataSet.Type, List<List<Constraint>>> constraints) {
        return new PIQLQuery(piqlQuery.selectClause, new FromExpr(constrainExpressions(piqlQuery.fromClause.messages, constraints)),
                                                 piqlQuery.whereClause, piqlQuery.groupByClause, piqlQuery.havingClause, piqlQuery.orderByClause, piqlQuery.limitClause);
    }

    /**
     * Constraints affect only the printed text. All other behaviour is delegated to the wrapped
     * expression, and the printed name is the wrapped expression's name.
     */
    private static class ConstrainedMessageItemExpr extends MessageItemExpr {
        public final MessageItemExpr expression;
        public final String constraints;

        public ConstrainedMessageItemExpr(MessageItemExpr expr, String constraints) {
            this.expression = expr;
            this.constraints = constraints;
        }

        @Override
        public void constructLogicExpr(ILogicExpr logicExpr) {
            this.expression.constructLogicExpr(logicExpr);
        }

        @Override
        public void assignItemId(List<MessageItemExpr> assigned) {
            this.expression.assignItemId(assigned);
        }

        @Override
        public boolean containsRegexItem() {
            return this.expression.containsRegexItem();
        }

        @Override
        public void check() throws SyntaxErrorException {
            this.expression.check();
        }

        @Override
        public String toString() {
            return toString(null);
        }

        @Override
        public String toString(PIQLQuery query) {
            if (StringUtils.empty(this.constraints)) {
                return this.expression.toString(query);
            } else {
                // normally '[expr] AS [name]' but we want to return '([expr]) & ([constraints]) AS [name]'
                // so we strip the ' AS [name]' part and add the constraints after that
                String source = this.expression.toString(query);
                // Cuts the trailing " AS <name>" off the wrapped expression's text: 4 characters
                // for " AS " plus the name. For "x AS m1" that is 7 - 4 - 2 = 1 character, leaving
                // "x". This holds only while the wrapped expression prints its name last in
                // exactly that form and getName() is not null.
                String raw = source.substring(0, source.length() - 4 - this.expression.getName().length());
                StringBuilder sb = new StringBuilder()
                        .append("(").append(raw).append(") & (")
                        .append(this.constraints)
                        .append(") AS ").append(this.expression.getName());
                return sb.toString();
            }
        }
    }

}
