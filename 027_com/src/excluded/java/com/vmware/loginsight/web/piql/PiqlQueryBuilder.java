/*
 * Builds PIQL query strings for message listing, grouped aggregation, event-type summary,
 * comparison and host listing, all as static string assembly on top of helpers inherited from
 * PiqlBuilderCommon. Each construct method follows the same path: it wraps the extracted fields in
 * tracked entries, builds a SELECT prefix, folds time range, keyword, constraint,
 * supplemental-constraint and extracted-field clauses together with combineClauses, aliases the
 * result as item0, and then appends GROUP BY, ORDER BY and LIMIT pieces. Every produced clause
 * refers to rows through the shared ITEM_NAME alias, so the select, group and order helpers must
 * agree on it. Only modifyLimitClause parses a finished query and reserializes it.
 */
package com.vmware.loginsight.web.piql;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ConstraintToggleType;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.piql.PiqlBuilderCommon;
import com.vmware.loginsight.piql.LimitExpr;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.web.search.ConstraintUtil;
import com.vmware.loginsight.web.search.GroupByField;
import com.vmware.loginsight.web.search.NumericGroupByType;

import java.util.ArrayList;
import java.util.List;

public class PiqlQueryBuilder extends PiqlBuilderCommon {

    public static final String TEXT_FIELD = "text";

    /**
     * Default sort field for constructHostQuery when the caller passes none.
     */
    public static final String HOST_LAST_RECEIVED = "lastreceived";

    // Used in common scenario: SELECT item0 from <predicate-expr> LIMIT <bounds>
    public static final String ITEM_NAME = "item0";

    /**
     * Default row count for constructGroupByQuery whenever its limit argument is zero or negative.
     */
    protected static final int LIMIT_FOR_NON_TIMESERIES = 100;
    /**
     * Fixed page size for constructSummaryQuery; the caller picks only the starting row.
     */
    protected static final int LIMIT_FOR_SUMMARY_TABLE = 50;
    /**
     * Default last row for constructHostQuery, so with no bounds the clause becomes LIMIT 1,30.
     */
    protected static final int LIMIT_FOR_HOST_TABLE = 30;

    public String constructMessageQuery(
            String nullableKeywordQuery,
            Long nullableStartTimeMillis,
            Long nullableEndTimeMillis,
            ConstraintToggleType nullableConstraintToggle,
            List<List<Constraint>> nullableConstraints,
            List<List<Constraint>> nullableSupplementalConstraints,
            List<ExtractedField> nullableExtractedFields,
            OrderDirection nullableSortOrder) {

        // The same tracked list goes to fieldConstraintClause before extractedFieldsClause reads
        // each entry's isDefined flag; keep that order so anything fieldConstraintClause records
        // on the entries is seen.
        List<TrackedExtractedField> nullableTrackedFields = makeTrackedFieldList(nullableExtractedFields);
        StringBuilder piqlQuery = new StringBuilder(messageQuerySelectClause());

        String kwTerm = keywordQueryToPiqlTerm(nullableKeywordQuery);
        String timeRangeClause = timeRangeClause(nullableKeywordQuery, nullableStartTimeMillis, nullableEndTimeMillis);
        String constraintsClause = fieldConstraintClause(nullableConstraintToggle, nullableConstraints, nullableTrackedFields);
        // Supplemental constraints always use the ALL toggle and get no tracked fields, so they
        // never affect which extracted fields count as defined.
        String supplementalConstraintsClause = fieldConstraintClause(ConstraintToggleType.ALL, nullableSupplementalConstraints, null);
        String extractedFieldsClause = extractedFieldsClause(nullableTrackedFields);

        // Folding order is time range, keyword, constraints, supplemental constraints, extracted
        // fields; the result reads like SELECT item0 FROM <predicate> as item0 ORDER BY
        // item0.timestamp DESC when no sort order is given.
        piqlQuery.append(combineClauses(combineClauses(combineClauses(combineClauses(timeRangeClause, kwTerm), constraintsClause), supplementalConstraintsClause), extractedFieldsClause));
        piqlQuery.append(PiqlQueryBuilder.asItemTerm());
        piqlQuery.append(PiqlQueryBuilder.timeOrderByClause(nullableSortOrder));
        return piqlQuery.toString();
    }

