package com.vmware.loginsight.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.Operations.BoolOp;
import com.vmware.loginsight.piql.Operations.CompOp;
import com.vmware.loginsight.piql.Value.Kind;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.rbac.RBACDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

public final class PIQLQueryHelper {

    private static final Logger logger = CustomLogger.getLogger(PIQLQueryHelper.class);

    private PIQLQueryHelper() {
    }

    /**
     * Sentinels meaning "no lower bound" and "no upper bound".
     */
    public static final long OPEN_START_TIME = Long.MIN_VALUE;
    public static final long OPEN_END_TIME = Long.MAX_VALUE;
    public static final TimeRange OPEN_TIME_RANGE = new TimeRange(OPEN_START_TIME, OPEN_END_TIME);
    public static final String INDEX_META_FIELD = "_index";
    /**
     * Operators with which an _index item can be lifted out of the query.
     */
    public static final Set<CompOp> INDEX_META_FIELD_OPERATORS = Stream.of(CompOp.IN, CompOp.NIN, CompOp.HAS)
                                                                        .collect(Collectors.toSet());

    /**
     * Returns whether the specified PIQL query has a standard time range.
     *
     * @param piql the PIQL query
     * @return whether the specified PIQL query has a standard time range.
     */
    public static boolean isStandardTimeRange(PIQLQuery piql) {
        List<MessageItemExpr> items = piql.fromClause.messages;
        if (items.isEmpty()) {
            return false;
        }
        TimeRange timeRange = getStandardTimeRange(items.get(0));
        // Standard means both a lower and an upper bound are set and from <= to. Only the first
        // message is examined.
        if (timeRange == null || timeRange.getFrom() == OPEN_START_TIME || timeRange.getTo() == OPEN_END_TIME ||
            timeRange.getFrom() > timeRange.getTo()) {
            return false;
        }
        return true;
    }

    /**
     * Returns the bounds when the expression has the standard shape and null otherwise. Parts that
     * do not mention timestamp give the open range, so they combine freely with bounded parts.
     */
    private static TimeRange getStandardTimeRange(MessageItemExpr item) {
        if (item instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr bmie = (BoolMessageItemExpr) item;
            if (bmie.op == BoolOp.AND) {
                // Both sides must not define the same bound
                TimeRange left = getStandardTimeRange(bmie.left);
                if (left == null) {
                    return null;
                }
                TimeRange right = getStandardTimeRange(bmie.right);
                if (right == null) {
                    return null;
                }
                // Under AND, each bound may come from only one side. "timestamp>=10 AND
                // timestamp<=20" gives [10,20], but "timestamp>=10 AND timestamp>=15" gives null.
                if (left.getFrom() != OPEN_START_TIME && right.getFrom() != OPEN_START_TIME) {
                    return null;
                }
                if (left.getTo() != OPEN_END_TIME && right.getTo() != OPEN_END_TIME) {
                    return null;
                }
                return new TimeRange(Math.max(left.getFrom(), right.getFrom()), Math.min(left.getTo(), right.getTo()));
            } else if (bmie.op == BoolOp.OR) {
                // Both sides must be open time range
                TimeRange left = getStandardTimeRange(bmie.left);
                // Under OR, neither side may bound timestamp. Otherwise the union cannot be
                // expressed as one standard range.
                if (left == null || left.getFrom() != OPEN_START_TIME || left.getTo() != OPEN_END_TIME) {
                    return null;
                }
                TimeRange right = getStandardTimeRange(bmie.right);
                if (right == null || right.getFrom() != OPEN_START_TIME || right.getTo() != OPEN_END_TIME) {
                    return null;
                }
                return OPEN_TIME_RANGE;
            } else {
                // negation
                TimeRange right = getStandardTimeRange(bmie.right);
                // Only the right operand is examined for negation, and it must not bound
                // timestamp.
                if (right == null || right.getFrom() != OPEN_START_TIME || right.getTo() != OPEN_END_TIME) {
                    return null;
                }
                return OPEN_TIME_RANGE;
            }
        } else if (item instanceof ItemFieldExpr) {
            ItemFieldExpr ife = (ItemFieldExpr) item;
            if (ife.getField().equalsIgnoreCase("timestamp")) {
                // A non-numeric timestamp value throws NumberFormatException here, unlike
                // extractTimeRange, which returns null for it.
                Long ts = Long.parseLong(ife.getValue().toString());
                // Strict and non-strict comparisons give the same bound here. Only which side is
                // bounded matters for the shape check.
                switch (ife.getOp()) {
                    case GE:
                    case GT:
                        return new TimeRange(ts, OPEN_END_TIME);
                    case LE:
                    case LT:
                        return new TimeRange(OPEN_START_TIME, ts);
                }
                // Any other operator on timestamp, such as EQ, makes the range non-standard.
                return null;
            }
        }
        return OPEN_TIME_RANGE;
    }

