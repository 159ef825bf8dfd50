/*
 * Turns a PIQL query string into a LogSearchParamsHelper that describes the same search as
 * form-style parameters. constructFromPiql parses the string and requires exactly one select item.
 * It then fills in the group-by settings and walks the single FROM expression to collect
 * constraints and regex-extracted fields. Last, it removes event-type constraint values already
 * carried by faceting fields. The walk builds a mixed list: a Constraint for each top-level AND
 * term, and a nested list for each OR group, with deeper lists for AND groups inside an OR.
 * populateConstraints turns that list into a text query, a time range, field constraints with an
 * ALL or ANY toggle, and supplemental constraints, merging same-field, same-operator constraints
 * into comma-separated values.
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
import com.vmware.loginsight.piql.plugins.EventTypes;
import com.vmware.loginsight.piql0.BoolMessageItemExpr;
import com.vmware.loginsight.piql0.Function1Expr;
import com.vmware.loginsight.piql0.GroupByExpr;
import com.vmware.loginsight.piql0.ItemFieldExpr;
import com.vmware.loginsight.piql0.MessageItemExpr;
import com.vmware.loginsight.piql0.Operations;
import com.vmware.loginsight.piql0.OrderByItem;
import com.vmware.loginsight.piql0.PIQLQuery;
import com.vmware.loginsight.piql0.Plugin;
import com.vmware.loginsight.piql0.SelectFieldItem;
import com.vmware.loginsight.piql0.SelectItem;
import com.vmware.loginsight.piql0.Value;
import com.vmware.loginsight.piql0.parser.PIQLParser;
import com.vmware.loginsight.piql0.regex.RegexFieldExtractor;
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

/**
 * Helper class to copy PIQL statement into metadata parameters.
 */
public class LogSearchParamsBuilderDeprecated {

   private static final Logger logger = CustomLogger.getLogger(LogSearchParamsBuilderDeprecated.class);

   /**
    * Defaults makeOrphansIfNeeded to true and ignoreExtractedFields to false.
    */
   public static LogSearchParamsHelper constructFromPiql(String queryString, User nullableUser) {
      return constructFromPiql(queryString, nullableUser, true);
   }

   /**
    * Keeps extracted-field handling on; only the orphaning choice is passed through.
    */
   public static LogSearchParamsHelper constructFromPiql(String queryString, User nullableUser, boolean makeOrphansIfNeeded) throws IllegalArgumentException {
      return constructFromPiql(queryString, nullableUser, makeOrphansIfNeeded, false);
   }

   /**
    * A null string, a parse failure or a select clause without exactly one item all raise
    * IllegalArgumentException. Parser exceptions are wrapped so callers handle a single exception
    * type.
    */
   public static LogSearchParamsHelper constructFromPiql(String queryString, User nullableUser, boolean makeOrphansIfNeeded, boolean ignoreExtractedFields) throws IllegalArgumentException {

      if (queryString == null) {
         throw new IllegalArgumentException("Null PIQL string can't be parsed for ParamsHelper");
      }

      PIQLQuery query = null;
      try {
         query = PIQLParser.parse(queryString);
      } catch (Exception e) {
         throw new IllegalArgumentException(e);
      }

      LogSearchParamsHelper params = new LogSearchParamsHelper();

      // Cleared first so that only a timestamp entry in GROUP BY, handled in populateGroupBy, can
      // turn time grouping on.
      params.setShouldGroupByTime(false);

      List<SelectItem> selectItems = query.selectClause.items;
      if (selectItems.isEmpty() || selectItems.size() > 1) {
         throw new IllegalArgumentException("Exactly one item can be in the SELECT clause.");

      }

      // The cast requires the single select item to be a field item; any other SelectItem subtype
      // ends in a ClassCastException.
      SelectFieldItem selectField = (SelectFieldItem)selectItems.get(0);
      if (selectField.aggrFunc != null) {
         // COUNT is passed as the fallback for an aggregate name that PiqlFunction does not
         // recognise.
         PiqlFunction func = PiqlFunction.fromPiqlString(selectField.aggrFunc.toString(), PiqlFunction.COUNT);
         params.setPiqlFunctionGroups(new PiqlFunctionGroupList(func, selectField.field));
      }

      // The order matters: sanitizeAutoAddedEventTypes reads the field constraints that
      // populateConstraints has just stored.
      populateGroupBy(params, query);

      populateConstraints(params, query, nullableUser, makeOrphansIfNeeded, ignoreExtractedFields);

      sanitizeAutoAddedEventTypes(params);

      return params;
   }