    public String constructGroupByQuery(
            String nullableKeywordQuery,
            PiqlFunctionGroupList funcGroups,
            Long nullableStartTimeMillis,
            Long nullableEndTimeMillis,
            ConstraintToggleType nullableConstraintToggle,
            List<List<Constraint>> nullableConstraints,
            List<List<Constraint>> nullableSupplementalConstraints,
            List<ExtractedField> nullableExtractedFields,
            List<GroupByField> groupByFields,
            Long nullableGroupByWindow,
            OrderDirection nullableOrderDirection,
            int limit) {

        List<TrackedExtractedField> nullableTrackedFields = makeTrackedFieldList(nullableExtractedFields);
        // The select list holds one aggregate per function of every group, in group order.
        StringBuilder piqlQuery = new StringBuilder(groupByQuerySelectClause(funcGroups));

        String kwTerm = keywordQueryToPiqlTerm(nullableKeywordQuery);

        String constraintsClause = fieldConstraintClause(nullableConstraintToggle, nullableConstraints, nullableTrackedFields);
        String supplementalConstraintsClause = fieldConstraintClause(ConstraintToggleType.ALL, nullableSupplementalConstraints, null);
        String extractedFieldsClause = extractedFieldsClause(nullableTrackedFields);

        String timeRangeClause = timeRangeClause(nullableKeywordQuery, nullableStartTimeMillis, nullableEndTimeMillis);

        piqlQuery.append(combineClauses(combineClauses(combineClauses(combineClauses(timeRangeClause, kwTerm), constraintsClause), supplementalConstraintsClause), extractedFieldsClause));
        piqlQuery.append(asItemTerm());
        List<String> groupByTerms = new ArrayList<>();

        // A non-null window puts a time bucket term first, ahead of the field terms, so the bucket
        // stays the leading grouping key.
        if (nullableGroupByWindow != null) {
            groupByTerms.add(groupByTimestampTerm(nullableGroupByWindow));
        }

        groupByTerms.addAll(groupByTerms(groupByFields));

        piqlQuery.append(groupByClause(groupByTerms));

        // A non-positive limit falls back to 100; for example limit 0 gives LIMIT 1,100 on the
        // paths that emit a limit.
        limit = (limit > 0) ? limit : LIMIT_FOR_NON_TIMESERIES;

        // Without a time window the rows are ordered by the aggregates themselves and start at row
        // 1.
        if (nullableGroupByWindow == null) {
            piqlQuery.append(" ORDER BY ");
            piqlQuery.append(funcOrderBy(funcGroups, nullableOrderDirection));
            piqlQuery.append(" LIMIT 1,").append(limit);
        } else {
            // A time window plus at least one field term orders by timestamp first, then by every
            // aggregate, and is limited; timeOrderByClause already carries the ORDER BY keyword,
            // so only a comma joins the aggregate list.
            if (groupByTerms.size() > 1) {
                piqlQuery.append(PiqlQueryBuilder.timeOrderByClause(nullableOrderDirection)).append(", ");
                piqlQuery.append(funcOrderBy(funcGroups, nullableOrderDirection));
                piqlQuery.append(" LIMIT 1,").append(limit);
            } else {
                // With a time window and no field terms, only time ordering is added and no LIMIT
                // is emitted, so every bucket in the range is returned.
                piqlQuery.append(PiqlQueryBuilder.timeOrderByClause(nullableOrderDirection));
            }
        }

        return piqlQuery.toString();
    }