    /**
     * Extracts and returns the time range of the PIQL query.
     *
     * @param piql the PIQL query
     * @return the time range or null when the time range is too complicated.
     */
    public static TimeRange extractTimeRange(PIQLQuery piql) {
        List<MessageItemExpr> items = piql.fromClause.messages;
        if (items.isEmpty()) {
            throw new IllegalArgumentException("No message defined");
        }
        return extractTimeRange(items.get(0));
    }

    public static boolean emptyTimeRange(TimeRange r) {
        // A range is empty when from > to, or when it is the single point at Long.MAX_VALUE or
        // Long.MIN_VALUE. trimTimeRange writes those extreme values to mark "no results", so [MAX,
        // MAX] counts as empty even though from == to.
        return r.getFrom() > r.getTo() || (r.getFrom() == r.getTo() &&
                                           (r.getFrom() == Long.MAX_VALUE || r.getTo() == Long.MIN_VALUE));
    }

    public static boolean invalidTimeRange(TimeRange r) {
        // True only for the fully open range, meaning the query put no bound on timestamp at all.
        return r.getFrom() == Long.MIN_VALUE && r.getTo() == Long.MAX_VALUE;
    }

    /**
     * Returns an inclusive [start, end] range, or null when the expression cannot be reduced to
     * one. An item that does not mention timestamp yields the open range.
     */
    private static TimeRange extractTimeRange(MessageItemExpr item) {
        long start = Long.MIN_VALUE;
        long end = Long.MAX_VALUE;
        if (item instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr bmie = (BoolMessageItemExpr) item;
            // A node without a right operand falls through with the open range.
            if (bmie.right != null) {
                // The left operand may be null, for example under NOT, so lr can be null without
                // meaning "too complicated".
                TimeRange lr = bmie.left == null ? null : extractTimeRange(bmie.left);
                TimeRange rr = extractTimeRange(bmie.right);
                switch (bmie.op) {
                    case AND:
                        // An unknown side makes the whole AND unknown.
                        if (lr == null || rr == null) return null;
                        // An empty side makes the intersection empty, so it is returned as is.
                        if (emptyTimeRange(lr)) return lr;
                        if (emptyTimeRange(rr)) return rr;
                        start = Math.max(lr.getFrom(), rr.getFrom());
                        end = Math.min(lr.getTo(), rr.getTo());
                        break;

                    case OR:
                        // Under OR, an unknown side makes the whole OR unknown.
                        if (lr == null || rr == null) return null;
                        if (emptyTimeRange(lr)) return rr;
                        if (emptyTimeRange(rr)) return lr;
                        // The union is widened to one covering range, gaps included: [10,20] OR
                        // [30,40] gives [10,40].
                        start = Math.min(lr.getFrom(), rr.getFrom());
                        end = Math.max(lr.getTo(), rr.getTo());
                        break;

                    case NOT:
                        // NOT is accepted only when the negated part has no time bound. The result
                        // is then left open.
                        if (rr == null || rr.getFrom() != Long.MIN_VALUE || rr.getTo() != Long.MAX_VALUE) return null;
                        break;
                }
            }
        } else if (item instanceof ItemFieldExpr) {
            ItemFieldExpr ife = (ItemFieldExpr) item;
            if (ife.getField().equalsIgnoreCase("timestamp")) {
                try {
                    long ts = Long.parseLong(ife.getValue().toString());
                    if (ife.getOp() == CompOp.GE) {
                        start = ts;
                    } else if (ife.getOp() == CompOp.GT) {
                        // Turns the strict bound into an inclusive start: "timestamp > 100" gives
                        // start 101. At Long.MAX_VALUE it stays put instead of overflowing, which
                        // yields the empty range [MAX, MAX].
                        start = ts < Long.MAX_VALUE ? ts + 1 : Long.MAX_VALUE;
                    } else if (ife.getOp() == CompOp.LE) {
                        end = ts;
                    } else if (ife.getOp() == CompOp.LT) {
                        // Inclusive end for a strict bound: "timestamp < 100" gives end 99. At
                        // Long.MIN_VALUE it stays put instead of wrapping around.
                        end = ts > Long.MIN_VALUE ? ts - 1 : Long.MIN_VALUE;
                    } else if (ife.getOp() == CompOp.EQ) {
                        // EQ pins both bounds to the same instant.
                        end = start = ts;
                    }
                } catch (NumberFormatException ex) {
                    return null;
                }
            }
        }
        return new TimeRange(start, end);
    }

