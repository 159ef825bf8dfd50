/*
 * Turns a PIQL query string into a LogSearchParamsHelper that describes the same log search. The
 * query is parsed first. The SELECT clause gives the aggregate function and GROUP BY / ORDER BY
 * give grouping and sort order. The single FROM expression tree is walked recursively into a list
 * that mixes Constraint objects with nested lists for OR groups and AND groups inside them.
 * populateConstraints then takes out text and timestamp constraints, chooses between the ALL and
 * ANY toggles, merges constraints that share field and operator into CSV values, and records
 * unsaved regex-extracted fields as orphans. Event types already named by faceting fields are then
 * removed from event-type constraints.
 */
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ConstraintToggleType;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.contentpack.ExtractedFieldPreset;
import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.database.commons.DataSourceException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.piql.BoolMessageItemExpr;
import com.vmware.loginsight.piql.Function1Expr;
import com.vmware.loginsight.piql.GroupByExpr;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.MessageItemExpr;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.piql.OrderByItem;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.Plugin;
import com.vmware.loginsight.piql.SelectFieldItem;
import com.vmware.loginsight.piql.SelectItem;
import com.vmware.loginsight.piql.Value;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.piql.plugins.EventTypes;
import com.vmware.loginsight.piql.regex.RegexFieldExtractor;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.spock.event_types.ExpandEventTypeRequest;
import com.vmware.loginsight.web.piql.DateFilterPreset;
import com.vmware.loginsight.web.piql.PiqlFunction;
import com.vmware.loginsight.web.piql.PiqlFunctionGroupList;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

public class LogSearchParamsBuilderDeprecatedNewPiql {

    private static final Logger logger = CustomLogger.getLogger(LogSearchParamsBuilderDeprecatedNewPiql.class);

    /**
     * Passes makeOrphansIfNeeded as true, so unsaved extracted fields are also handed to
     * ExtractedFieldUtil.makeOrphans.
     */
    public static LogSearchParamsHelper constructFromPiql(String piql, User nullableUser) {
        return constructFromPiql(piql, nullableUser, true);
    }