    public String constructSummaryQuery(
            String nullableKeywordQuery,
            Long nullableStartTimeMillis,
            Long nullableEndTimeMillis,
            PiqlFunction nullableFunc,
            Long nullableGroupingWindow,
            ConstraintToggleType nullableConstraintToggle,
            List<List<Constraint>> nullableConstraints,
            List<List<Constraint>> nullableSupplementalConstraints,
            List<ExtractedField> nullableExtractedFields,
            OrderDirection nullableSortOrder,
            int resultFrom) {

        List<TrackedExtractedField> nullableTrackedFields = makeTrackedFieldList(nullableExtractedFields);
        // The select clause counts rows and takes one sample row per group.
        StringBuilder piqlQuery = new StringBuilder(summarySampleQuerySelectClause());

        String kwTerm = keywordQueryToPiqlTerm(nullableKeywordQuery);

        String timeRangeClause = timeRangeClause(nullableKeywordQuery, nullableStartTimeMillis, nullableEndTimeMillis);
        String constraintsClause = fieldConstraintClause(nullableConstraintToggle, nullableConstraints, nullableTrackedFields);
        String supplementalConstraintsClause = fieldConstraintClause(ConstraintToggleType.ALL, nullableSupplementalConstraints, null);
        String extractedFieldsClause = extractedFieldsClause(nullableTrackedFields);

        piqlQuery.append(combineClauses(combineClauses(combineClauses(combineClauses(timeRangeClause, kwTerm), constraintsClause), supplementalConstraintsClause), extractedFieldsClause));
        piqlQuery.append(asItemTerm());


        // Always groups by event_type; groupByTerm may wrap this in an EventTypes.expand
        // invocation when LogStructUtility reports it as an event-type field.
        GroupByField groupByField = new GroupByField();
        groupByField.setInternalName("event_type");

        List<String> groupByTerms = new ArrayList<>();

        groupByTerms.add(groupByTerm(groupByField));

        piqlQuery.append(groupByClause(groupByTerms));

        piqlQuery.append(" ORDER BY ");
        piqlQuery.append(PiqlFunction.COUNT.toString()).append('(').append(ITEM_NAME);
        piqlQuery.append(") ");
        // Rows are ordered by COUNT(item0), descending when no direction is given.
        if (nullableSortOrder != null) {
            piqlQuery.append(nullableSortOrder.name());
        } else {
            piqlQuery.append(OrderDirection.DESC.name());
        }
        // resultFrom is the first row and 50 the row count, for example resultFrom 51 gives LIMIT
        // 51,50.
        piqlQuery.append(" LIMIT ").append(resultFrom).append(",").append(LIMIT_FOR_SUMMARY_TABLE);

        return piqlQuery.toString();
    }


    /**
     * Returns only the predicate part, without SELECT, alias or grouping, so callers can embed it
     * in their own query.
     */
    public String constructCompareQueryClause(
            String nullableKeywordQuery,
            Long nullableStartTimeMillis,
            Long nullableEndTimeMillis,
            ConstraintToggleType nullableConstraintToggle,
            List<List<Constraint>> nullableConstraints,
            List<List<Constraint>> nullableSupplementalConstraints,
            List<ExtractedField> nullableExtractedFields) {

        List<TrackedExtractedField> nullableTrackedFields = makeTrackedFieldList(nullableExtractedFields);
        StringBuilder piqlQuery = new StringBuilder();

        String kwTerm = keywordQueryToPiqlTerm(nullableKeywordQuery);

        String timeRangeClause = timeRangeClause(nullableKeywordQuery, nullableStartTimeMillis, nullableEndTimeMillis);
        String constraintsClause = fieldConstraintClause(nullableConstraintToggle, nullableConstraints, nullableTrackedFields);
        String supplementalConstraintsClause = fieldConstraintClause(ConstraintToggleType.ALL, nullableSupplementalConstraints, null);
        String extractedFieldsClause = extractedFieldsClause(nullableTrackedFields);

        piqlQuery.append(combineClauses(combineClauses(combineClauses(combineClauses(timeRangeClause, kwTerm), constraintsClause), supplementalConstraintsClause), extractedFieldsClause));
        return piqlQuery.toString();
    }

    /**
     * Returns null for a null input, otherwise one wrapper per field in the same order; null
     * elements are wrapped too, and extractedFieldsClause skips only null wrappers.
     */
    private List<TrackedExtractedField> makeTrackedFieldList(List<ExtractedField> nullableExtractedFields) {
        if (nullableExtractedFields == null) return null;
        List<TrackedExtractedField> trackedExtractedFields = new ArrayList<TrackedExtractedField>();
        for (ExtractedField ef: nullableExtractedFields) {
            trackedExtractedFields.add(new TrackedExtractedField(ef));
        }

        return trackedExtractedFields;
    }

    /**
     * Same term that group-by queries use, including event-type expansion and bucket syntax.
     */
    public String constructCompareQueryGroupByClause(GroupByField field) {
        return groupByTerm(field);
    }