    /***
     * Extracts and returns the {@link ItemFieldExpr} of the {@link #INDEX_META_FIELD} meta field and also modifies
     * the query by removing the extracted components. If cannot be extracted then leaves the query as is and returns
     * null.
     *
     * @param piql PIQL query
     * @return the {@link PIQLQueryHelper#INDEX_META_FIELD} meta field if present or null otherwise
     */
    public static ItemFieldExpr extractIndexField(PIQLQuery piql) {
        List<MessageItemExpr> items = piql.fromClause.messages;
        if (items.isEmpty()) {
            throw new IllegalArgumentException("No message defined");
        }
        Pair<MessageItemExpr, ItemFieldExpr> extractedData = extractIndex(items.get(0));
        MessageItemExpr extractedMessageItem = extractedData.first;

        // The whole message was only the _index item, so removing it leaves nothing. An open time
        // range item stands in for it and takes the removed item's name. With both bounds open, it
        // becomes the single item "timestamp <= Long.MAX_VALUE".
        if (extractedData.first == null && extractedData.second != null) {
            extractedMessageItem = getTimeRangeMessageItem(OPEN_START_TIME, OPEN_END_TIME);
            extractedMessageItem.setName(extractedData.second.getName());
        }
        piql.fromClause.messages.set(0, extractedMessageItem);
        // A null operator or value marks the "appears more than once" placeholder. In that case
        // nothing is returned and the query text is unchanged.
        return (extractedData.second == null || extractedData.second.getOp() == null ||
                extractedData.second.getValue() == null) ? null : extractedData.second;
    }

    /**
     * Returns the item with the _index part removed (null if nothing is left) paired with the
     * extracted _index item (null if none).
     */
    private static Pair<MessageItemExpr, ItemFieldExpr> extractIndex(MessageItemExpr item) {
        ItemFieldExpr indexField = null;
        MessageItemExpr messageItem = item;

        if (item instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr bmie = (BoolMessageItemExpr) item;
            if (bmie.right != null) {
                Pair<MessageItemExpr, ItemFieldExpr> lr = bmie.left == null ? null : extractIndex(bmie.left);
                Pair<MessageItemExpr, ItemFieldExpr> rr = extractIndex(bmie.right);
                switch (bmie.op) {
                    case AND:
                        if ((lr.second != null) && (rr.second != null)) {
                            logger.warn(
                                    String.format("Not extracting: '%s' meta field can not meet more than once in the " +
                                                  "query.", INDEX_META_FIELD));
                            // Placeholder with no operator or value. It travels up through
                            // enclosing ANDs so the top level returns null, while messageItem
                            // keeps the original subtree.
                            indexField = new ItemFieldExpr(INDEX_META_FIELD, null, null);
                            break;
                        }
                        if (lr.second != null) {
                            indexField = lr.second;
                        } else if (rr.second != null) {
                            indexField = rr.second;
                        }
                        // A side that was only the _index item drops out, and the AND collapses to
                        // the other side.
                        if (lr.first == null) {
                            messageItem = rr.first;
                        } else if (rr.first == null) {
                            messageItem = lr.first;
                        } else {
                            messageItem = new BoolMessageItemExpr(lr.first, rr.first, bmie.op);
                        }
                        // The rebuilt or collapsed node keeps the original node's name, so the
                        // message alias survives.
                        messageItem.setName(item.getName());
                        break;

                    case OR:
                    case NOT:
                        // Under OR or NOT the subtree is left as it is and nothing is extracted,
                        // so _index stays in the query.
                        if (((lr != null) && (lr.second != null)) || (rr.second != null)) {
                            logger.warn(
                                    String.format("Not extracting: '%s' operator is not supported for '%s' meta field.",
                                                  bmie.op, INDEX_META_FIELD));
                        }
                        break;
                }
            }
        } else if (item instanceof ItemFieldExpr) {
            ItemFieldExpr ife = (ItemFieldExpr) item;
            if (ife.getField().equals(INDEX_META_FIELD)) {
                // Only IN, NIN and HAS can be extracted. Other operators leave the item in the
                // query.
                if (INDEX_META_FIELD_OPERATORS.contains(ife.getOp())) {
                    messageItem = null;
                    indexField = ife;
                } else {
                    logger.warn(String.format("Not extracting: '%s' is not allowed constraint operator for %s " +
                                              "meta " + "field", ife.getOp(), INDEX_META_FIELD));
                }
            }
        }

        return new Pair<>(messageItem, indexField);
    }

    private static MessageItemExpr getTimeRangeMessageItem(long from, long to) {
        MessageItemExpr fromItem = null;
        // Bounds <= 0 produce no item, so Long.MIN_VALUE and 0 both mean "open". For example, (0,
        // 1000) yields only "timestamp <= 1000", and if both are <= 0 the result is null.
        if (from > 0) {
            fromItem = new ItemFieldExpr("timestamp", CompOp.GE, new Value(new Long(from), Kind.LONG));
        }
        MessageItemExpr toItem = null;
        if (to > 0) {
            toItem = new ItemFieldExpr("timestamp", CompOp.LE, new Value(new Long(to), Kind.LONG));
        }

        if (fromItem == null) {
            return toItem;
        }

        if (toItem == null) {
            return fromItem;
        }

        return new BoolMessageItemExpr(fromItem, toItem, BoolOp.AND);
    }