    /**
     * A parse failure of any exception type is rethrown as IllegalArgumentException wrapping the
     * cause, and a SELECT with zero or several items is rejected the same way. Grouping,
     * constraints and event-type culling run in that order, because the culling step reads the
     * field constraints set by populateConstraints.
     */
    public static LogSearchParamsHelper constructFromPiql(String piql, User nullableUser, boolean makeOrphansIfNeeded)
        throws IllegalArgumentException {
        PIQLQuery query = null;
        try {
            query = PIQLParser.parse(piql);

        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        LogSearchParamsHelper params = new LogSearchParamsHelper();
        // Starts false; populateGroupBy turns it on only for a timestamp GROUP BY field whose
        // bucket is missing or not the one size that means no time grouping.
        params.setShouldGroupByTime(false);

        List<SelectItem> selectItems = query.selectClause.items;
        if (selectItems.isEmpty() || selectItems.size() > 1) {
            throw new IllegalArgumentException("Exactly one item can be in the SELECT clause.");
        }

        // The cast requires the single select item to be a SelectFieldItem; any other SelectItem
        // type fails here with ClassCastException.
        SelectFieldItem selectField = (SelectFieldItem) selectItems.get(0);
        if (selectField.aggrFunc != null) {
            // The aggregate's text is mapped to a PiqlFunction with COUNT passed as the fallback.
            // Without an aggregate, no function groups are set at all.
            PiqlFunction func = PiqlFunction.fromPiqlString(selectField.aggrFunc.toString(),
                PiqlFunction.COUNT);
            params.setPiqlFunctionGroups(new PiqlFunctionGroupList(func, selectField.field));
        }

        populateGroupBy(params, query);
        populateConstraints(params, query, nullableUser, makeOrphansIfNeeded);
        sanitizeAutoAddedEventTypes(params);

        return params;
    }

    private static void populateGroupBy(LogSearchParamsHelper params, PIQLQuery query) {
        // With no GROUP BY, the group-by fields are cleared and only the direction of the first
        // ORDER BY item is used as the event sort order. Any further ORDER BY items are ignored.
        if (query.groupByClause == null) {
            params.setGroupByFields(null);
            if (query.orderByClause != null) {
                OrderByItem orderByItem = query.orderByClause.items.iterator().next();
                params.setEventSortOrder(orderByItem.direction);
            }
        } else {
            List<GroupByField> groupByFields = null;
            for (GroupByExpr.GroupField f: query.groupByClause.fields) {
                String fieldName = f.field;
                // A timestamp field, matched case-insensitively, never becomes a GroupByField; its
                // only effect is on the time-grouping flag.
                if ("timestamp".equalsIgnoreCase(fieldName)) {
                    // a bucket of this size means no grouping by time
                    if (f.bucketSize == null || Math.round(f.bucketSize.doubleValue()) != 9223372036828800000L) {
                        params.setShouldGroupByTime(true);
                    }
                } else {
                    // The list is created lazily, so a GROUP BY that names only timestamp leaves
                    // the group-by fields null, the same as having no GROUP BY.
                    if (groupByFields == null) {
                        groupByFields = new ArrayList<>();
                    }
                    GroupByField groupByField = new GroupByField();
                    groupByField.setInternalName(fieldName);
                    // A fixed bucket size takes precedence over custom buckets. When neither is
                    // present, the field is added with no numeric group-by type or value.
                    if (f.bucketSize != null) {
                        groupByField.setNumericGroupByType(NumericGroupByType.FIXED_BUCKET);
                        groupByField.setNumericGroupByValue(StringUtils.formatRoundFloat(f.bucketSize));
                    } else if (f.customBuckets != null) {
                        groupByField.setNumericGroupByType(NumericGroupByType.CUSTOM_BUCKET);
                        groupByField.setNumericGroupByValue(f.customBuckets.toString());
                    }
                    groupByFields.add(groupByField);
                }
            }
            params.setGroupByFields(groupByFields);

        }
    }

    /**
     * Parses and walks the FROM clause the same way populateConstraints does, but returns only the
     * extracted fields and throws away the collected constraints. A parse failure is logged with
     * the query text and rethrown as IllegalArgumentException.
     */
    public static List<ExtractedField> getExtractedFields(String piql) {

        PIQLQuery query = null;
        try {
            query = PIQLParser.parse(piql);
        } catch (Exception e) {
            logger.error("Failed to parse PIQL: " + piql);
            throw new IllegalArgumentException(e);
        }

        List<ExtractedField> extractedFields = new ArrayList<>();
        List parsedConstraints = new ArrayList();

        collectConstraintsAndExtractedFields(query, parsedConstraints, extractedFields);

        return extractedFields;

    }


    /**
     * The date filter preset is set to CUSTOM here whether or not the query holds a timestamp
     * constraint. Start and end times are filled only by populateSpecialConstraint.
     */
    private static void populateConstraints(LogSearchParamsHelper params, PIQLQuery query, User nullableUser,
        boolean makeOrphansIfNeeded) {

        List parsedConstraints = new ArrayList();
        List<ExtractedField> extractedFields = new ArrayList<>();

        collectConstraintsAndExtractedFields(query, parsedConstraints, extractedFields);

        StringBuilder textQuery = new StringBuilder();
        List<Constraint> andConstraints = new ArrayList<>();
        List<Constraint> orConstraints = new ArrayList<>();

        params.setDateFilterPreset(DateFilterPreset.CUSTOM);

        //try to extract special constraints
        for (Object parsedAndConstraints : parsedConstraints) {
            if (parsedAndConstraints instanceof Constraint) {
                Constraint c = (Constraint) parsedAndConstraints;
                // Text and timestamp constraints are consumed into the query string and the time
                // range. Every other plain constraint is kept as an AND constraint.
                if (!populateSpecialConstraint(c, params, textQuery)) {
                    andConstraints.add(c);
                }
            } else {
                List parsedOrConstraints = (List) parsedAndConstraints;
                // A single OR group that needs ANY switches the toggle for the whole search, and
                // all of that group's members go to the OR list.
                boolean any = requiresAnyToggle(parsedOrConstraints);
                if(any) {
                    // OR condition
                    params.setConstraintToggle(ConstraintToggleType.ANY);
                    for (Object p : parsedOrConstraints) {
                        if (p instanceof Constraint) {
                            orConstraints.add((Constraint) p);
                        } else {
                            // transform the nested list into constraints with CSV values
                            orConstraints.addAll(mergeSubConstraints((List<Constraint>) p, false));
                        }

                    }
                } else {
                    // AND condition
                    andConstraints.add(mergeSubConstraints((List<Constraint>) parsedOrConstraints, false).get(0));
                }

            }
        }

        // Text constraints are joined by single spaces; when there are none the query is the empty
        // string.
        params.setQuery(textQuery.toString());

        // Once any OR list exists, it becomes the main field constraint list and the plain AND
        // constraints move to supplemental constraints. Otherwise the AND constraints are the
        // field constraints.
        boolean or = !orConstraints.isEmpty();

        List<Constraint> constraints;

        if (or) {
             constraints = mergeSubConstraints(orConstraints, true);
        } else {
            // In AND mode only negative CSV-capable operators are merged. Example: f with a
            // negative CSV operator on values a and b becomes one constraint listing both values,
            // while two positive f constraints with the same operator stay separate.
            constraints = mergeNotSubConstraints(andConstraints);
        }

        params.setFieldConstraints(constraints);
        if (or && !andConstraints.isEmpty()) {
            // Supplemental constraints are merged with or=false, so positive CSV constraints that
            // share field and operator are joined here, unlike in the main AND list.
            params.setSupplementalConstraints(mergeSubConstraints(andConstraints, false));
        }


        List<ExtractedField> unsavedFields;
        try {
            // Fields already saved for the user, who may be null, are dropped from the extracted
            // fields. A CassandraException during that lookup is rethrown as DataSourceException.
            unsavedFields = ExtractedFieldUtil.removeSavedExtractedFields(nullableUser, extractedFields);
        } catch (CassandraException e) {
            throw new DataSourceException(e.getMessage(), e);
        }

        // The orphaned-field list is set below whatever the flag is; the flag controls only the
        // makeOrphans call.
        if (makeOrphansIfNeeded) {
            ExtractedFieldUtil.makeOrphans(params, unsavedFields);
         }

        params.setOrphanedFields(unsavedFields);
    }

    /**
     * Collects the event types named by the encoded faceting-field names and expands them through
     * the daemon service. Each value in an event-type constraint that is found in that set is
     * removed, and each match uses up its set entry. Example: faceting type A and a constraint
     * with values A, B leave the constraint with just B, and a constraint holding only A is
     * removed. If expansion fails, the error is logged and the unexpanded set is used.
     */
    private static void sanitizeAutoAddedEventTypes(LogSearchParamsHelper params) {
        Set<String> eventTypesToCull = new HashSet<>();
        for (FacetingField field : params.getFacetingFields()) {
            final FieldInfo fieldInfo = FieldInfo.fromEncodedName(field.getInternalName());
            final String eventType =  fieldInfo.getEventType();
            if (StringUtils.notEmpty(eventType)) {
                eventTypesToCull.add(eventType);
            }
        }
        // expand the EventTypes before culling
        if (!eventTypesToCull.isEmpty()) {
            Set<String> expandedEventTypes = null;
            try {
                // The daemon stub is fetched from ThriftStubsRegistry on every call; any exception
                // from the lookup or the call is caught below.
                DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(
                    ServiceName.DAEMON_SERVICE, "expandEventType");
                expandedEventTypes = stub.expandEventType(new ExpandEventTypeRequest(eventTypesToCull)).getEventTypes();
                eventTypesToCull = expandedEventTypes;
            } catch (Exception e) {
                logger.error("Failed to expand EventTypes while culling.", e);
            }
            final List<Constraint> constraints = params.getFieldConstraints();
            final Iterator<Constraint> constraintIter = constraints.iterator();
            while (constraintIter.hasNext()) {
                final Constraint constraint = constraintIter.next();
                if (LogStructUtility.isEventTypeField(constraint.getInternalName())) {
                    // The split list is edited in place through its iterator, and the constraint
                    // value is rewritten from what remains, so the list must support removal.
                    final List<String> eventTypeValues = constraint.getSplitValues();
                    final Iterator<String> eventTypeIter = eventTypeValues.iterator();
                    while(eventTypeIter.hasNext()) {
                        final String eventType = eventTypeIter.next();
                        if (eventTypesToCull.contains(eventType)) {
                            // Removing the matched type from the set means a type is culled from
                            // only the first event-type value that holds it.
                            eventTypesToCull.remove(eventType);
                            eventTypeIter.remove();
                        }
                    }
                    if (eventTypeValues.isEmpty()) {
                        constraintIter.remove();
                    } else {
                        constraint.setValue(StringUtils.joinCsvPretty(eventTypeValues));
                    }
                }
            }

            params.setFieldConstraints(constraints);
        }
    }

    private static void collectConstraintsAndExtractedFields(PIQLQuery query, List parsedConstraints, List<ExtractedField> extractedFields) {
        // The FROM clause must hold exactly one message expression. The walk starts without
        // negation at the top level.
        List<MessageItemExpr> fromItems = query.fromClause.messages;
        if (fromItems.isEmpty() || fromItems.size() > 1) {
            throw new IllegalArgumentException("Exactly one item can be in the FROM clause.");
        }

        collectQueryFields(parsedConstraints, extractedFields, fromItems.get(0), false);
    }

    private static boolean populateSpecialConstraint(Constraint c, LogSearchParamsHelper params, StringBuilder textQuery) {
        // Text constraints with MATCH or DOES_NOT_CONTAIN are not consumed; they return false and
        // stay ordinary field constraints.
        if ("text".equalsIgnoreCase(c.getInternalName()) &&
                (!c.getOperator().equals(ConstraintOperator.MATCH) &&
                 !c.getOperator().equals(ConstraintOperator.DOES_NOT_CONTAIN))) {
            if (textQuery.length() > 0) {
                textQuery.append(' ');
            }
            // A value with a space after its first character is quoted. Example: disk full after
            // an earlier term error gives error "disk full".
            if (c.getValue().indexOf(' ') > 0) {
                textQuery.append('\"');
                textQuery.append(c.getValue());
                textQuery.append('\"');
            } else {
                textQuery.append(c.getValue());
            }
            return true;
        } else if ("timestamp".equalsIgnoreCase(c.getInternalName())) {
            // Exclusive bounds are turned into inclusive milliseconds: > 1000 sets start 1001 and
            // < 2000 sets end 1999. Any other operator throws, a non-numeric value fails in
            // parseLong, and a later bound of the same kind overwrites an earlier one.
            if (c.getOperator().equals(ConstraintOperator.GREATER_OR_EQUAL)) {
                params.setStartTimeMillis(Long.parseLong(c.getValue()));
            } else if (c.getOperator().equals(ConstraintOperator.GREATER_THAN)) {
                params.setStartTimeMillis(Long.parseLong(c.getValue()) + 1);
            } else if (c.getOperator().equals(ConstraintOperator.LESS_OR_EQUAL)) {
                params.setEndTimeMillis(Long.parseLong(c.getValue()));
            } else if (c.getOperator().equals(ConstraintOperator.LESS_THAN)) {
                params.setEndTimeMillis(Long.parseLong(c.getValue()) - 1);
            } else {
                throw new IllegalArgumentException("Time constraint operator is invalid: " + c.getOperator());
            }

            return true;
        } else {
            return false;
        }
    }


    /**
     * Determines whether an "OR" FROM clause needs the ANY toggle, i.e. whether it cannot be
     * represented by a single CSV-valued constraint. That is the case as soon as an entry is not a
     * plain constraint, has a negative operator or one that does not allow CSV values, or cannot be
     * merged with the first constraint.
     *
     * @param orConstraints the entries of the OR clause
     * @return true if the ANY toggle is required
     */
    private static boolean requiresAnyToggle(List orConstraints) {
        // Each eligible constraint is compared only against the first eligible one. An empty list
        // returns false. Example: host CONTAINS a OR host STARTS_WITH b gives false, while host
        // CONTAINS a OR app CONTAINS b gives true.
        Constraint first = null;
        for (Object obj : orConstraints) {
            if (obj instanceof Constraint) {
                Constraint c = (Constraint) obj;
                if (!c.getOperator().getIsNegativeOperator() && c.getOperator().getCsvAllowed()) {
                    if (first == null) {
                        first = c;
                    } else {
                        if (!orConstraintCanBeMerged(first, c)) {
                            return true;
                        }
                    }

                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    private static boolean orConstraintCanBeMerged(Constraint c1, Constraint c2) {
        // Field names must match exactly. Operators must be equal or be the CONTAINS / STARTS_WITH
        // pair in either order.
        if (!c2.getInternalName().equals(c1.getInternalName())) {
            return false;
        }
        ConstraintOperator op1 = c1.getOperator();
        ConstraintOperator op2 = c2.getOperator();
        if (op2 != op1) {
            if ((op2 != ConstraintOperator.CONTAINS || op1 != ConstraintOperator.STARTS_WITH)
                    && (op1 != ConstraintOperator.CONTAINS || op2 != ConstraintOperator.STARTS_WITH)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Calls {@link #constructConstraintMap(List)} and then merges each entry in the
     * resulting map whose operator allows CSV values into a single {@link Constraint} by using
     * {@link com.vmware.loginsight.commons.StringUtils#joinCsvPretty(Iterable) StringUtils::joinCsvPretty}.
     * When <b>or</b> is set, entries with a negative operator are kept unmerged.
     *
     * @param subConstraints the constraints to merge
     * @param or whether the constraints are combined by OR rather than AND
     * @return the merged constraints
     */
    protected static List<Constraint> mergeSubConstraints(List<Constraint> subConstraints, boolean or) {
        Map<Pair<String, ConstraintOperator>, List<Constraint>> map = constructConstraintMap(subConstraints);

        List<Constraint> mergedConstraints = new ArrayList<>();
        for (Map.Entry<Pair<String, ConstraintOperator>, List<Constraint>> entry : map.entrySet()) {
            // The first constraint's operator decides for the whole entry. After
            // constructConstraintMap, a CONTAINS entry may also hold STARTS_WITH constraints
            // converted by startsWithToContains.
            Constraint first = entry.getValue().get(0);
            if (first.getOperator().getCsvAllowed() && (!or || !first.getOperator().getIsNegativeOperator())) {
                // The merged constraint is a copy of the first constraint with only its value
                // replaced. A single-member entry is copied unchanged, while entries that are not
                // merged are added as the original objects.
                Constraint merged = new Constraint(first);
                if (entry.getValue().size() > 1) {
                    List<String> vals = new ArrayList<>();
                    for (Constraint c : entry.getValue()) {
                        vals.add(c.getValue());
                    }
                    merged.setValue(StringUtils.joinCsvPretty(vals));
                }
                mergedConstraints.add(merged);
            } else {
                mergedConstraints.addAll(entry.getValue());
            }
        }
        return mergedConstraints;
    }

    /**
     * Calls {@link #constructConstraintMap(List)} and then merges each entry in the
     * resulting map whose operator is negative and allows CSV values into a single {@link Constraint} by using
     * {@link com.vmware.loginsight.commons.StringUtils#joinCsvPretty(Iterable) StringUtils::joinCsvPretty}.
     *
     * @param subConstraints the constraints to merge
     * @return the merged constraints
     */
    protected static List<Constraint> mergeNotSubConstraints(List<Constraint> subConstraints) {
        Map<Pair<String, ConstraintOperator>, List<Constraint>> map = constructConstraintMap(subConstraints);

        List<Constraint> mergedConstraints = new ArrayList<>();
        for (Map.Entry<Pair<String, ConstraintOperator>, List<Constraint>> entry : map.entrySet()) {
            Constraint first = entry.getValue().get(0);
            // Positive operators and operators without CSV support keep every constraint separate;
            // only negative CSV-capable entries are collapsed into one copy.
            if (first.getOperator().getCsvAllowed() && first.getOperator().getIsNegativeOperator()) {
                Constraint merged = new Constraint(first);
                if (entry.getValue().size() > 1) {
                    List<String> vals = new ArrayList<>();
                    for (Constraint c : entry.getValue()) {
                        vals.add(c.getValue());
                    }
                    merged.setValue(StringUtils.joinCsvPretty(vals));
                }
                mergedConstraints.add(merged);
            } else {
                mergedConstraints.addAll(entry.getValue());
            }
        }
        return mergedConstraints;
    }

    /**
     * Constructs a map from a given list containing the mapping: (field name, operator) --> lists of constraints
     * having that name & operator.
     *
     * @param subConstraints the constraints to group
     * @return the grouped constraints, in insertion order
     */
    private static Map<Pair<String, ConstraintOperator>, List<Constraint>> constructConstraintMap(List<Constraint> subConstraints) {
        // LinkedHashMap keeps the field/operator pairs in the order first seen, so the merged
        // output follows the input order. Grouping must finish before the starts-with combination
        // step, because that step looks up the matching contains entry.
        Map<Pair<String, ConstraintOperator>, List<Constraint>> map = new LinkedHashMap<>();

        for (Constraint c : subConstraints) {
            Pair<String, ConstraintOperator> key = new Pair<String, ConstraintOperator>(c.getInternalName(), c.getOperator());
            List<Constraint> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>();
                map.put(key, list);
            }
            list.add(c);
        }
        combineContainsAndStartsWithOperatorsIfNecessary(map);

        return map;
    }

    /**
     * Moves each STARTS_WITH entry into the CONTAINS entry of the same field, and each
     * NOT_STARTS_WITH entry into the DOES_NOT_CONTAIN entry, converting the constraints with
     * startsWithToContains. A starts-with entry with no matching contains entry is kept as it is.
     */
    private static void combineContainsAndStartsWithOperatorsIfNecessary(
        Map<Pair<String, ConstraintOperator>, List<Constraint>> map) {

        Iterator<Map.Entry<Pair<String, ConstraintOperator>, List<Constraint>>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Pair<String, ConstraintOperator>, List<Constraint>> entry = iter.next();
            String internalName = entry.getKey().getFirst();
            ConstraintOperator op = entry.getKey().getSecond();
            List<Constraint> constraints = entry.getValue();

            if (op == ConstraintOperator.STARTS_WITH || op == ConstraintOperator.NOT_STARTS_WITH) {
                ConstraintOperator operatorToMergeWith =
                    op == ConstraintOperator.NOT_STARTS_WITH ? ConstraintOperator.DOES_NOT_CONTAIN :
                        ConstraintOperator.CONTAINS;
                // Adding to the other entry's list does not change the map's structure, so the
                // iteration stays valid.
                List<Constraint> containsOpConstraints = map.get(new Pair<>(internalName, operatorToMergeWith));

                if (containsOpConstraints != null) {
                    for (Constraint c : constraints) {
                        containsOpConstraints.add(Constraint.startsWithToContains(c));
                    }
                    // The entry is removed through the iterator because the map is being iterated.
                    // A direct map.remove here would break the iteration.
                    iter.remove();
                }
            }
        }
    }


    /**
     * This method will try to read the PiqlParser's AST and find those fields that can be represented
     * as {@link Constraint} and/or {@link ExtractedField} objects.  The fields are
     * recursively added to the mutable arguments:
     * <ul>
     *     <li>constraints: any List implementation that can contain other Lists and/or Constraint objects.</li>
     *     <li>extractedFields: list to contain the parsed {@link ExtractedField}</li>
     * </ul>
     * <p>
     * An OR expression at the top level is collected into a nested list in {@code constraints};
     * AND and NOT expressions are split further, the right side of a NOT being negated.
     *
     * @param constraints the list receiving constraints and nested lists
     * @param extractedFields the list receiving extracted fields
     * @param item the expression to read
     * @param not whether the expression is negated
     */
    protected static void collectQueryFields(List constraints, List<ExtractedField> extractedFields,
        MessageItemExpr item, boolean not) {
        if (item instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr bmie = (BoolMessageItemExpr) item;
            // A whole OR subtree becomes one nested list, however deep it is. Other operators
            // split into their operands, the left one always collected without negation.
            if (Operations.BoolOp.OR.equals(bmie.op)) {
                List levelTwoConstraints = new ArrayList();

                collectLevelTwoFields(levelTwoConstraints, bmie, false, extractedFields);

                constraints.add(levelTwoConstraints);
            } else {
                if (bmie.left != null) {
                    collectQueryFields(constraints, extractedFields, bmie.left, false);
                }
                if (bmie.right != null) {
                    collectQueryFields(constraints, extractedFields, bmie.right, Operations.BoolOp.NOT.equals(bmie.op));
                }
            }
        } else if (item instanceof ItemFieldExpr) {
            constraintFromItemFieldExpr((ItemFieldExpr) item, constraints, extractedFields, not);
        } else if (item instanceof Function1Expr) {
            constraintFromFunction1Expr((Function1Expr) item, constraints, extractedFields, not);
        } else {
            // Any other expression type at the top level is rejected, whereas the level-two and
            // level-three walks ignore unknown types.
            throw new IllegalArgumentException("FROM field is invalid: " + item);
        }
    }

    /**
     * Collects the operands of a top level OR expression. The only difference to
     * {@link #collectQueryFields(List, List, MessageItemExpr, boolean) the top level algorithm} is that:
     * <ul>
     *     <li>An AND expression whose right side is not an extracted field is collected
     *         as a flat nested list by {@link #collectLevelThreeFields(List, MessageItemExpr, boolean, List)}.
     *         An example of this is {@code A=B AND C=D}, which results in {@code {A=B,C=D}}.
     *     </li>
     *     <li>Unknown expressions are ignored instead of rejected.</li>
     * </ul>
     *
     * @param constraints the list receiving constraints and nested lists
     * @param item the expression to read
     * @param not whether the expression is negated
     * @param extractedFields the list receiving extracted fields
     */
    private static void collectLevelTwoFields(List constraints, MessageItemExpr item, boolean not, List<ExtractedField> extractedFields) {
        if (item instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr bmie = (BoolMessageItemExpr) item;
            // The non-short-circuit & means isExtractedField is evaluated for every boolean node,
            // and so compiles the right-hand regex for OR and NOT nodes too.
            if (Operations.BoolOp.AND.equals(bmie.op) & !isExtractedField(bmie.right)) {
                List<Constraint> levelThreeConstraints = new ArrayList<>();

                collectLevelThreeFields(levelThreeConstraints, bmie, false, extractedFields);

                constraints.add(levelThreeConstraints);
            } else {
                if (bmie.left != null) {
                    collectLevelTwoFields(constraints, bmie.left, false, extractedFields);
                }
                if (bmie.right != null) {
                    collectLevelTwoFields(constraints, bmie.right, Operations.BoolOp.NOT.equals(bmie.op), extractedFields);
                }
            }
        } else if (item instanceof ItemFieldExpr) {
            constraintFromItemFieldExpr((ItemFieldExpr) item, constraints, extractedFields, not);
        } else if (item instanceof Function1Expr) {
            constraintFromFunction1Expr((Function1Expr) item, constraints, extractedFields, not);
        }
    }

    // flattens nested boolean expressions into plain field constraints
    private static void collectLevelThreeFields(List<Constraint> constraints, MessageItemExpr item, boolean not, List<ExtractedField> extractedFields) {
        // Every boolean operator is treated the same here, so the group is flat. Only
        // ItemFieldExpr leaves produce constraints; function expressions and other types are
        // skipped.
        if (item instanceof BoolMessageItemExpr) {
            BoolMessageItemExpr bmie = (BoolMessageItemExpr) item;
            if (bmie.left != null) {
                collectLevelThreeFields(constraints, bmie.left, false, extractedFields);
            }
            if (bmie.right != null) {
                collectLevelThreeFields(constraints, bmie.right, Operations.BoolOp.NOT.equals(bmie.op), extractedFields);
            }
        } else if (item instanceof ItemFieldExpr) {
            constraintFromItemFieldExpr((ItemFieldExpr) item, constraints, extractedFields, not);
        }
    }

    private static void constraintFromItemFieldExpr(ItemFieldExpr ife, List<Constraint> constraints, List<ExtractedField> extractedFields,
        boolean not) {
        // The comparison operator is mapped from its PIQL text, with CONTAINS passed as the
        // fallback.
        ConstraintOperator op = ConstraintOperator.fromOperatorString(Operations.toString(ife.getOp()),
            ConstraintOperator.CONTAINS);

        Constraint constraint = new Constraint();
        constraint.setInternalName(ife.getField());
        Object valueObject = ife.getValue().getValue();
        String value = valueObject.toString();

        // For an event-type field with a set value, the entries are joined with ", ", and one
        // character is stripped from each end of any entry that starts with a double quote.
        // Example: the entries "A" (quoted) and B give the value A, B.
        if (LogStructUtility.isEventTypeField(ife.getField()) && ife.getValue().getKind() == Value.Kind.SET) {
            @SuppressWarnings("unchecked")
            Set<String> values = (Set<String>)valueObject;

            if (values.isEmpty()) {
                Plugin plugin = ife.getValue().getPlugin();

                // An empty set is accepted only when it came from the EventTypes expandPattern
                // plugin with arguments. In that case the literal event_type_not_available becomes
                // the value; otherwise the constraint is dropped and logged.
                if (plugin != null && plugin.getFullName().equals(EventTypes.class.getName() + ".expandPattern")) {
                    Value[] vArgs = plugin.getVArguments();
                    if (vArgs != null && vArgs.length > 0) {
                        value = "event_type_not_available";
                    } else {
                        logger.error("EventType expandPattern constraint with no arguments. Constraint ignored.");
                        return;
                    }
                } else {
                    logger.error("EventType constraint with no values and no usable plugin. Constraint ignored.");
                    return;
                }
            } else {
                value = "";
                for (String quotedValue : values) {
                    if (StringUtils.notEmpty(value)) {
                        value += ", ";
                    }

                    if (quotedValue.charAt(0) == '\"') {
                        quotedValue = quotedValue.substring(1, quotedValue.length() - 1);
                    }
                    value += quotedValue;
                }
            }

        } else if (op.equals(ConstraintOperator.MATCH)) {
            // An invalid regex is logged and treated as having no extractables, so it falls
            // through to become an ordinary MATCH constraint.
            List<String> regexFields = null;
            try {
                RegexFieldExtractor.CompiledPattern pattern =
                    RegexFieldExtractor.CompiledPattern.getInstance(ife.getField(), value);
                regexFields = pattern.getExtractables();
            } catch (Exception e) {
                logger.error("Invalid regex definition: " + value);
                regexFields = new ArrayList<>();
            }
            // A regex with exactly one extractable becomes an ExtractedField instead of a
            // constraint and returns early. Zero or several extractables, or a null
            // extractedFields list, keep it as a MATCH constraint.
            if (extractedFields != null && regexFields.size() == 1) {
                ExtractedField field = new ExtractedField();
                // the field is named after the single extractable of the regex
                field.setInternalName(regexFields.get(0));
                List<String> components = RegexFieldExtractor.getAllRegexComponents(value);
                // The components are read by position: 0 is the text before the field, 2 the field
                // regex and 3 the text after it.
                String regex = components.get(2);
                String preContext = components.get(0);
                String postContext = components.get(3);
                ExtractedFieldPreset regexPreset = ExtractedFieldPreset.presetForRegex(regex);
                // The raw regex is stored only when no known preset matches it; the preset is
                // recorded either way.
                if (regexPreset == ExtractedFieldPreset.CUSTOM) {
                    field.setCustomRegex(regex);
                }
                field.setPreContext(preContext);
                field.setPostContext(postContext);
                field.setRegexPreset(regexPreset);
                extractedFields.add(field);
                return;
            }
        }

        if (op.equals(ConstraintOperator.CONTAINS)) {
            boolean isMessageText = LogStructUtility.isMessageTextField(constraint.getInternalName());
            // On fields other than message text, a trailing star turns CONTAINS into STARTS_WITH.
            // Example: web* becomes STARTS_WITH web, while message text keeps the star.
            if (!isMessageText && value.endsWith("*")) {
                value = value.substring(0, value.length() - 1);
                op = ConstraintOperator.STARTS_WITH;
            }
        }

        // _index gets set and glob operators instead. This runs after the star rewrite, so web* on
        // _index is already STARTS_WITH and is not turned into GLOB_PATTERN.
        if (ife.getField().equals("_index")) {
            switch (op) {
            case IS:
                op = ConstraintOperator.IN; break;
            case IS_NOT:
                op = ConstraintOperator.NOT_IN; break;
            case CONTAINS:
                op = ConstraintOperator.GLOB_PATTERN; break;
            default:
            }
        }

        constraint.setValue(value);
        // Negation is applied last, so it reverses the operator after the _index mapping; a
        // negated IS on _index becomes the reverse of IN.
        constraint.setOperator(not ? op.reverseOperator() : op);

        constraints.add(constraint);
    }

    private static boolean isExtractedField(MessageItemExpr expr) {
        if (expr instanceof ItemFieldExpr) {
            ItemFieldExpr ife = (ItemFieldExpr) expr;
            // The value is converted to a string before the operator is checked, even though only
            // MATCH expressions use it.
            String value = ife.getValue().getValue().toString();

            // Returns true only for a MATCH whose regex compiles and has exactly one extractable,
            // the same test the MATCH branch of constraintFromItemFieldExpr uses.
            if (ife.getOp().equals(Operations.CompOp.MATCH)) {
                List<String> regexFields = null;
                try {
                    RegexFieldExtractor.CompiledPattern pattern =
                        RegexFieldExtractor.CompiledPattern.getInstance(ife.getField(), value);
                    regexFields = pattern.getExtractables();
                    if(regexFields.size() !=1){
                        return false;
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    logger.error("Invalid regex definition: " + value);
                    return false;
                }
            }
        }
        return false;
    }

    private static void constraintFromFunction1Expr(Function1Expr fe, List<Constraint> constraints, List<ExtractedField> extractedFields,
        boolean not) {
        // The unary function name is mapped to an operator with null as the fallback, so unknown
        // functions are skipped silently. The value is empty because a unary test has no operand.
        ConstraintOperator op = ConstraintOperator.fromOperatorString(fe.function1.toString(), null);
        if (op == null) {
            return;
        }
        Constraint constraint = new Constraint();
        constraint.setInternalName(fe.field);
        constraint.setOperator(not ? op.reverseOperator() : op);
        constraint.setValue("");
        constraints.add(constraint);
    }
}