    public String constructHostQuery(
            List<List<Constraint>> nullableConstraints,
            OrderDirection nullableSortOrder,
            String nullableSortField,
            Integer nullableFrom,
            Integer nullableTo,
            boolean missingHostsOnly
    ) {

        // The outer list is copied before the hostname constraint is added, so the caller's list
        // is never changed.
        if (nullableConstraints == null) {
            nullableConstraints = new ArrayList<>();
        } else {
            nullableConstraints = new ArrayList<>(nullableConstraints);
        }

        Constraint c = new Constraint();
        c.setInternalName("hostname");

        // The hostname constraint is added as its own inner list, the same shape as the other
        // constraint lists; missingHostsOnly selects hosts without a hostname rather than with
        // one.
        c.setOperator(missingHostsOnly ? ConstraintOperator.NOT_EXISTS : ConstraintOperator.EXISTS);

        nullableConstraints.add(CollectionUtils.list(c));

        StringBuilder piqlQuery = new StringBuilder("SELECT SAMPLE(" + ITEM_NAME + ") FROM ");

        // The toggle is null here, leaving the choice of combining the lists to
        // fieldConstraintClause.
        piqlQuery.append(fieldConstraintClause(null, nullableConstraints, null));

        piqlQuery.append(asItemTerm());

        GroupByField gbField = new GroupByField();
        // Hosts lacking a hostname cannot be grouped by it, so missing hosts are grouped by source
        // path instead.
        gbField.setInternalName(missingHostsOnly ? "__li_source_path" : "hostname");

        piqlQuery.append(groupByClause(groupByTerms(CollectionUtils.list(gbField))));

        if (nullableSortField == null) {
            nullableSortField = HOST_LAST_RECEIVED;
        }

        piqlQuery.append(fieldOrderByClause(nullableSortOrder, nullableSortField));

        if (nullableFrom == null) {
            nullableFrom = 1;
        }

        if (nullableTo == null) {
            nullableTo = LIMIT_FOR_HOST_TABLE;
        }

        // From and to are inclusive row numbers; from 31 and to 60 give LIMIT 31,30.
        piqlQuery.append(limitByClause(nullableFrom, nullableTo));

        return piqlQuery.toString();
    }

    /**
     * The caller's clause is placed as is between the message select prefix and the item0 alias.
     */
    public String constructPiqlQueryFromClause(String piqlFromClause) {
        return messageQuerySelectClause() + piqlFromClause +
                asItemTerm();
    }

    public String clauseFromConstraintsAndKeywords(String keywordTerms, List<Constraint> constraints) {
        // Single constraints are first consolidated by ConstraintUtil into the list-of-lists shape
        // fieldConstraintClause expects; the keyword term comes first in the result.
        List<List<Constraint>> allConstraints = ConstraintUtil.getConsolidatedConstraints(constraints);
        String keywordClause = keywordQueryToPiqlTerm(keywordTerms);
        String constraintsClause = fieldConstraintClause(null, allConstraints, null);

        return combineClauses(keywordClause, constraintsClause);
    }

    /**
     * Only tracked fields whose isDefined flag is false add a clause; with a null list or no such
     * fields the result is the empty string.
     */
    public String extractedFieldsClause(List<TrackedExtractedField> nullableTrackedExtractedFields) {
        //TODO consider if this works (multiple sub-expressions have optional)
        String fullClause = "";

        if (nullableTrackedExtractedFields != null) {
            for (TrackedExtractedField field: nullableTrackedExtractedFields) {
                if (field != null && !field.isDefined) {
                    // The second argument is always true for every field added here.
                    String clause = extractedFieldToPiql(field.ef, true);
                    fullClause = combineClauses(fullClause.toString(), clause.toString());
                }
            }
        }

        return fullClause;
    }

    public static String timeRangeClause(String nullableKeywordQuery, Long nullableStartTimeMillis, Long nullableEndTimeMillis) {
        StringBuilder start = new StringBuilder();
        StringBuilder end = new StringBuilder();

        // With no keyword and no time bounds, a lower bound of Long.MIN_VALUE is used so a
        // timestamp term is still produced and the predicate is not left blank.
        if (StringUtils.empty(nullableKeywordQuery) && nullableStartTimeMillis == null && nullableEndTimeMillis == null) {
            nullableStartTimeMillis = Long.MIN_VALUE;
        }

        if (nullableStartTimeMillis != null) {
            // Bounds are inclusive on both ends: GE for the start, LE for the end.
            start.append("timestamp").append(" ").append(Operations.toString(Operations.CompOp.GE)).append(" ").append(nullableStartTimeMillis);
        }

        if (nullableEndTimeMillis != null) {
            end.append("timestamp").append(" ").append(Operations.toString(Operations.CompOp.LE)).append(" ").append(nullableEndTimeMillis);
        }

        return combineClauses(start.toString(), end.toString());
    }