    /**
     * Intersect the query time range with the specified parameters.
     *
     * @param piql the PIQL query
     * @param start start time in milliseconds
     * @param end end time in milliseconds
     */
    public static void trimTimeRange(PIQLQuery piql, long start, long end) {
        List<MessageItemExpr> items = piql.fromClause.messages;
        if (items.isEmpty()) {
            throw new IllegalArgumentException("No message defined");
        }
        MessageItemExpr item = items.get(0);
        trimTimeRange(item, start, end);
        // Clamping only rewrites bounds that already exist. If the query still lacks a standard
        // range, explicit bounds for [start, end] are ANDed on.
        if (!isStandardTimeRange(piql)) {
            MessageItemExpr newItem =
                    new BoolMessageItemExpr(item, getTimeRangeMessageItem(start, end), BoolOp.AND);
            // The name moves to the new top node so the message alias stays on the outermost
            // expression.
            newItem.setName(item.getName());
            item.setName(null);
            items.set(0, newItem);
        }
    }

    /**
     * Clamps every timestamp bound found anywhere in the tree, including under OR and NOT, to
     * [start, end]. A bound outside the window is set to an extreme value so the range comes out
     * empty.
     */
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
            ItemFieldExpr ife = (ItemFieldExpr) item;
            if (ife.getField().equalsIgnoreCase("timestamp")) {
                // Assumes timestamp values hold a Long. Another kind throws ClassCastException.
                long queryValue = ((Long) ife.getValue().getValue()).longValue();
                switch (ife.getOp()) {
                    case GE:
                        // A lower bound past the end makes the range empty. One before the start
                        // is raised to start.
                        if (queryValue > end) {
                            // Invalid time range, so no results. If end is Long.MAX_VALUE, this case
                            // never occurs.
                            ife.setValue(new Value(Long.MAX_VALUE, Kind.LONG));
                        } else if (queryValue < start) {
                            ife.setValue(new Value(start, Kind.LONG));
                        }
                        break;

                    // "timestamp > start - 1" equals "timestamp >= start", hence the -1. It is
                    // skipped at Long.MIN_VALUE so it cannot underflow.
                    case GT:
                        if (queryValue >= end) {
                            // Invalid time range, so no results.
                            ife.setValue(new Value(Long.MAX_VALUE, Kind.LONG));
                        } else if (start > Long.MIN_VALUE && queryValue < (start - 1)) {
                            ife.setValue(new Value(start - 1, Kind.LONG));
                        }
                        break;

                    case LE:
                        if (queryValue < start) {
                            // Invalid time range, so no results.
                            ife.setValue(new Value(Long.MIN_VALUE, Kind.LONG));
                        } else if (queryValue > end) {
                            ife.setValue(new Value(end, Kind.LONG));
                        }
                        break;

                    // "timestamp < end + 1" equals "timestamp <= end". It is skipped at
                    // Long.MAX_VALUE so it cannot overflow.
                    case LT:
                        if (queryValue <= start) {
                            // Invalid time range, so no results.
                            ife.setValue(new Value(Long.MIN_VALUE, Kind.LONG));
                        } else if (end < Long.MAX_VALUE && queryValue > (end + 1)) {
                            ife.setValue(new Value(end + 1, Kind.LONG));
                        }
                        break;

                    // A point outside the window is moved to Long.MAX_VALUE, which matches no
                    // event in range.
                    case EQ:
                        if (queryValue < start || queryValue > end) {
                            // Invalid time range, so no results.
                            ife.setValue(new Value(Long.MAX_VALUE, Kind.LONG));
                        }
                        break;
                }
            }
        }
    }

    /**
     * The string representation of the PIQL query with the limit clause replaces with the provided
     * start row and length.
     *
     * @param query the PIQL query
     * @param start the start row
     * @param length the maximum number of rows
     * @return the string representation of the PIQL query
     */
    public static String setLimit(String query, int start, int length) throws SyntaxErrorException{
        try {
            PIQLQuery piqlQuery = PIQLParser.parse(query);
            LimitExpr limit = new LimitExpr(start, length);
            piqlQuery.changeLimit(limit);
            return piqlQuery.toString();
        }
        catch (Exception e) {
            // Any parse or limit failure surfaces as SyntaxErrorException carrying only the
            // message.
            throw new SyntaxErrorException(e.getMessage());
        }
    }

    /**
     * Returns the canonical representation of a PIQL query with spaces collapsed.
     *
     * @param query a string representation of a PIQLQuery
     * @return The canonical representation of a PIQL query with at most one space anywhere.
     */
    public static String canonicalize(String query) {
        if (query == null || query.isEmpty()) {
            return query;
        }
        // Works on the raw text, so whitespace inside quoted literals is collapsed too.
        return query.replaceAll("\\s+", " ").trim();
    }

    /** Aggregates the fields in the select list and order by clause which are in aggregations,
     *  either directly (e.g. {@code SUM(field)}) or in expressions (e.g.  {@code SUM(field) - 12},
     *  {@code AVG(field) / COUNTINST(field)}).
     *
     * @param   piql the PIQL query
     *
     * @return An instance of {@code TinyMap<String, AggregationFunctions>} with the selected expressions for each
     *         field and there is at least one aggregation function called on the field
     */
    public static TinyMap<String, AggregationFunctions> collectAggregateFields(PIQLQuery piql) {
        final TinyMap<String, AggregationFunctions> aggregationsOnFields = new TinyMap<>();
        for (SelectItem s: piql.selectClause.items) {
            s.collectFieldFunctions(aggregationsOnFields);
        }
        if (piql.orderByClause != null) {
            for (OrderByItem o: piql.orderByClause.items) {
                boolean skip = false;
                // A plain ORDER BY field that is also a GROUP BY field is a grouping key, not an
                // aggregation, so it is skipped.
                if (o.aggrFunc == AggregationFunctions.Function.NOP && piql.groupByClause != null) {
                    for (GroupByExpr.GroupField f: piql.groupByClause.fields) {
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
        // Aggregations collected with no field (null key) are folded into "text", merged with any
        // functions already recorded there.
        AggregationFunctions nullFieldFuncs = aggregationsOnFields.get(null);
        if (nullFieldFuncs != null) {
            aggregationsOnFields.remove(null);
            AggregationFunctions funcs = aggregationsOnFields.get("text");
            if (funcs == null) {
                aggregationsOnFields.put("text", nullFieldFuncs);
            } else {
                funcs.enableFunctions(nullFieldFuncs);
            }
        }
        return aggregationsOnFields;
    }

   /**
    * Returns whether the {@link PIQLQuery} desires that the events be sorted by timestamp in descending order.
    * @param piql the PIQL Query object
    * @return false if the first order by item is ascending, true otherwise
    */
    public static boolean sortByTimestampDesc(PIQLQuery piql) {
        // Only the first ORDER BY item's direction counts, whatever its field. No ORDER BY means
        // descending.
        if (piql.orderByClause != null && piql.orderByClause.items.get(0).direction == OrderDirection.ASC) {
            return false;
        }
        return true;
    }

    /**
     * Modifies the time range clause in #query, with the startTimeMillis and endTimeMillis provided,
     * in milliseconds.
     *
     * @return The modified PIQL query with a time range clause limited to startTimeMillis and endTimeMillis.
     *
     */
    public static String modifyTimeRangeClause(String query, long startTimeMillis, long endTimeMillis) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        modifyTimeRangeClause(pq, startTimeMillis, endTimeMillis);
        return pq.toString();
    }

    public static void modifyTimeRangeClause(PIQLQuery piql, long startTimeMillis, long endTimeMillis) {
        FromExpr expr = piql.fromClause;
        modifyTimeRangeClauseHelper(expr, startTimeMillis, endTimeMillis);
    }

    /**
     *
     * Modifies the time range clause in a query and changes the GROUP BY clause time grouping
     * value for timestamp to the nullableGroupingMillis.
     *
     * If nullableGroupingMillis is null, then no modification is done to the timestamp
     * grouping clause.
     *
     * Returns the modified PIQL query with the time grouping specified
     * by nullableGroupingMillis, if one is provided, and the time range specified by
     * startMillis and endMillis.
     */
    public static String modifyTimeRangeAndGroupWindow(String oldQuery, Long nullableGroupingMillis,
                                                       long startMillis, long endMillis) {
        String newQuery = modifyTimeRangeClause(oldQuery, startMillis, endMillis);
        if (nullableGroupingMillis != null) {
            newQuery = modifyGroupByTimeValue(newQuery, nullableGroupingMillis);
        }
        return newQuery;
    }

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
            if (fieldExpr.getField().equalsIgnoreCase("timestamp")) {
                // Matches "timestamp" case-insensitively, like the other helpers. Strict bounds
                // get the value unchanged, with no +/-1 adjustment, and every bound in every
                // message is overwritten regardless of nesting.
                switch (fieldExpr.getOp()) {
                    case LE:
                    case LT:
                        fieldExpr.setValue(new Value(endTimeMillis, Kind.LONG));
                        break;
                    case GE:
                    case GT:
                        fieldExpr.setValue(new Value(startTimeMillis, Kind.LONG));
                        break;
                    default:
                }
            }
        }
    }

    /**
     * Determine whether the given PIQL query is a time series query.
     *
     * Time series queries are determined to be queries that have a valid
     * timestamp grouping field within their GROUP BY clause.
     *
     * @param query PIQL query string.
     * @return true if the query is a time series query, false otherwise.
     */
    public static boolean isTimeSeriesQuery(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        return isTimeSeriesQuery(pq);
    }

    public static boolean isTimeSeriesQuery(PIQLQuery piql) {
        return extractGroupByTimeIndex(piql) >= 0;
    }

    /**
     * Grab the groupByTimeValue for a group by time clause. A value of
     * {@code Long.MIN_VALUE} means that the query is not a time series (i.e., there
     * is no timestamp group-field).
     *
     * @param query the PIQL query string.
     * @return the groupByTimeValue (in milliseconds) if a time series query,
     *         or {@code Long.MIN_VALUE} otherwise.
     */
    public static long extractGroupByTimeValue(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        return extractGroupByTimeValue(pq);
    }

    public static long extractGroupByTimeValue(PIQLQuery piql) {
        int index = extractGroupByTimeIndex(piql);
        if (index >= 0) {
            GroupByExpr expr = piql.groupByClause;
            GroupByExpr.GroupField gf = expr.fields[index];
            if (gf.bucketSize != null) {
                return gf.bucketSize.longValue();
            }
            if (gf.customBuckets != null) {
                // Return 0 if custom buckets.
                return 0;
            }
            // No bucket size counts as 1 ms, matching how modifyGroupByTimeValue stores 1. 0 means
            // custom buckets and Long.MIN_VALUE means not a time series.
            return 1;
        }
        return Long.MIN_VALUE;
    }

    /**
     * @param query the PIQL query string.
     * @return The index of the corresponding group field for the timestamp, if a time series query,
     *         or -1 otherwise.
     */
    public static int extractGroupByTimeIndex(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        return extractGroupByTimeIndex(pq);
    }

    public static int extractGroupByTimeIndex(PIQLQuery piql) {
        GroupByExpr expr = piql.groupByClause;
        if (expr != null) {
            GroupByExpr.GroupField fields[] = expr.fields;
            int fieldNumber = 0;
            for (GroupByExpr.GroupField gf : fields) {
                if ("timestamp".equalsIgnoreCase(gf.field)) {
                    return fieldNumber;
                }
                fieldNumber++;
            }
        }
        return -1;
    }

    /**
     * Modifies the GROUP BY clause time grouping value for timestamp to #groupingMillis.
     *
     * Returns the modified PIQL query with the specified time grouping millis.
     */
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
            if (gf.customBuckets != null) {
                // Do not modify if custom buckets.
                return;
            }
            // A 1 ms bucket is stored as "no bucket size". extractGroupByTimeValue reads that back
            // as 1, so the value round-trips.
            if (groupingMillis == 1) {
                // Normalized version of group by time is no group by time.
                gf.bucketSize = null;
            } else {
                gf.bucketSize = new Double(groupingMillis);
            }
        }
    }

    public static String normalizeQueryForCaching(String query) {
        // Normalize time range, group by time value, sort direction and limit
        PIQLQuery pq = PIQLParser.mustParse(query);
        normalizeQueryForCaching(pq);
        return pq.toString();
    }

    private static void normalizeQueryForCaching(PIQLQuery piql) {
        normalizeStandardTimeRange(piql);
        // Long.MAX_VALUE is a fixed placeholder bucket size, so queries that differ only in bucket
        // size normalize to the same text. instantiateCachedQuery later replaces it.
        modifyGroupByTimeValue(piql, Long.MAX_VALUE);
        normalizeOrderByDirection(piql);
        removeLimitClause(piql);
    }

    private static void normalizeStandardTimeRange(PIQLQuery piql) {
        if (isStandardTimeRange(piql)) {
            modifyTimeRangeClause(piql, OPEN_START_TIME, OPEN_END_TIME);
        }
    }

    public static String normalizeGroupByTimeValue(PIQLQuery piql) {
        modifyGroupByTimeValue(piql, Long.MAX_VALUE);
        return piql.toString();
    }

    public static String instantiateCachedQuery(String cacheNormalizedQuery, long from, long to) {
        // Finds closest landmark time window, modifies time range window
        PIQLQuery pq = PIQLParser.mustParse(cacheNormalizedQuery);
        modifyTimeRangeClause(pq, from, to);
        long timeWindow = extractGroupByTimeValue(pq);
        // Only time series with a bucket size or the default (> 0) are re-bucketed. Custom buckets
        // (0) and non-series (Long.MIN_VALUE) are left alone.
        if (timeWindow > 0) {
            // The window hint is 1% of the span. A 24-hour span gives 864000 ms, and the first
            // landmark below it is 10 minutes (600000 ms).
            long timeWindowHint = (to - from) / 100;
            modifyGroupByTimeValue(pq, findLandmarkTimeWindow(timeWindowHint, true));
        }
        return pq.toString();
    }

    public static PIQLQuery clonePiql(PIQLQuery piql) {
        return PIQLParser.mustParse(piql.toString());
    }

    public static PIQLQuery alignToLandmarkTimeWindow(PIQLQuery piql) {
        // Works on a copy made by printing and reparsing, so the caller's query is not modified.
        PIQLQuery better = clonePiql(piql);
        long timeWindow = extractGroupByTimeValue(better);
        if (timeWindow > 0) {
            modifyGroupByTimeValue(better, findLandmarkTimeWindow(timeWindow, false));
        }
        return better;
    }

    // Daily, Hourly, Every 10 minutes, Minute, 5 seconds, Second
    public final static long LANDMARK_TIME_WINDOWS[] = {
        TimeUnit.DAYS.toMillis(1),
        TimeUnit.HOURS.toMillis(1),
        TimeUnit.MINUTES.toMillis(10),
        TimeUnit.MINUTES.toMillis(1),
        TimeUnit.SECONDS.toMillis(5),
        TimeUnit.SECONDS.toMillis(1),
    };

    /**
     * @param timeWindow the time window (in ms) to find the closest landmark for.
     * @param smallerFallback whether to use the largest smaller landmark even if it does not divide the time window,
     *                        and the smallest landmark if none is smaller.
     * @return the largest landmark smaller than the specified time window, or the time window itself.
     */
    private static long findLandmarkTimeWindow(long timeWindow, boolean smallerFallback) {
        // Relies on LANDMARK_TIME_WINDOWS being in descending order, so the first smaller entry is
        // the largest smaller one. Without the fallback, 120000 ms gives 60000 because it divides,
        // while 90000 ms is kept because 60000 does not divide it.
        for (long clean : LANDMARK_TIME_WINDOWS) {
            if (clean < timeWindow) {
                if (timeWindow % clean == 0 || smallerFallback) {
                    return clean;
                }
                return timeWindow;
            }
        }
        // Reached when no landmark is below the window, i.e. the window is <= 1000 ms.
        return smallerFallback ? LANDMARK_TIME_WINDOWS[LANDMARK_TIME_WINDOWS.length - 1] : timeWindow;
     }

     /**
      * @return true if the order by expression is null, or is only on the timestamp field.
      */
     public static boolean validOrderByForMessageSearchQuery(OrderByExpr clause) {
         if (clause == null) {
             return true;
         }
         if (clause.items.size() > 1) {
             return false;
         }
         return (clause.items.get(0).aggrFunc == AggregationFunctions.Function.NOP) &&
                ("timestamp".equals(clause.items.get(0).field));
    }

    public static String removeLimitClause(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        removeLimitClause(pq);
        return pq.toString();
    }

    public static void removeLimitClause(PIQLQuery piql) {
        piql.limitClause = null;
    }

    public static String normalizeOrderByDirection(String query) {
        PIQLQuery pq = PIQLParser.mustParse(query);
        normalizeOrderByDirection(pq);
        return pq.toString();
    }

    /**
     * Normalizes the sort direction of an order by clause if necessary.
     *
     * By normalizing the order by clause, the piql will lend itself to caching when
     * direction of sort will not be changing the behavior of the query
     */
    public static void normalizeOrderByDirection(PIQLQuery piql) {
        // Only grouped queries are rewritten, and every item becomes ascending. The list is
        // refilled in place, so holders of orderByExpr.items see the change.
        if (piql.groupByClause != null && piql.orderByClause != null) {
            OrderByExpr orderByExpr = piql.orderByClause;
            ArrayList<OrderByItem> newItems = new ArrayList<>();
            for (OrderByItem item : orderByExpr.items) {
                OrderByItem newItem = new OrderByItem(item.aggrFunc, item.message, item.field, OrderDirection.ASC);
                newItems.add(newItem);
            }
            orderByExpr.items.clear();
            orderByExpr.items.addAll(newItems);
        }
    }

    public static String constraintToPiql(Constraint constraint) {
        StringBuilder sb = new StringBuilder();

        // The NOT prefix applies to the whole rendered constraint, including a parenthesised OR of
        // several values.
        if (constraint.getOperator().getIsNegativeOperator()) {
            sb.append("NOT ");
        }

        if (constraint.getOperator().getIsFunctionOperator()) {
            sb.append(constraint.getOperator().getOperator()).append("(").append(constraint.getInternalName()).append(")");
        } else {
            ConstraintOperator operator = constraint.getOperator();
            if (ConstraintOperator.IN.equals(operator) || ConstraintOperator.NOT_IN.equals(operator)) {
                // IN values are deduplicated through a set, so their rendered order follows the
                // set, not the input.
                Set<String> values = constraint.getSplitValues().stream().collect(Collectors.toSet());
                sb.append(constraint.getInternalName())
                        .append(operator.getOperator())
                        .append(Value.setToString(values));
            } else {
                List<String> values = constraint.getSplitValues();
                // Several values for one operator are ORed inside parentheses.
                if (values.size() > 1) sb.append("(");

                boolean first = true;
                for (String fieldVal : values) {
                    if (!first) sb.append(" OR ");
                    first = false;

                    // Append a wildcard for prefix-matching operators
                    if (ConstraintOperator.STARTS_WITH.equals(operator) || ConstraintOperator.NOT_STARTS_WITH.equals(operator)) {
                        fieldVal += "*";
                    }

                    // Wraps the value in double quotes and escapes each embedded quote with a
                    // backslash: a"b becomes "a\"b".
                    if (operator.getRequiresQuotedValue()) fieldVal = "\"" + fieldVal.replaceAll("\\\"", "\\\\\\\"") + "\"";

                    sb.append(constraint.getInternalName())
                            .append(operator.getOperator())
                            .append(fieldVal);
                }

                if (values.size() > 1) sb.append(")");
            }
        }

        return sb.toString();
    }

    private static String combineConstraints(boolean or, List<Constraint> constraints) {
        String operator = or ? " OR " : " AND ";

        StringBuilder sb = new StringBuilder("(");
        for (Constraint constraint : constraints) {
            // sb starts with "(", so a length above 1 means a constraint was already appended. An
            // empty list renders as "()".
            if (sb.length() > 1) sb.append(operator);
            sb.append(constraintToPiql(constraint));
        }
        sb.append(")");

        return sb.toString();
    }

    public static String constraintsToPiql(Map<RBACDataSet.Type, List<List<Constraint>>> constraints) {
        StringBuilder sb = new StringBuilder();

        List<List<Constraint>> orConstraints = constraints.get(RBACDataSet.Type.OR);
        if (orConstraints != null && !orConstraints.isEmpty()) {
            sb.append("(");
            for (List<Constraint> constraintGroup: orConstraints) {
                // Constraints within a group are always ANDed. OR groups are joined by OR, and AND
                // groups are appended with AND: OR [[a,b],[c]] plus AND [[d]] gives "((a AND b) OR
                // (c)) AND (d)". An empty map gives "".
                if (sb.length() > 1) sb.append(" OR ");
                sb.append(combineConstraints(false, constraintGroup));
            }
            sb.append(")");
        }

        List<List<Constraint>> andConstraints = constraints.get(RBACDataSet.Type.AND);
        if (andConstraints != null && !andConstraints.isEmpty()) {
            for (List<Constraint> constraintGroup: andConstraints) {
                if (sb.length() > 0) sb.append(" AND ");
                sb.append(combineConstraints(false, constraintGroup));
            }
        }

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
        // Only the FROM messages are wrapped with the constraints. Every other clause is passed
        // unchanged.
        return new PIQLQuery(piqlQuery.selectClause,
                                                 new FromExpr(constrainExpressions(piqlQuery.fromClause.messages, constraints)),
                                   piqlQuery.whereClause,
                                   piqlQuery.groupByClause,
                                   piqlQuery.havingClause,
                                   piqlQuery.orderByClause,
                                   piqlQuery.limitClause);
    }

    /**
     * Delegates all behaviour to the wrapped item, except that the rendered text also carries the
     * constraint string. The constraints do not take part in constructLogicExpr.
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
            expression.constructLogicExpr(logicExpr);
        }

        @Override
        public void assignItemId(List<MessageItemExpr> assigned) {
            expression.assignItemId(assigned);
        }

        @Override
        public boolean containsRegexItem() {
            return expression.containsRegexItem();
        }

        @Override
        public void check() throws SyntaxErrorException {
            expression.check();
        }

        @Override
        public String toString() {
            return toString(null);
        }

        @Override
        public String toString(PIQLQuery query) {
            // With no constraints the wrapped item renders unchanged.
            if (StringUtils.empty(constraints)) return expression.toString(query);

            String source = expression.toString(query);
            // Cuts the trailing " AS <name>" (4 characters plus the name) from the wrapped item's
            // text so the constraints can be ANDed inside the alias. For example, name "m" and
            // source "timestamp>=5 AS m" (17 chars) keeps 17 - 4 - 1 = 12 chars, "timestamp>=5",
            // giving "(timestamp>=5) AND (<constraints>) AS m". This relies on the wrapped item's
            // text always ending with that suffix.
            String raw = source.substring(0, source.length() - 4 - expression.getName().length());
            StringBuilder sb = new StringBuilder("(")
                    .append(raw)
                    .append(") AND (")
                    .append(constraints)
                    .append(") AS ")
                    .append(expression.getName());

            return sb.toString();
        }

    }
}