   /**
    * Without GROUP BY, group-by fields are cleared and only the first ORDER BY item's direction
    * becomes the event sort order. With GROUP BY, a timestamp entry switches on time grouping
    * instead of becoming a field. Every other entry becomes a GroupByField that carries a fixed
    * bucket size, a custom bucket list, or neither.
    */
   private static void populateGroupBy(LogSearchParamsHelper params, PIQLQuery query) {
      if (query.groupByClause == null) {
         params.setGroupByFields(null);
         if (query.orderByClause != null) {
            OrderByItem orderByItem = query.orderByClause.items.iterator().next();
            params.setEventSortOrder(orderByItem.direction.toPiqlOrderDirection());
         }
      } else {
         // Created lazily, so a GROUP BY that names only timestamp leaves group-by fields null,
         // the same as having no GROUP BY at all.
         List<GroupByField> groupByFields = null;
         for (GroupByExpr.GroupField f : query.groupByClause.fields) {
            String fieldName = f.field;
            if ("timestamp".equalsIgnoreCase(fieldName)) {
               // a sentinel bucket size means the results are not grouped by time
               if(!(f.bucketSize!=null && Math.round(f.bucketSize.doubleValue()) == 9223372036828800000L)){
                  // Reached for a timestamp group with no bucket size, or with any bucket size
                  // other than the sentinel.
                  params.setShouldGroupByTime(true);
               }
            } else {
               if (groupByFields == null) {
                  groupByFields = new ArrayList<>();
               }
               GroupByField groupByField = new GroupByField();
               groupByField.setInternalName(fieldName);
               // fixed bucket size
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
    * Runs the same FROM-clause walk as constructFromPiql but keeps only the extracted fields and
    * throws the constraints away. A parse failure is logged with the query text and then rethrown
    * as IllegalArgumentException.
    */
   public static List<ExtractedField> getExtractedFields(String queryString) {
      PIQLQuery query = null;
      try {
         query = PIQLParser.parse(queryString);
      } catch (Exception e) {
         logger.error("Failed to parse PIQL: " + queryString);
         throw new IllegalArgumentException(e);
      }
      List<ExtractedField> extractedFields = new ArrayList<>();
      collectConstraintsAndExtractedFields(query, new ArrayList(), extractedFields);
      return extractedFields;
   }

   /**
    * Splits the collected constraints into four outputs: free text and time bounds, which go
    * directly into params, plus AND and OR field constraints. When any OR group cannot collapse
    * into one comma-separated constraint, the search switches to ANY mode. The OR members then
    * become the main field constraints and the AND members become supplemental ones. Extracted
    * fields found in MATCH terms are finally reduced to the unsaved ones and recorded as orphans.
    */
   private static void populateConstraints(LogSearchParamsHelper params,
         PIQLQuery query,
         User nullableUser,
         boolean makeOrphansIfNeeded,
         boolean ignoreExtractedFields) {

      // Raw list holding, per top-level AND term, either a Constraint or a List for an OR group
      // (see collectQueryFields).
      List parsedConstraints = new ArrayList();
      List<ExtractedField> extractedFields = new ArrayList<>();
      collectConstraintsAndExtractedFields(query, parsedConstraints, extractedFields);

      StringBuilder textQuery = new StringBuilder();
      List<Constraint> andConstraints = new ArrayList<>();
      List<Constraint> orConstraints = new ArrayList<>();

      // Timestamp constraints handled in populateSpecialConstraint then supply the start and end
      // milliseconds for this custom range.
      params.setDateFilterPreset(DateFilterPreset.CUSTOM); // start by assuming custom range
      for (Object parsedAndConstraints: parsedConstraints) {
         if (parsedAndConstraints instanceof Constraint) {
            Constraint c = (Constraint)parsedAndConstraints;
            // Text and timestamp constraints are consumed into the query text and time range and
            // never become field constraints.
            if (!populateSpecialConstraint(c, params, textQuery)) {
               andConstraints.add(c);
            }
         }
         else {
            List parsedOrConstraints = (List)parsedAndConstraints;

            // Example: (host contains a OR host contains b) needs no toggle and collapses below
            // into one constraint, host contains "a, b", on the AND list. (host contains a OR app
            // contains b) compares two different fields, so it sets ANY and both constraints go to
            // orConstraints. Nested lists (AND groups inside the OR) are merged on their own
            // before being added.
            boolean any = requiresAnyToggle(parsedOrConstraints);
            if (any) {
               params.setConstraintToggle(ConstraintToggleType.ANY);
               for (Object parsedOrConstraint: parsedOrConstraints) {
                  if (parsedOrConstraint instanceof Constraint) {
                     orConstraints.add((Constraint) parsedOrConstraint);
                  } else {
                     List<Constraint> orNotSubclause = (List<Constraint>) parsedOrConstraint;
                     orConstraints.addAll(mergeSubConstraints(orNotSubclause, false));
                  }
               }
            } else {
               // requiresAnyToggle has ensured every member shares one field and a compatible
               // operator. After STARTS_WITH is folded into CONTAINS, the merge therefore yields a
               // single entry, taken with get(0).
               andConstraints.add(mergeSubConstraints((List<Constraint>)parsedOrConstraints, false).get(0));
            }
         }
      }

      params.setQuery(textQuery.toString());

      List<Constraint> constraints;
      // OR constraints are merged with or=true, which keeps negative operators separate. AND
      // constraints merge only their negative operators, through mergeNotSubConstraints.
      boolean or = !orConstraints.isEmpty();
      if (or) {
         constraints = mergeSubConstraints(orConstraints, true);
      } else {
         constraints = mergeNotSubConstraints(andConstraints);
      }

      params.setFieldConstraints(constraints);

      // In ANY mode the AND constraints still apply, but they are stored separately as
      // supplemental constraints, merged with or=false.
      if (or && !andConstraints.isEmpty()) {
         params.setSupplementalConstraints(mergeSubConstraints(andConstraints, false));
      }

      if (!ignoreExtractedFields) {
         // these extracted fields could be one of the saved extracted fields for the user, in which case we need to remove
         // from our "orphaned" extracted fields list
         List<ExtractedField> unsavedFields;
         try {
            // The storage exception is rethrown as a DataSourceException that keeps the original
            // message and cause.
            unsavedFields = ExtractedFieldUtil.removeSavedExtractedFields(nullableUser, extractedFields);
         } catch (CassandraException e) { throw new DataSourceException(e.getMessage(), e); }

         if (makeOrphansIfNeeded) {
            // The orphaned-field list is set below whether or not makeOrphans runs.
            ExtractedFieldUtil.makeOrphans(params, unsavedFields);
         }

         // Set all remaining unsaved extracted fields as "orphaned"
         params.setOrphanedFields(unsavedFields);
      }
   }

   /**
    * Collects the event types encoded in faceting field names and asks the daemon service, through
    * a Thrift stub, to expand them. It then deletes each of those event types from event-type
    * field constraints, one occurrence each. A constraint whose values all go is dropped;
    * otherwise its value is rebuilt from what remains. Does nothing when no faceting field carries
    * an event type.
    */
   private static void sanitizeAutoAddedEventTypes(LogSearchParamsHelper params) {
      Set<String> eventTypesToCull = new HashSet<String>();

      for (FacetingField field : params.getFacetingFields()) {
         String eventType = FieldInfo.fromEncodedName(field.getInternalName()).getEventType();
         if (StringUtils.notEmpty(eventType)) {
            eventTypesToCull.add(eventType);
         }
      }

      if (!eventTypesToCull.isEmpty()) {
         // translate into nice eventTypes, if possible
         Set<String> expandedEventTypes = null;
         try {
            DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "expandEventType");
            expandedEventTypes = stub.expandEventType(new ExpandEventTypeRequest(eventTypesToCull)).getEventTypes();
            // Replaced only after a successful call; if the call fails, the unexpanded names from
            // the faceting fields are matched instead.
            eventTypesToCull = expandedEventTypes;
         }
         catch (Exception e) {
            // Log and continue; not a fatal error
            logger.error("Failed to expand EventTypes while culling.", e);
         }

         // Constraints are edited in place through iterators, then the list is stored back in
         // params.
         List<Constraint> constraints = params.getFieldConstraints();
         Iterator<Constraint> constraintIter = constraints.iterator();
         while (constraintIter.hasNext()) {
            Constraint constraint = constraintIter.next();
            if (LogStructUtility.isEventTypeField(constraint.getInternalName())) {
               // Example: values a, b, c with a cull set of {b} leave "a, c". Because b is also
               // removed from the set, a later constraint listing b keeps it.
               List<String> eventTypeValues = constraint.getSplitValues();
               Iterator<String> eventTypeIter = eventTypeValues.iterator();
               while (eventTypeIter.hasNext()) {
                  String eventType = eventTypeIter.next();
                  if (eventTypesToCull.contains(eventType)) {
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

   /**
    * Precondition: exactly one FROM message, otherwise IllegalArgumentException. The walk starts
    * with no negation.
    */
   private static void collectConstraintsAndExtractedFields(PIQLQuery query, List parsedConstraints, List<ExtractedField> extractedFields) {
      List<MessageItemExpr> fromItems = query.fromClause.messages;
      if (fromItems.isEmpty() || fromItems.size() > 1) {
         throw new IllegalArgumentException("Exactly one item can be in the FROM clause.");
      }

      collectQueryFields(parsedConstraints, extractedFields, fromItems.get(0), false);
   }

   /**
    * Returns true when the constraint was consumed. Text constraints, except MATCH and
    * DOES_NOT_CONTAIN, are appended to the free-text query, space-separated. Values with a space
    * after the first character are quoted, so foo then bar baz gives: foo "bar baz". For
    * timestamps, inclusive bounds are used as is and strict bounds move by one millisecond: > 1000
    * gives start 1001, and < 2000 gives end 1999. Any other timestamp operator throws, and a
    * non-numeric value fails in Long.parseLong.
    */
   private static boolean populateSpecialConstraint(Constraint c, LogSearchParamsHelper params, StringBuilder textQuery) {
      if ("text".equalsIgnoreCase(c.getInternalName())
            && !c.getOperator().equals(ConstraintOperator.MATCH)
            && !c.getOperator().equals(ConstraintOperator.DOES_NOT_CONTAIN)) {

         if (textQuery.length() > 0) {
            textQuery.append(' ');
         }
         if (c.getValue().indexOf(' ') > 0) {
            textQuery.append('"').append(c.getValue()).append('"');
         } else {
            textQuery.append(c.getValue());
         }
         return true;
      } else if ("timestamp".equalsIgnoreCase(c.getInternalName())) {
         if (c.getOperator().equals(ConstraintOperator.GREATER_OR_EQUAL)) {
            params.setStartTimeMillis(Long.parseLong(c.getValue()));
         } else if (c.getOperator().equals(ConstraintOperator.GREATER_THAN)) {
            params.setStartTimeMillis(Long.parseLong(c.getValue())+1);
         } else if (c.getOperator().equals(ConstraintOperator.LESS_OR_EQUAL)) {
            params.setEndTimeMillis(Long.parseLong(c.getValue()));
         } else if (c.getOperator().equals(ConstraintOperator.LESS_THAN)) {
            params.setEndTimeMillis(Long.parseLong(c.getValue())-1);
         } else {
            throw new IllegalArgumentException("Time constraint operator is invalid: "+c.getOperator());
         }
         return true;
      }
      return false;
   }

   /**
    * Returns false for an empty list. It returns true on the first nested list, negative operator,
    * non-CSV operator, or constraint that cannot merge with the first plain constraint seen.
    */
   private static boolean requiresAnyToggle(List orConstraints) {
      // If any item in orConstraints is a nested orNotSubClause, we need 'any' mode.
      // If any two constraints in orConstraints can't be merged (because of operator or metric name diffs) we need 'any' mode.
      Constraint first = null;
      for (Object obj : orConstraints) {
         if (obj instanceof Constraint) {
            Constraint c = (Constraint)obj;
            if (c.getOperator().getIsNegativeOperator() || !c.getOperator().getCsvAllowed()) {
               return true;
            }
            if (first == null) {
               first = c;
            } else if (!orConstraintCanBeMerged(first, c)) {
               return true;
            }
         } else {
            return true;
         }
      }
      return false;
   }

   /**
    * Mergeable means the same internal name and either the same operator or a CONTAINS/STARTS_WITH
    * pair in either order.
    */
   private static boolean orConstraintCanBeMerged(Constraint c1, Constraint c2) {
      if (!c2.getInternalName().equals(c1.getInternalName())) return false;

      ConstraintOperator op1 = c1.getOperator();
      ConstraintOperator op2 = c2.getOperator();
      if ((op2 == op1
            || (op2 == ConstraintOperator.CONTAINS && op1 == ConstraintOperator.STARTS_WITH)
            || (op1 == ConstraintOperator.CONTAINS && op2 == ConstraintOperator.STARTS_WITH))) {
         return true;
      }

      return false;
   }

   /**
    * Groups constraints by field and operator in first-seen order. Each group whose operator
    * allows CSV becomes one copy of its first constraint whose value joins all members' values.
    * Groups with a non-CSV operator, and negative groups when or is true, are passed through
    * member by member. Example: host contains a, host contains b, app is x gives a host contains
    * constraint holding a and b, then app is x. A one-member group is still copied, not reused.
    */
   protected static List<Constraint> mergeSubConstraints(List<Constraint> subConstraints, boolean or) {
      Map<Pair<String, ConstraintOperator>, List<Constraint>> map = constructConstraintMap(subConstraints);
      List<Constraint> mergedConstraints = new ArrayList<>();

      for (Map.Entry<Pair<String, ConstraintOperator>, List<Constraint>> entry : map.entrySet()) {
         Constraint first = entry.getValue().get(0);
         if (!first.getOperator().getCsvAllowed() || (or && first.getOperator().getIsNegativeOperator())) {
            // TODO: merge multiple equals, maybe merge "<" or ">" if one is just lower or higher?
            mergedConstraints.addAll(entry.getValue());
         } else {
            Constraint merged = new Constraint(first);
            if (entry.getValue().size() > 1) {
               List<String> vals = new ArrayList<>();
               for (Constraint c : entry.getValue()) {
                  vals.add(c.getValue());
               }
               merged.setValue(StringUtils.joinCsvPretty(vals));
            }
            mergedConstraints.add(merged);
         }
      }

      return mergedConstraints;
   }

   /**
    * The negative-only counterpart of mergeSubConstraints: only negative operators that allow CSV
    * are merged. Positive constraints pass through one by one, so two host contains terms stay as
    * two constraints.
    */
   protected static List<Constraint> mergeNotSubConstraints(List<Constraint> subConstraints) {
      Map<Pair<String, ConstraintOperator>, List<Constraint>> map = constructConstraintMap(subConstraints);
      List<Constraint> mergedConstraints = new ArrayList<>();

      for (Map.Entry<Pair<String, ConstraintOperator>, List<Constraint>> entry : map.entrySet()) {
         Constraint first = entry.getValue().get(0);
         if (!first.getOperator().getCsvAllowed() || !first.getOperator().getIsNegativeOperator()) {
            // TODO: merge multiple equals, maybe merge "<" or ">" if one is just lower or higher?
            mergedConstraints.addAll(entry.getValue());
         } else {
            Constraint merged = new Constraint(first);
            if (entry.getValue().size() > 1) {
               List<String> vals = new ArrayList<>();
               for (Constraint c : entry.getValue()) {
                  vals.add(c.getValue());
               }
               merged.setValue(StringUtils.joinCsvPretty(vals));
            }
            mergedConstraints.add(merged);
         }
      }

      return mergedConstraints;
   }

   /**
    * A LinkedHashMap keeps the groups in the order each field and operator first appears, so
    * merged output follows query order.
    */
   private static Map<Pair<String, ConstraintOperator>, List<Constraint>> constructConstraintMap(List<Constraint> subConstraints) {
      Map<Pair<String, ConstraintOperator>, List<Constraint>> map = new LinkedHashMap<>();

      for (Constraint c : subConstraints) {
         Pair<String, ConstraintOperator> key = new Pair(c.getInternalName(), c.getOperator());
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
    * Folds a field's STARTS_WITH group into its CONTAINS group, and NOT_STARTS_WITH into
    * DOES_NOT_CONTAIN, converting each member with startsWithToContains. This happens only when
    * the target group exists; otherwise the starts-with group stays as it is.
    */
   private static void combineContainsAndStartsWithOperatorsIfNecessary(Map<Pair<String, ConstraintOperator>, List<Constraint>> map) {
      Iterator<Map.Entry<Pair<String, ConstraintOperator>, List<Constraint>>> iter = map.entrySet().iterator();
      while (iter.hasNext()) {
         Map.Entry<Pair<String, ConstraintOperator>, List<Constraint>> entry = iter.next();
         String internalName = entry.getKey().getFirst();
         ConstraintOperator op = entry.getKey().getSecond();
         List<Constraint> constraints = entry.getValue();

         if (op == ConstraintOperator.STARTS_WITH || op == ConstraintOperator.NOT_STARTS_WITH) {
            ConstraintOperator operatorToMergeWith = op == ConstraintOperator.NOT_STARTS_WITH ? ConstraintOperator.DOES_NOT_CONTAIN : ConstraintOperator.CONTAINS;
            List<Constraint> containsOpConstraints = map.get(new Pair<String, ConstraintOperator>(internalName, operatorToMergeWith));
            if (containsOpConstraints != null) {
               for (Constraint c: constraints) {
                  containsOpConstraints.add(Constraint.startsWithToContains(c));
               }
               // Removal goes through the iterator. Adding to the other group's list only changes
               // a value, not the map's keys.
               iter.remove();
            }
         }
      }
   }

   /**
    * Top level of the walk. An OR node becomes one nested list built by collectLevelTwoFields. Any
    * other boolean node is flattened into the same list, and the right side of a NOT node is
    * negated. The incoming flag reaches only leaf constraints, and left children always start
    * un-negated. Unknown node types throw.
    */
   protected static void collectQueryFields(List constraints, List<ExtractedField> extractedFields, MessageItemExpr item, boolean not) {
      if (item instanceof BoolMessageItemExpr) {
         BoolMessageItemExpr bmie = (BoolMessageItemExpr)item;
         if (Operations.BoolOp.OR.equals(bmie.op)) {
            List levelTwoConstraints = new ArrayList();
            collectLevelTwoFields(levelTwoConstraints, bmie, false, extractedFields);
            constraints.add(levelTwoConstraints);
         } else {
            if (bmie.left != null) collectQueryFields(constraints, extractedFields, bmie.left, false);
            if (bmie.right != null) collectQueryFields(constraints, extractedFields, bmie.right, Operations.BoolOp.NOT.equals(bmie.op));
         }
      }
      else if (item instanceof ItemFieldExpr) {
         constraintFromItemFieldExpr((ItemFieldExpr)item, constraints, extractedFields, not);
      }
      else if (item instanceof Function1Expr) {
         constraintFromFunction1Expr((Function1Expr) item, constraints, extractedFields, not);
      }
      else {
         throw new IllegalArgumentException("FROM field is invalid: "+item);
      }
   }

   /**
    * Inside an OR, an AND node becomes its own nested list, unless its right side is a
    * single-capture regex match. That case is walked like an OR node, so the extracted field and
    * the preceding terms land individually in the OR group. Node types other than the three
    * checked are skipped without error.
    */
   private static void collectLevelTwoFields(List constraints, MessageItemExpr item, boolean not, List<ExtractedField> extractedFields) {
      // Special case:  An "AND" expression at level 2 and which has a regex extracted field as the right hand side
      // should appear as an individual constraint (possibly with boolean toggles applied), not as part of the
      // combination preceding it.  The break condition below will lead to the proper group.
      if (item instanceof BoolMessageItemExpr) {
         BoolMessageItemExpr bmie = (BoolMessageItemExpr)item;
         if (Operations.BoolOp.AND.equals(bmie.op) & !isExtractedField(bmie.right)) {
            List<Constraint> levelThreeConstraints = new ArrayList<>();
            collectLevelThreeFields(levelThreeConstraints, bmie, false, extractedFields);
            constraints.add(levelThreeConstraints);
         } else {
            if (bmie.left != null) collectLevelTwoFields(constraints, bmie.left, false, extractedFields);
            if (bmie.right != null) collectLevelTwoFields(constraints, bmie.right, Operations.BoolOp.NOT.equals(bmie.op), extractedFields);
         }
      }
      else if (item instanceof ItemFieldExpr) {
         constraintFromItemFieldExpr((ItemFieldExpr)item, constraints, extractedFields, not);
      }
      else if (item instanceof Function1Expr) {
         constraintFromFunction1Expr((Function1Expr)item, constraints, extractedFields, not);
      }
   }

   /**
    * Flattens every boolean node under an AND-inside-OR, whatever its operator. Only ItemFieldExpr
    * leaves produce constraints at this depth.
    */
   private static void collectLevelThreeFields(List<Constraint> constraints, MessageItemExpr item, boolean not, List<ExtractedField> extractedFields) {
      if (item instanceof BoolMessageItemExpr) {
         BoolMessageItemExpr bmie = (BoolMessageItemExpr)item;
         if (bmie.left != null) collectLevelThreeFields(constraints, bmie.left, false, extractedFields);
         if (bmie.right != null) collectLevelThreeFields(constraints, bmie.right, Operations.BoolOp.NOT.equals(bmie.op), extractedFields);
      }
      else if (item instanceof ItemFieldExpr) {
         constraintFromItemFieldExpr((ItemFieldExpr)item, constraints, extractedFields, not);
      }
   }

   /**
    * Builds one constraint from a field comparison, defaulting an unrecognised operator to
    * CONTAINS. Event-type sets, single-capture regex matches, trailing asterisks and the _index
    * field each get special handling before the value is stored. Negation is applied last, after
    * all operator rewrites. A regex match that defines an extracted field adds no constraint.
    */
   private static void constraintFromItemFieldExpr(ItemFieldExpr ife, List<Constraint> constraints, List<ExtractedField> extractedFields, boolean not) {
      ConstraintOperator op = ConstraintOperator.fromOperatorString(Operations.toString(ife.op), ConstraintOperator.CONTAINS);
      Constraint constraint = new Constraint();
      constraint.setInternalName(ife.field);

      Object valueObject = ife.value.getValue();
      String value = valueObject.toString();

      // For an event-type set, the values are joined with ", " after stripping a surrounding pair
      // of quotes, so {"a", b} gives a, b in set order. An empty set is kept only when it comes
      // from the EventTypes expandPattern plugin with arguments. It then gets the placeholder
      // value below; otherwise the constraint is dropped with a logged error.
      if (LogStructUtility.isEventTypeField(ife.field) && ife.value.getKind() == Value.Kind.SET) {
         @SuppressWarnings("unchecked")
         Set<String> values = (Set<String>)valueObject;
         if (values.isEmpty()) {
            Plugin plugin = ife.value.getPlugin();
            if (plugin == null || !plugin.getFullName().equals(EventTypes.class.getName() + ".expandPattern")) {
               logger.error("EventType constraint with no values and no usable plugin. Constraint ignored.");
               return;
            }

            Value[] vArgs = plugin.getVArguments();
            if (vArgs == null || vArgs.length <= 0) {
               logger.error("EventType expandPattern constraint with no arguments. Constraint ignored.");
               return;
            }

            value = "event_type_not_available";
         } else {
            value = "";
            for (String quotedValue : values) {
               if (StringUtils.notEmpty(value)) {
                  value = value + ", ";
               }
               // TODO: We should have a more elegant way of handling the quotation marks dilemma, using the resolved
               // value form of Piql encoding should eliminate this from the frontend code.
               if (quotedValue.charAt(0) == '"') {
                  quotedValue = quotedValue.substring(1, quotedValue.length() - 1);
               }
               value = value + quotedValue;
            }
         }
      } else if (op.equals(ConstraintOperator.MATCH)) {
         RegexFieldExtractor.CompiledPattern pattern;
         List<String> regexFields = null;
         try {
            // A regex that fails to compile is logged and treated as having no extractables, so it
            // falls through and becomes a plain MATCH constraint.
            pattern = RegexFieldExtractor.CompiledPattern.getInstance(ife.field, value);
            regexFields = pattern.getExtractables();
         } catch (Exception e) {
            logger.error("Invalid regex definition: " + value);
            regexFields = new ArrayList<String>();
         }

         // Exactly one extractable, with a list to add to, turns the term into an ExtractedField
         // instead of a constraint. Components 0, 2 and 3 supply the pre-context, regex and
         // post-context.
         if (extractedFields != null && regexFields.size() == 1) {
            ExtractedField field = new ExtractedField();
            field.setInternalName(regexFields.get(0));
            List<String> components = RegexFieldExtractor.getAllRegexComponents(value);
            String regex = components.get(2);
            String preContext = components.get(0);
            String postContext = components.get(3);

            ExtractedFieldPreset regexPreset = ExtractedFieldPreset.presetForRegex(regex);
            // setCustomRegex has side effects on the object internal state
            // it needs to be called before setRegexPreset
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

      // Example: host contains "web*" becomes host starts with "web". Only one trailing asterisk
      // is removed, and message-text fields keep CONTAINS with the asterisk.
      if (op.equals(ConstraintOperator.CONTAINS)) {
         boolean isMessageText = LogStructUtility.isMessageTextField(constraint.getInternalName());
         // if user-specified constraint value ends with an asterisk
         // confine search to this metadata field and remove asterisk
         // only for fields that are not marked as "Freetext" data type
         if (!isMessageText && value.endsWith("*")) {
            // exclude trailing asterisk
            value = value.substring(0, value.length() - 1);
            op = ConstraintOperator.STARTS_WITH;
         }
      }

      // Convert is/is not internal meta-field into in/not in
      if (ife.field.equals("_index")) {
         // Other operators on _index pass through unchanged.
         switch (op) {
         case IS:
            op = ConstraintOperator.IN;
            break;
         case IS_NOT:
            op = ConstraintOperator.NOT_IN;
            break;
         case CONTAINS:
            op = ConstraintOperator.GLOB_PATTERN;
            break;
         }
      }

      constraint.setValue(value);
      // Because negation runs after the rewrites, NOT host contains web* becomes the reverse of
      // STARTS_WITH.
      constraint.setOperator(not ? op.reverseOperator() : op);
      constraints.add(constraint);
   }

   /**
    * True only for a MATCH comparison whose regex compiles with exactly one extractable. A regex
    * that fails to compile is logged and gives false.
    */
   private static boolean isExtractedField(MessageItemExpr expr) {
      if (expr instanceof ItemFieldExpr) {
         ItemFieldExpr ife = (ItemFieldExpr)expr;
         String value = ife.value.getValue().toString();
         if (ife.op.equals(Operations.CompOp.MATCH)) {
            try {
               RegexFieldExtractor.CompiledPattern pattern = RegexFieldExtractor.CompiledPattern.getInstance(ife.field, value);
               return pattern.getExtractables().size() == 1;
            } catch (Exception e) {
               logger.error("Invalid regex definition: " + value);
            }
         }
      }
      return false;
   }

   /**
    * Maps the unary function name to an operator with no fallback, so an unrecognised name adds
    * nothing. Recognised ones get an empty value, since the operator alone carries the condition.
    */
   private static void constraintFromFunction1Expr(Function1Expr fe, List<Constraint> constraints, List<ExtractedField> extractedFields, boolean not) {
      ConstraintOperator op = ConstraintOperator.fromOperatorString(fe.function1.toString(), null);
      if (op == null) return;

      Constraint constraint = new Constraint();
      constraint.setInternalName(fe.field);
      constraint.setOperator(not ? op.reverseOperator() : op);
      constraint.setValue("");
      constraints.add(constraint);
   }

}