    /**
     * Parsing errors from PIQLParser propagate to the caller as the declared Exception.
     */
    public static String modifyLimitClause(String query, int newLimit, boolean addIfNotPresent) throws Exception {
        PIQLQuery pq = PIQLParser.parse(query);

        LimitExpr expr = pq.limitClause;

        // With no LIMIT and addIfNotPresent, a clause starting at row 1 with newLimit is added; an
        // existing LIMIT keeps its start and only its end is replaced.
        if (addIfNotPresent && expr == null) {
            pq.changeLimit(new LimitExpr(1, newLimit));
            query = pq.toString();
        } else if (expr != null) {
            expr.range.setEnd(newLimit);
            query = pq.toString();
        }

        // When no limit exists and addIfNotPresent is false, the original text is returned
        // unparsed and unchanged.
        return query;
    }

    public static String groupByClause(List<String> groupByTerms) {
        StringBuilder groupByClause = new StringBuilder();
        // Null or empty terms are skipped; for terms item0.timestamp/60000 and item0.hostname the
        // result is GROUP BY item0.timestamp/60000,item0.hostname with a leading space.
        if (groupByTerms != null && !groupByTerms.isEmpty()) {
            String prefix = " GROUP BY ";
            groupByClause.append(prefix);
            for (String str : groupByTerms) {
                if (StringUtils.notEmpty(str)) {
                    groupByClause.append(str).append(",");
                }
            }

            // All terms were empty, so no GROUP BY keyword is emitted at all.
            if (groupByClause.toString().equals(prefix))
                return "";

            // Removes the trailing comma left by the loop.
            trimEnd(groupByClause, 1);
        }

        return groupByClause.toString();
    }

    public static String groupByTimestampTerm(Long nullableGroupingWindow) {
        // The window is used as the divisor of the timestamp, so a window of 60000 puts rows into
        // one-minute buckets; a null window would produce the text null, and constructGroupByQuery
        // calls this only for a non-null window.
        return ITEM_NAME + "." + "timestamp" + "/" + nullableGroupingWindow;
    }

    public static String groupByTerm(GroupByField groupByField) {
        String fieldName = groupByField.getInternalName();
        String s = ITEM_NAME + "." + fieldName;

        // Event-type expansion is applied first, so any bucketing below wraps the expanded
        // expression.
        if (LogStructUtility.isEventTypeField(fieldName)) {
            s = "INVOKE EventTypes.expand(" + s + ")";
        }

        // The bucket size must parse as a number greater than zero; a bad size, whether
        // unparsable, null or not positive, is turned into IllegalArgumentException through the
        // shared catch.
        if (groupByField.getNumericGroupByType() == NumericGroupByType.FIXED_BUCKET) {
            try {
                double val = Double.parseDouble(groupByField.getNumericGroupByValue());
                if (val <= 0)
                    throw new Exception();
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid bucket size value for " + groupByField.getDisplayName());
            }

            // The original string is appended, not the parsed double, so a size of 10 gives
            // item0.bytes/10.
            s += "/" + groupByField.getNumericGroupByValue();

        } else if (groupByField.getNumericGroupByType() == NumericGroupByType.CUSTOM_BUCKET) {
            // A null result means the custom values were unusable and is rejected; for sorted
            // values 1, 5 and 10 the term becomes buckets(item0.bytes,1,5,10).
            List<Double> nums = groupByField.customGroupByValuesToSortedNumbers();

            if (nums == null) {
                throw new IllegalArgumentException("Invalid custom bucket values for " + groupByField.getDisplayName());
            }

            s = "buckets(" + s;

            for (Double num : nums) {
                s += "," + StringUtils.formatRoundFloat(num);
            }
            s += ")";
        }

        return s;
    }

    public static List<String> groupByTerms(List<GroupByField> fields) {
        List<String> terms = new ArrayList<>();

        if (fields != null) {
            for (GroupByField field : fields) {
                // Fields that are null or have an empty internal name are dropped silently instead
                // of producing a term.
                if (field != null && StringUtils.notEmpty(field.getInternalName())) {
                    terms.add(groupByTerm(field));
                }
            }
        }

        return terms;
    }

    public static String messageQuerySelectClause() {
        return "SELECT " + ITEM_NAME + " FROM ";
    }

    public static String groupByQuerySelectClause(PiqlFunctionGroupList groups) {
        StringBuilder sb = new StringBuilder("SELECT ");
        boolean first = true;

        // A function's field is appended only when the function requires one and the group's field
        // name is non-empty, so F with field bytes gives F(item0.bytes) and a function with no
        // field gives F(item0).
        for (PiqlFunctionGroup g : groups) {
            for (PiqlFunction func : g.getPiqlFunctions()) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }

                sb.append(groupBySelectFunction(func, g.getNullablePiqlFunctionFieldName()));
            }
        }

        return sb.append(" FROM ").toString();
    }


    /**
     * Builds one aggregate call on the item0 alias; shared by the select list, while
     * funcOrderByItem repeats the same pattern for ordering.
     */
    private static String groupBySelectFunction(PiqlFunction func, String nullableFuncField) {
        return func.toString() + "(" + ITEM_NAME +
                (func.getRequiresField() && StringUtils.notEmpty(nullableFuncField) ? "." + nullableFuncField : "")
                + ")";
    }

    public static String summarySampleQuerySelectClause() {
        return "SELECT " + PiqlFunction.COUNT.toString() + "(" + ITEM_NAME + "), " + AggregationFunctions.Function.SAMPLE.toString() + "(" + ITEM_NAME + ") FROM ";
    }

    public static String asItemTerm() {
        return " as " + ITEM_NAME;
    }

    /**
     * Converts inclusive bounds to a start and a count; from 1 and to 30 gives LIMIT 1,30, and to
     * less than from yields a zero or negative count.
     */
    public static String limitByClause(int from, int to) {
        int num = to - from + 1;
        return " LIMIT " + from + "," + num;
    }

    public static String timeOrderByClause(OrderDirection nullableOrderDirection) {
        return PiqlQueryBuilder.fieldOrderByClause(nullableOrderDirection, "timestamp");
    }

    public static String fieldOrderByClause(OrderDirection nullableOrderDirection, String fieldName) {
        // Null direction defaults to DESC, giving for example ORDER BY item0.lastreceived DESC.
        OrderDirection order = (nullableOrderDirection != null) ? nullableOrderDirection : OrderDirection.DESC;
        return " ORDER BY " + ITEM_NAME + "." + fieldName + " " + order.name();
    }

    private static String funcOrderBy(PiqlFunctionGroupList groups, OrderDirection nullableOrderDirection) {
        StringBuilder sb = new StringBuilder();

        for (PiqlFunctionGroup g : groups) {
            for (PiqlFunction func : g.getPiqlFunctions()) {
                // The builder is empty only before the first item, so the comma goes between items
                // and never leads.
                if (sb.length() != 0) {
                    sb.append(", ");
                }

                sb.append(funcOrderByItem(func, g.getNullablePiqlFunctionFieldName(), nullableOrderDirection));
            }
        }

        return sb.toString();
    }

    /**
     * Each aggregate gets its own direction keyword, so multi-function orderings repeat it, as in
     * F(item0) DESC, G(item0.bytes) DESC.
     */
    private static String funcOrderByItem(PiqlFunction func, String nullableFuncField, OrderDirection nullableOrderDirection) {

        StringBuilder builder = new StringBuilder();

        builder.append(func.toString()).append('(').append(PiqlQueryBuilder.ITEM_NAME);

        if (func.getRequiresField() && StringUtils.notEmpty(nullableFuncField)) {
            builder.append('.').append(nullableFuncField);
        }

        builder.append(") ");

        if (nullableOrderDirection != null) {
            builder.append(nullableOrderDirection.name());
        } else {
            builder.append(OrderDirection.DESC.name());
        }

        return builder.toString();
    }

    private static boolean isBackslashesOnly(String term) {
        // True only for strings made entirely of one or more backslashes; an empty string does not
        // match.
        return term.matches("^\\\\+$");
    }

    private static void trimEnd(StringBuilder sb, int numChars) {
        // Does nothing when the builder is shorter than the requested count, so it never throws.
        if (sb.length() >= numChars) {
            sb.delete(sb.length() - numChars, sb.length());
        }
    }

    public static String constraintOperatorQueryString(Constraint constraint) {
        // Returns the query text of the constraint's operator; a constraint with no operator fails
        // here.
        return constraint.getOperator().getOperator();
    }
}
