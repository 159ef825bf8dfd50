/*
 * Builds PIQL query strings for message search, grouped aggregation, event-type summaries,
 * comparisons and host listings, composing each from keyword text, a time range, nested constraint
 * lists and extracted-field definitions. Each construct method turns its optional inputs into
 * clause strings and chains them with combineClauses, which inserts AND only between two non-empty
 * parts. It then appends the " as item0" alias and any grouping, ordering and limit. Extracted
 * fields are wrapped in TrackedExtractedField so that a field defined next to one of its
 * constraints is not defined again by extractedFieldsClause, so constraint clauses must be built
 * before extractedFieldsClause. The only instance state is the event-type map; when it is set,
 * event-type constraints expand regular expressions instead of the raw event type values.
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
import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.piql.LimitExpr;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.Value;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.piql.plugins.EventTypes;
import com.vmware.loginsight.web.search.ConstraintUtil;
import com.vmware.loginsight.web.search.GroupByField;
import com.vmware.loginsight.web.search.NumericGroupByType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PiqlQueryBuilder
{
    /**
     * Field name searched by keyword terms and matched against an extracted field's full
     * definition string.
     */
    public static final String TEXT_FIELD = "text";
    public static final String HOST_LAST_RECEIVED = "lastreceived";
    /**
     * Alias given to each event in the FROM clause; every SELECT, GROUP BY and ORDER BY term
     * refers to fields through it.
     */
    public static final String ITEM_NAME = "item0";

    /**
     * Row count used by constructGroupByQuery when the caller passes a limit of zero or less.
     */
    protected static final int LIMIT_FOR_NON_TIMESERIES = 100;
    /**
     * Page size of the event-type summary; constructSummaryQuery pairs it with a caller-chosen
     * start row.
     */
    protected static final int LIMIT_FOR_SUMMARY_TABLE = 50;
    /**
     * Default last row index for host queries; with the default start of 1 it yields " LIMIT
     * 1,30".
     */
    protected static final int LIMIT_FOR_HOST_TABLE = 30;

    /**
     * Null for ordinary query building; when set, eventTypeConstraintToPiql looks up each event
     * type here and passes the mapped value to expandPattern.
     */
    private Map<String, String> eventTypeToRegExpMap;

    /**
     * Pairs an extracted field with whether its definition has already been written into the query
     * being built. makeTrackedFieldList creates a fresh list on each construct call, so this flag
     * does not carry over between queries.
     */
    class TrackedExtractedField
    {
        public ExtractedField ef;
        public boolean isDefined;

        TrackedExtractedField ( ExtractedField ef )
        {
            this.ef = ef;
            this.isDefined = false;
        }
    }

    public void setEventTypeToRegExpMap ( Map<String, String> eventTypeToRegExpMap )
    {
        this.eventTypeToRegExpMap = eventTypeToRegExpMap;
    }

    /**
     * Export mode is signalled only by the presence of the event-type map; there is no separate
     * flag.
     */
    public boolean isBuildingForExport ()
    {
        return eventTypeToRegExpMap != null;
    }

    /**
     * Returns a query of the form "SELECT item0 FROM <filters> as item0 ORDER BY item0.timestamp
     * <dir>", with the direction defaulting to DESC. Null inputs just drop their clause; with no
     * keywords and no times, timeRangeClause supplies an open lower bound so the FROM part is
     * never empty.
     */
    public String constructMessageQuery ( String nullableKeywordQuery,
                                          Long nullableStartTimeMillis, Long nullableEndTimeMillis,
                                          ConstraintToggleType nullableConstraintToggle, List<List<Constraint>> nullableConstraints, List<List<Constraint>> nullableSupplementalConstraints,
                                          List<ExtractedField> nullableExtractedFields,
                                          OrderDirection nullableSortOrder )
    {
        // Tracking is per call; a null list turns off extracted-field definitions in both the
        // constraint clause and the trailing definitions clause.
        List<TrackedExtractedField> nullableTrackedFields = makeTrackedFieldList( nullableExtractedFields );
        StringBuilder piqlQuery = new StringBuilder( messageQuerySelectClause() );
        String kwTerm = keywordQueryToPiqlTerm( nullableKeywordQuery );
        String timeRangeClause = timeRangeClause( nullableKeywordQuery, nullableStartTimeMillis, nullableEndTimeMillis );
        // Must run before extractedFieldsClause: it marks fields it defines inline and, outside
        // ANY mode, removes them from the tracked list.
        String constraintsClause = fieldConstraintClause( nullableConstraintToggle, nullableConstraints, nullableTrackedFields );
        // Supplemental constraints are always AND-joined and get no tracked list, so no
        // extracted-field definition is attached to them.
        String supplementalConstraintsClause = fieldConstraintClause( ConstraintToggleType.ALL, nullableSupplementalConstraints, null );
        String extractedFieldsClause = extractedFieldsClause( nullableTrackedFields );
        // The nesting yields "time AND keywords AND constraints AND supplemental AND definitions",
        // with empty parts skipped and no dangling AND.
        piqlQuery.append(
            combineClauses( combineClauses( combineClauses(
            combineClauses( timeRangeClause, kwTerm ), constraintsClause ), supplementalConstraintsClause ), extractedFieldsClause ) );
        piqlQuery.append( asItemTerm() );
        piqlQuery.append( timeOrderByClause( nullableSortOrder ) );
        return piqlQuery.toString();
    }

    /**
     * Builds "SELECT <functions> FROM <filters> as item0 GROUP BY <terms>" followed by ordering
     * and, for most cases, a limit. The filter part is built exactly as in constructMessageQuery.
     */
    public String constructGroupByQuery ( String nullableKeywordQuery, PiqlFunctionGroupList funcGroups,
                                          Long nullableStartTimeMillis, Long nullableEndTimeMillis,
                                          ConstraintToggleType nullableConstraintToggle, List<List<Constraint>> nullableConstraints, List<List<Constraint>> nullableSupplementalConstraints,
                                          List<ExtractedField> nullableExtractedFields,
                                          List<GroupByField> groupByFields, Long nullableGroupByWindow,
                                          OrderDirection nullableOrderDirection, int limit )
    {
        List<TrackedExtractedField> nullableTrackedFields = makeTrackedFieldList( nullableExtractedFields );
        StringBuilder piqlQuery = new StringBuilder( groupByQuerySelectClause( funcGroups ) );
        String kwTerm = keywordQueryToPiqlTerm( nullableKeywordQuery );
        String constraintsClause = fieldConstraintClause( nullableConstraintToggle, nullableConstraints, nullableTrackedFields );
        String supplementalConstraintsClause = fieldConstraintClause( ConstraintToggleType.ALL, nullableSupplementalConstraints, null );
        String extractedFieldsClause = extractedFieldsClause( nullableTrackedFields );
        String timeRangeClause = timeRangeClause( nullableKeywordQuery, nullableStartTimeMillis, nullableEndTimeMillis );
        piqlQuery.append(
            combineClauses( combineClauses( combineClauses(
                combineClauses( timeRangeClause, kwTerm ), constraintsClause ), supplementalConstraintsClause ), extractedFieldsClause ) );
        piqlQuery.append( asItemTerm() );
        List<String> groupByTerms = new ArrayList<String>();
        // The time bucket term is put first so that results group by time before any field
        // grouping.
        if ( nullableGroupByWindow != null )
        {
            groupByTerms.add( groupByTimestampTerm( nullableGroupByWindow ) );
        }
        groupByTerms.addAll( groupByTerms( groupByFields ) );
        piqlQuery.append( groupByClause( groupByTerms ) );

        /*
         * Without a time window, results are ordered by the functions and limited.
         * With a time window and further grouping terms, results are ordered by
         * timestamp, then by the functions, and limited. With only the time window,
         * results are ordered by timestamp and not limited.
         */

        limit = limit > 0 ? limit : LIMIT_FOR_NON_TIMESERIES;

        if ( nullableGroupByWindow == null )
        {
            piqlQuery.append( " ORDER BY " );
            piqlQuery.append( funcOrderBy( funcGroups, nullableOrderDirection ) );
            // Rows start at index 1; for example a limit of 0 falls back to 100 and produces "
            // LIMIT 1,100".
            piqlQuery.append( " LIMIT 1," ).append( limit );
        }
        else
        {
            // More than one term means the time window plus at least one field grouping, so the
            // series can grow with the number of field values and is limited.
            if ( groupByTerms.size() > 1 )
            {
                piqlQuery.append( timeOrderByClause( nullableOrderDirection ) ).append( ", " );
                piqlQuery.append( funcOrderBy( funcGroups, nullableOrderDirection ) );
                piqlQuery.append( " LIMIT 1," ).append( limit );
            }
            else
            {
                piqlQuery.append( timeOrderByClause( nullableOrderDirection ) );
            }
        }

        return piqlQuery.toString();
    }

    /**
     * Groups matching events by event type, selecting COUNT and SAMPLE for each group, and orders
     * by the count. It returns a page of LIMIT_FOR_SUMMARY_TABLE rows starting at resultFrom;
     * there is no time-bucket grouping here.
     */
    public String constructSummaryQuery ( String nullableKeywordQuery,
                                          Long nullableStartTimeMillis, Long nullableEndTimeMillis,
                                          PiqlFunction nullableFunc, Long nullableGroupingWindow,
                                          ConstraintToggleType nullableConstraintToggle, List<List<Constraint>> nullableConstraints, List<List<Constraint>> nullableSupplementalConstraints,
                                          List<ExtractedField> nullableExtractedFields,
                                          OrderDirection nullableSortOrder, int resultFrom )
    {
        List<TrackedExtractedField> nullableTrackedFields = makeTrackedFieldList( nullableExtractedFields );
        StringBuilder piqlQuery = new StringBuilder( summarySampleQuerySelectClause() );
        String kwTerm = keywordQueryToPiqlTerm( nullableKeywordQuery );
        String timeRangeClause = timeRangeClause( nullableKeywordQuery, nullableStartTimeMillis, nullableEndTimeMillis );
        String constraintsClause = fieldConstraintClause( nullableConstraintToggle, nullableConstraints, nullableTrackedFields );
        String supplementalConstraintsClause = fieldConstraintClause( ConstraintToggleType.ALL, nullableSupplementalConstraints, null );
        String extractedFieldsClause = extractedFieldsClause( nullableTrackedFields );
        piqlQuery.append(
            combineClauses( combineClauses( combineClauses(
                combineClauses( timeRangeClause, kwTerm ), constraintsClause ), supplementalConstraintsClause ), extractedFieldsClause ) );
        piqlQuery.append( asItemTerm() );
        // A synthetic group-by field for event_type; groupByTerm wraps it in EventTypes.expand
        // when LogStructUtility recognises it as an event-type field.
        GroupByField groupByField = new GroupByField();
        groupByField.setInternalName( "event_type" );
        List<String> groupByTerms = new ArrayList<String>();
        groupByTerms.add( groupByTerm( groupByField ) );
        piqlQuery.append( groupByClause( groupByTerms ) );
        piqlQuery.append( " ORDER BY " );
        piqlQuery.append( PiqlFunction.COUNT.toString() ).append( '(' ).append( ITEM_NAME );
        piqlQuery.append( ") " );
        // A null sort order gives DESC, so the most frequent event types come first by default.
        if ( nullableSortOrder != null )
        {
            piqlQuery.append( nullableSortOrder.name() );
        }
        else
        {
            piqlQuery.append( OrderDirection.DESC.name() );
        }

        // resultFrom is used as given; for example 51 produces " LIMIT 51,50", the second page.
        piqlQuery.append( " LIMIT " ).append( resultFrom ).append( "," ).append( LIMIT_FOR_SUMMARY_TABLE );

        return piqlQuery.toString();
    }

    /**
     * Returns only the filter expression, with no SELECT, alias, grouping or order, so the caller
     * can embed it in its own comparison query. Its parts and their order match the other
     * construct methods.
     */
    public String constructCompareQueryClause( String nullableKeywordQuery,
    		Long nullableStartTimeMillis, Long nullableEndTimeMillis,
    		ConstraintToggleType nullableConstraintToggle,List<List<Constraint>> nullableConstraints, List<List<Constraint>> nullableSupplementalConstraints,
    		List<ExtractedField> nullableExtractedFields ) {

    	List<TrackedExtractedField> nullableTrackedFields = makeTrackedFieldList( nullableExtractedFields );
    	StringBuilder piqlQuery = new StringBuilder();
    	String kwTerm = keywordQueryToPiqlTerm( nullableKeywordQuery );
    	String timeRangeClause = timeRangeClause( nullableKeywordQuery, nullableStartTimeMillis, nullableEndTimeMillis );
    	String constraintsClause = fieldConstraintClause( nullableConstraintToggle, nullableConstraints, nullableTrackedFields );
    	String supplementalConstraintsClause = fieldConstraintClause( ConstraintToggleType.ALL, nullableSupplementalConstraints, null );
    	String extractedFieldsClause = extractedFieldsClause( nullableTrackedFields );
    	piqlQuery.append(
    			combineClauses( combineClauses( combineClauses(
    					combineClauses( timeRangeClause, kwTerm ), constraintsClause ), supplementalConstraintsClause ), extractedFieldsClause ) );
    	return piqlQuery.toString();
    }

    /**
     * Null in, null out; callers treat a null tracked list as "no extracted-field handling".
     */
    private List<TrackedExtractedField> makeTrackedFieldList( List<ExtractedField> nullableExtractedFields )
    {
        if ( nullableExtractedFields == null )
        {
            return null;
        }

        List<TrackedExtractedField> trackedExtractedFields = new ArrayList<TrackedExtractedField>();
        for ( ExtractedField ef : nullableExtractedFields )
        {
            trackedExtractedFields.add( new TrackedExtractedField( ef ));
        }

        return trackedExtractedFields;
    }

    /**
     * Exposes a single group-by term, such as "item0.hostname", for use in comparison queries.
     */
    public String constructCompareQueryGroupByClause(GroupByField field) {
    	return groupByTerm( field );
    }

    /**
     * Builds a query sampling one event per host (or per source path when only hosts without a hostname are wanted)
     */
    public String constructHostQuery ( List<List<Constraint>> nullableConstraints,
                                        OrderDirection nullableSortOrder,
                                        String nullableSortField,
                                        Integer nullableFrom,
                                        Integer nullableTo,
                                        boolean missingHostsOnly )
    {
        // The list is copied so that the added hostname group does not change the caller's list;
        // the inner lists themselves are shared, not copied.
        if ( nullableConstraints == null )
        {
            nullableConstraints = new ArrayList<List<Constraint>>();
        }
        else
        {
            nullableConstraints = new ArrayList<List<Constraint>>( nullableConstraints );
        }

        // EXISTS selects hosts that report a hostname; NOT_EXISTS selects the rest. The condition
        // becomes its own AND-joined group.
        Constraint c = new Constraint();
        c.setInternalName( "hostname" );
        c.setOperator( missingHostsOnly ?  ConstraintOperator.NOT_EXISTS : ConstraintOperator.EXISTS );
        nullableConstraints.add( CollectionUtils.list( c ) );
        StringBuilder piqlQuery = new StringBuilder( "SELECT SAMPLE(" ).append( ITEM_NAME ).append( ") FROM " );
        // A null toggle means groups are AND-joined, and the list always has at least the hostname
        // group, so the clause is never empty.
        piqlQuery.append( fieldConstraintClause( null, nullableConstraints, null  ) );
        piqlQuery.append( asItemTerm() );
        GroupByField gbField = new GroupByField();
        // Events without a hostname cannot be grouped by it, so they are grouped by source path
        // instead.
        gbField.setInternalName( missingHostsOnly ? "__li_source_path" : "hostname" );
        piqlQuery.append( groupByClause( groupByTerms( CollectionUtils.list( gbField ) ) ) );
        if ( nullableSortField == null )
        {
            nullableSortField = HOST_LAST_RECEIVED;
        }
        // The sort field is used as an item0 field name, e.g. " ORDER BY item0.lastreceived DESC"
        // when nothing is given.
        piqlQuery.append( fieldOrderByClause( nullableSortOrder, nullableSortField ) );

        if ( nullableFrom == null )
        {
            nullableFrom = 1;
        }

        if ( nullableTo == null ) {
            nullableTo = LIMIT_FOR_HOST_TABLE;
        }
        // limitByClause converts the inclusive from..to range to a start and count; for example
        // 31..60 gives " LIMIT 31,30".
        piqlQuery.append( limitByClause( nullableFrom, nullableTo ) );

        return piqlQuery.toString();
    }

    /**
     * Wraps a FROM expression the caller already built into a full message query, without ordering
     * or limit.
     */
    public String constructPiqlQueryFromClause( String piqlFromClause )
    {
        return messageQuerySelectClause() +  piqlFromClause + asItemTerm();
    }

    /**
     * Flat constraints are first regrouped into OR-groups by ConstraintUtil. The keywords then
     * come first, AND-joined with the groups, and no extracted-field definitions are added.
     */
    public String clauseFromConstraintsAndKeywords(String keywordTerms, List<Constraint> constraints)
    {
        List<List<Constraint>> allConstraints = ConstraintUtil.getConsolidatedConstraints(constraints);
        String keywordClause = keywordQueryToPiqlTerm( keywordTerms );
        String constraintsClause = fieldConstraintClause( null, allConstraints, null );
        return combineClauses ( keywordClause, constraintsClause );
    }

    /**
     * @param constraints a list of constraints; constraints in the same OR rule are joined in the same inner list
     * @return a String representation of the constraints, joined to each other with OR for an ANY toggle and AND otherwise
     */
    public String fieldConstraintClause( ConstraintToggleType nullableConstraintToggle, List<List<Constraint>> constraints, List<TrackedExtractedField> nullableTrackedExtractedFields )
    {
        // An absent list yields an empty clause, which combineClauses then omits.
        if ( constraints == null )
        {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        // Only the ANY toggle joins groups with OR; ALL, NONE and null all join them with AND.
        final boolean isAnyClause = ConstraintToggleType.ANY.equals( nullableConstraintToggle );

        final String glue = isAnyClause ? " OR " : " AND ";

        boolean first = true;
        for ( List<Constraint> orConstraints : constraints )
        {
            // Null or empty groups are skipped without adding glue, so no doubled or trailing
            // operator appears.
            if ( orConstraints != null && !orConstraints.isEmpty() )
            {
                if ( !first )
                {
                    sb.append( glue );
                }
                // With the NONE toggle, negative constraints inside a group are OR-joined rather
                // than AND-joined (see fieldConstraintSubclause).
                sb.append( fieldConstraintSubclause( orConstraints, ConstraintToggleType.NONE.equals( nullableConstraintToggle ), isAnyClause, nullableTrackedExtractedFields ) );
                first = false;
            }
        }
        String result = sb.toString();
        // The check uses the raw list size, including skipped groups, so [[a],[]] still gives
        // "(a)". A single group gets no outer parentheses here.
        if ( constraints.size() > 1 )
        {
            result = "(" + result + ")";
        }
        return result;
    }

    /**
     *
     * @param constraints a list of constraints; they are joined with OR, or with AND when they are negative and or is false
     * @return a String representation of the joined constraints
     */
    private String fieldConstraintSubclause( List<Constraint> constraints, boolean or, boolean isAnyClause, List<TrackedExtractedField> nullableTrackedExtractedFields )
    {
        // Joins the constraints of one group, then may wrap the result with the definition of the
        // extracted field they constrain. Parentheses and a leading NOT are added last. The list
        // must be non-empty with a non-null first element, because the glue is taken from that
        // first constraint's operator.
        StringBuilder sb = new StringBuilder();

        // If the constraints are a set of negative values, "AND" them. Otherwise, "OR" them.
        boolean negative = constraints.get( 0 ).getOperator().getIsNegativeOperator();
        // Example: two negative constraints under an ALL toggle give "NOT a AND NOT b", the same
        // two under NONE give "NOT a OR NOT b", and positive constraints are always OR-joined.
        String glue = ( !or && negative ) ? " AND " : " OR ";
        boolean notExists = false;
        boolean first = true;
        String constraintFieldName = null;
        boolean multipleFieldNames = false;
        for ( Constraint constraint : constraints )
        {
            if ( constraint != null )
            {
                if ( !first )
                {
                    sb.append( glue );
                }
                // NOT_EXISTS is written as EXISTS here; the whole subclause is negated below
                if ( constraint.getOperator().equals( ConstraintOperator.NOT_EXISTS ) )
                {
                    // Remembered so that the NOT can be applied once to the whole joined subclause
                    // at the end.
                    notExists = true;
                    // The caller's Constraint object is changed for the call and set back right
                    // after, so it leaves with its original operator.
                    constraint.setOperator( ConstraintOperator.EXISTS );
                    sb.append( constraintToPiql( constraint ) );
                    constraint.setOperator( ConstraintOperator.NOT_EXISTS );
                }
                else
                {
                    sb.append( constraintToPiql( constraint ) );
                }
                first = false;
                // Null entries are skipped. Any change of internal name between constraints flags
                // the group as covering several fields.
                if ( constraintFieldName != null && !constraintFieldName.equals( constraint.getInternalName() ) )
                {
                    multipleFieldNames = true;
                }
                constraintFieldName = constraint.getInternalName();
            }
        }

        String result = sb.toString();

        // Counts every entry, nulls included, so any group of two or more entries is parenthesised
        // once.
        boolean needsParens = constraints.size() > 1;
        // Field-definition handling runs only when a tracked list was given and at least one
        // constraint named a field. A group that mixes field names then raises a RuntimeException.
        if ( nullableTrackedExtractedFields != null && constraintFieldName != null )
        {
            // if the constraints are on an extracted field, they need to be AND'ed explicitly with the criteria that
            // defines the extracted field first, and subsequent fields do not need to be explicitly AND'ed
            if ( multipleFieldNames )
            {
                // constraints of one subclause are expected to share a single field
                throw new RuntimeException( "Multiple field definitions in subclause; unable to construct query with proper extracted field definition" );
            }

            // Only extracted fields carry a definition; constraints on ordinary fields skip this
            // block.
            if ( FieldInfo.fromEncodedName( constraintFieldName ).isExtracted() )
            {
                Iterator<TrackedExtractedField> iter = nullableTrackedExtractedFields.iterator();
                while ( iter.hasNext() )
                {
                    TrackedExtractedField trackedField = iter.next();
                    // Fields are matched by internal name, and only the first match is used
                    // because of the break below.
                    if ( trackedField != null && trackedField.ef.getInternalName().equals( constraintFieldName ) )
                    {
                        // all the constraints are going to be for just one field -- wrap them all in parens first
                        // as long as we need to wrap them at all (needsParens)
                        if ( needsParens )
                        {
                            result = "(" + result + ")";
                        }
                        // The match-on-text definition is written only the first time a field
                        // appears; later groups get only the field's keyword terms and filters.
                        String fieldDefinition = extractedFieldToPiql( trackedField.ef, !trackedField.isDefined );
                        if ( StringUtils.notEmpty( fieldDefinition ) )
                        {
                            // For example, constraints c1 and c2 on field f become "((c1 OR c2)
                            // AND <definition of f>)".
                            result = "(" + result + " AND " + fieldDefinition + ")";
                        }
                        trackedField.isDefined = true;
                        // Under AND joining, one inline definition constrains the whole query, so
                        // the field is dropped from tracking. Under ANY it stays in the list,
                        // marked as defined.
                        if ( !isAnyClause )
                        {
                            // constraints are all AND'ed -- the field definition is not needed again
                            iter.remove();
                        }
                        // The result is already wrapped by the definition, so the general
                        // parenthesis step below is skipped.
                        needsParens = false;
                        break;
                    }
                }
            }
        }

        if ( needsParens )
        {
            result = "(" + result + ")";
        }
        // The NOT covers everything joined in the group, not only the NOT_EXISTS constraint.
        if ( notExists )
        {
            result = "NOT " + result;
        }
        return result;
    }

    /**
     * Builds `event_type IN INVOKE EventTypes.expandGuid("...")` for each event type of the constraint
     * (NIN for negative operators). When building for export, expandPattern is invoked with the
     * mapped regular expression instead of the event type.
     */
    private String eventTypeConstraintToPiql ( Constraint constraint )
    {
        StringBuilder sb = new StringBuilder();
        boolean isNegativeOperator = constraint.getOperator().getIsNegativeOperator();
        // Negation follows De Morgan's law: excluding several event types needs every NIN term to
        // hold, so the terms are AND-joined, while IN terms are OR-joined.
        String combiner = isNegativeOperator ? " AND " : " OR ";
        String operator = isNegativeOperator ? " NIN " : " IN ";
        String clazz = EventTypes.class.getSimpleName();
        String method = isBuildingForExport() ?
            "expandPattern" : "expandGuid";
        boolean first = true;
        // Stays true for a single value, so a single term is left without parentheses.
        boolean one = true;
        for ( String eventType : constraint.getSplitValues() )
        {
            // In export mode the event type is replaced by its mapped regular expression before
            // quoting.
            String argument = isBuildingForExport() ?
                eventTypeToRegExpMap.get( eventType ) : eventType;
            if ( first )
            {
                first = false;
            }
            else
            {
                one = false;
                sb.append( combiner );
            }
            sb.append( "event_type" ).append(operator);
            sb.append( "INVOKE " ).append(clazz).append('.');
            sb.append( method ).append('(');
            // Backslashes are not doubled here, only double quotes are escaped.
            sb.append( quoteString(argument,false) ).append( ')' );
        }
        // An empty value list leaves the builder empty and returns "".
        if ( !one )
        {
            sb.insert( 0, '(' ).append( ')' );
        }
        return sb.toString();
    }

    private String constraintToPiql( Constraint constraint )
    {
        StringBuilder sb = new StringBuilder();

        // Event-type fields are handled wholly by eventTypeConstraintToPiql, which expresses
        // negation as NIN, so no "NOT " prefix is added for them.
        if ( LogStructUtility.isEventTypeField( constraint.getInternalName() ) )
        {
            sb.append( eventTypeConstraintToPiql( constraint ) );
        }
        else
        {
            // A negative operator is written as "NOT " in front of the whole term, followed by the
            // operator's own string.
            if ( constraint.getOperator().getIsNegativeOperator() )
            {
                sb.append( "NOT " );
            }

            // Function operators take the field as their argument, as in OP(field), and take no
            // value.
            if ( constraint.getOperator().getIsFunctionOperator() )
            {
                sb.append( constraintOperatorQueryString( constraint ) ).append( "(" ).append( constraint.getInternalName() ).append( ")" );
            }
            else
            {
                sb.append( constraint.getInternalName() );
                sb.append( constraintOperatorQueryString( constraint ) );
                sb.append( constraintValueQueryString( constraint ) );
            }
        }

        return sb.toString();
    }

    /**
     * @param nullableTrackedExtractedFields the list of tracked extracted fields or null if none is applicable
     * @return a PIQL clause defining every extracted field not yet defined (a blank string if
     * nullableTrackedExtractedFields is null or all of its fields are already defined)
     */
    public String extractedFieldsClause ( List<TrackedExtractedField> nullableTrackedExtractedFields )
    {
        String fullClause = "";

        if ( nullableTrackedExtractedFields != null )
        {
            for ( TrackedExtractedField field : nullableTrackedExtractedFields )
            {
                // Fields already defined inline by a constraint subclause are skipped, so each
                // definition appears once.
                if ( field != null && !field.isDefined )
                {
                    String clause = extractedFieldToPiql( field.ef, true );
                    // Successive definitions are AND-joined; the result stays empty when nothing
                    // is left to define.
                    fullClause = combineClauses( fullClause.toString(), clause.toString() );
                }
            }
        }
        return fullClause;
    }

    /**
     * Combines up to three parts with AND: a match of the text field against the field's full
     * string (only when includeDefinition is set), the field's keyword terms, and the field's
     * filters.
     */
    public String extractedFieldToPiql( ExtractedField field, boolean includeDefinition )
    {
        // There may be one or more clauses defining the extracted field.
        // They are AND'ed with each other.
        StringBuilder clause = new StringBuilder();

        if ( includeDefinition )
        {
            // The full string is quoted without doubling backslashes, so backslashes in it pass
            // through unchanged.
            clause.append( TEXT_FIELD ).append( ConstraintOperator.MATCH.getOperator() );
            StringBuilder sb = new StringBuilder();
            sb.append( field.getFullString() );
            clause.append( quoteString( sb.toString(), false ) );
        }

        String result = clause.toString();
        String keywordTerms = field.getKeywordTerms();
        List< List<Constraint> > filters = ConstraintUtil.getConsolidatedConstraints(field.getFilters());

        boolean needsParens = false;

        if ( StringUtils.notEmpty( keywordTerms ) )
        {
            // Parentheses are needed only if something came before; keyword terms alone are
            // returned without them.
            needsParens = StringUtils.notEmpty( result );
            result = combineClauses ( result, keywordQueryToPiqlTerm( keywordTerms ) );
        }

        if ( !filters.isEmpty() )
        {
            needsParens = StringUtils.notEmpty( result );
            // Filters are always AND-joined among themselves and do not define nested extracted
            // fields.
            result = combineClauses ( result, fieldConstraintClause( ConstraintToggleType.ALL, filters, null ) );
        }

        // For example, a definition plus keywords gives "(text<match>\"...\" AND <keyword
        // terms>)", so the group binds together when AND-joined with other clauses.
        if ( needsParens )
        {
            result = "(" + result + ")";
        }

        return result;
    }

    public static String timeRangeClause ( String nullableKeywordQuery,
                                           Long nullableStartTimeMillis, Long nullableEndTimeMillis )
    {
        StringBuilder start = new StringBuilder();
        StringBuilder end = new StringBuilder();
        // With no keywords and no times, a Long.MIN_VALUE lower bound is used so that the query
        // still has a condition. With keywords but no times, the result is empty.
        if ( StringUtils.empty( nullableKeywordQuery ) && nullableStartTimeMillis == null && nullableEndTimeMillis == null )
        {
            nullableStartTimeMillis = Long.MIN_VALUE;
        }
        if ( nullableStartTimeMillis != null )
        {
            start.append( "timestamp" ).append( " " ).append( Operations.toString( Operations.CompOp.GE ) ).append( " " ).append( nullableStartTimeMillis );
        }
        if ( nullableEndTimeMillis != null )
        {
            end.append( "timestamp" ).append( " " ).append( Operations.toString( Operations.CompOp.LE ) ).append( " " ).append( nullableEndTimeMillis );
        }
        // Gives "timestamp <ge> start AND timestamp <le> end", or only the side that is set.
        return combineClauses( start.toString(), end.toString());
    }

    public static String modifyLimitClause( String query, int newLimit, boolean addIfNotPresent )
    throws Exception
    {
        // The query is parsed first, so unparsable input throws from PIQLParser. Output is
        // regenerated from the parsed form.
        PIQLQuery pq = PIQLParser.parse( query );
        LimitExpr expr = pq.limitClause;

        // A missing limit is added as starting at 1 with newLimit as the end value, but only when
        // addIfNotPresent is set.
        if ( addIfNotPresent && expr == null )
        {
            pq.changeLimit( new LimitExpr( 1, newLimit ) );
            query = pq.toString();
        }
        else if ( expr != null )
        {
            // An existing limit keeps its start and has only the end of its range replaced.
            expr.range.setEnd( newLimit );
            query = pq.toString();
        }

        return query;
    }

    /**
     * Joins non-blank terms as " GROUP BY a,b". A null list, an empty list or a list of only blank
     * terms yields "".
     */
    public static String groupByClause( List<String> groupByTerms )
    {
        StringBuilder groupByClause = new StringBuilder();
        if ( groupByTerms != null && !groupByTerms.isEmpty() )
        {
            String prefix = " GROUP BY ";
            groupByClause.append( prefix );
            for ( String str : groupByTerms )
            {
                if ( StringUtils.notEmpty( str ) )
                {
                    groupByClause.append( str ).append( "," );
                }
            }

            if ( groupByClause.toString().equals( prefix ) )
            {
                return "";
            }

            // Removes the comma left after the last term.
            trimEnd( groupByClause, 1 );
        }
        return groupByClause.toString();
    }

    /**
     * Buckets events by dividing the timestamp by the window, e.g. a window of 60000 gives
     * "item0.timestamp/60000".
     */
    public static String groupByTimestampTerm( Long groupingWindow )
    {
        return ITEM_NAME + ".timestamp/" + groupingWindow;
    }


    /**
     * Builds the field reference and wraps it in EventTypes.expand for event-type fields. It then
     * appends a fixed bucket divisor or wraps the reference in a buckets(...) call, depending on
     * the numeric grouping type.
     */
    public static String groupByTerm( GroupByField groupByField )
    {
        String fieldName = groupByField.getInternalName();
        String s = ITEM_NAME + "." + fieldName;
        if ( LogStructUtility.isEventTypeField( fieldName ) )
        {
            s = "INVOKE EventTypes.expand(" + s + ")";
        }

        if ( groupByField.getNumericGroupByType() == NumericGroupByType.FIXED_BUCKET )
        {
            try
            {
                // the bucket size must be a positive number
                double val = Double.parseDouble( groupByField.getNumericGroupByValue() );
                if ( val <= 0.0 )
                {
                    throw new Exception();
                }
            }
            catch ( Exception e )
            {
                throw new IllegalArgumentException( "Invalid bucket size value for " + groupByField.getDisplayName() );
            }
            // The original string is appended rather than the parsed double, e.g. "10" gives
            // "item0.size/10".
            s += "/" + groupByField.getNumericGroupByValue();
        }
        else if ( groupByField.getNumericGroupByType() == NumericGroupByType.CUSTOM_BUCKET )
        {
            // A null result means the custom values could not be turned into numbers.
            List<Double> nums = groupByField.customGroupByValuesToSortedNumbers();
            if ( nums == null )
            {
                throw new IllegalArgumentException( "Invalid custom bucket values for " + groupByField.getDisplayName() );
            }

            // For example, values 1 and 5 give "buckets(item0.size,1,5)", each number formatted by
            // StringUtils.formatRoundFloat.
            s = "buckets(" + s;
            for ( Double num : nums )
            {
                s += "," + StringUtils.formatRoundFloat( num );
            }
            s += ")";
        }

        return s;
    }

    public static List<String> groupByTerms( List<GroupByField> fields )
    {
        List<String> terms = new ArrayList<String>();
        if ( fields != null )
        {
            for ( GroupByField field : fields )
            {
                // Null fields and fields with an empty internal name are skipped rather than
                // producing a bad term.
                if ( field != null && StringUtils.notEmpty( field.getInternalName() ) )
                {
                    terms.add( groupByTerm( field ) );
                }
            }
        }

        return terms;
    }

    public static String messageQuerySelectClause()
    {
        return "SELECT " + ITEM_NAME + " FROM ";
    }

    /**
     * Flattens the functions of all groups, in order, into one comma-separated SELECT list, each
     * applied to item0 or one of its fields. The group list must not be null.
     */
    public static String groupByQuerySelectClause( PiqlFunctionGroupList groups )
    {
        StringBuilder sb = new StringBuilder( "SELECT " );
        boolean first = true;
        for ( PiqlFunctionGroup g : groups )
        {
            for ( PiqlFunction func : g.getPiqlFunctions() )
            {
                if ( first )
                {
                    first = false;
                }
                else
                {
                    sb.append( ", " );
                }
                sb.append( groupBySelectFunction( func, g.getNullablePiqlFunctionFieldName() ) );
            }
        }
        return sb.append( " FROM " ).toString();
    }

    /**
     * Select clause with a fixed set of functions (count and sample)
     * @return something like "SELECT COUNT(item0), SAMPLE(item0) FROM "
     */
    public static String summarySampleQuerySelectClause()
    {
        return new StringBuilder()
            .append( "SELECT " )
            .append( PiqlFunction.COUNT.toString() ).append( "(" ).append( ITEM_NAME ).append( ")" )
            .append( ", " )
            .append( AggregationFunctions.Function.SAMPLE.toString() ).append( "(" ).append( ITEM_NAME ).append( ")" )
            .append( " FROM " )
            .toString();

    }

    /**
     * @return A String representation of the function to be used in a SELECT clause
     */
    private static String groupBySelectFunction( PiqlFunction func, String nullableFuncField )
    {
        // The field is appended only when the function requires one and a name is given, so for
        // example a field-requiring function on "size" gives FUNC(item0.size), and COUNT gives
        // COUNT(item0).
        return new StringBuilder().append( func.toString() ).append( "(" ).append( ITEM_NAME )
            .append( ( func.getRequiresField() && StringUtils.notEmpty( nullableFuncField ) ) ? ( "." + nullableFuncField ) : "" ).append( ")" ).toString();
    }

    public static String asItemTerm()
    {
        return " as " + ITEM_NAME;
    }

    public static String limitByClause ( int from, int to )
    {
        // in PIQL, LIMIT 5,10 would return 10 rows, starting with the row at index 5
        int num = to - from + 1;
        // from and to are both inclusive, so 1..30 gives " LIMIT 1,30". A to below from gives a
        // count of zero or less.
        return " LIMIT " + from + "," + num;
    }

    public static String timeOrderByClause( OrderDirection nullableOrderDirection )
    {
        return fieldOrderByClause( nullableOrderDirection, "timestamp" );
    }

    public static String fieldOrderByClause( OrderDirection nullableOrderDirection, String fieldName )
    {
        // A null direction gives DESC, here and in timeOrderByClause.
        OrderDirection order = ( nullableOrderDirection != null ? nullableOrderDirection : OrderDirection.DESC );
        return " ORDER BY " + ITEM_NAME + "." + fieldName + " " + order.name();
    }

    /**
     * @return A String representation of the function we can use in an ORDER BY clause
     */
    private static String funcOrderBy( PiqlFunctionGroupList groups, OrderDirection nullableOrderDirection )
    {
        StringBuilder sb = new StringBuilder();
        for ( PiqlFunctionGroup g : groups )
        {
            for ( PiqlFunction func : g.getPiqlFunctions() )
            {
                // The builder's length is used as the "first item" test. Every function is ordered
                // in the same direction, in the same order as the SELECT clause.
                if ( sb.length() != 0 )
                {
                    sb.append( ", " );
                }
                sb.append( funcOrderByItem( func, g.getNullablePiqlFunctionFieldName(), nullableOrderDirection ) );
            }
        }
        return sb.toString();
    }

    private static String funcOrderByItem( PiqlFunction func, String nullableFuncField, OrderDirection nullableOrderDirection )
    {
        StringBuilder builder = new StringBuilder();
        builder.append( func.toString() ).append( '(' ).append( ITEM_NAME );
        if ( func.getRequiresField() && StringUtils.notEmpty( nullableFuncField ) )
        {
            builder.append( '.' ).append( nullableFuncField );
        }
        // Uses the same field rule as groupBySelectFunction so that the ORDER BY term matches its
        // SELECT term.
        builder.append( ") " ).append( nullableOrderDirection != null ? nullableOrderDirection.name() : OrderDirection.DESC.name() );
        return builder.toString();
    }

    /**
     * @param keywordQuery the keyword query string
     * @return a PIQL representation of this query
     */
    public static String keywordQueryToPiqlTerm( String keywordQuery )
    {
        if ( StringUtils.empty( keywordQuery ) )
        {
            return "";
        }

        List<String> terms = new ArrayList<String>();

        // extract and transform quoted strings
        Pattern regex = Pattern.compile("[^\\s\"']+|\"([^\"]*)\"");
        // Each match is either a run of characters other than whitespace and quotes, or a
        // double-quoted phrase whose inner text is in group 1. Single quotes therefore act as
        // separators and are dropped. For example, error "disk full" 'x' yields the terms error,
        // disk full and x.
        Matcher regexMatcher = regex.matcher(keywordQuery);
        while ( regexMatcher.find() )
        {
            if ( regexMatcher.group( 1 ) != null )
            {
                terms.add( regexMatcher.group( 1 ) );
            }
            else
            {
                terms.add( regexMatcher.group() );
            }
        }

        StringBuilder piqlTerm = new StringBuilder();
        final String AND = " AND ";
        // with each of the extracted search terms
        for ( String term : terms )
        {
            // Terms made only of backslashes are dropped. If every term is dropped, the builder
            // stays empty and the trim below leaves it as "".
            if ( !isBackslashesOnly( term ) )
            {
                // Each term becomes a contains-test on the text field, with backslashes doubled
                // and quotes escaped, and is followed by " AND ", which is trimmed from the last
                // term.
                piqlTerm.append( TEXT_FIELD ).append( ConstraintOperator.CONTAINS.getOperator() ).append( quoteString( term, true ) ).append( AND );
            }
        }

        // trim off the last "AND"
        trimEnd( piqlTerm, AND.length() );

        return piqlTerm.toString();
    }

    private static boolean isBackslashesOnly ( String term )
    {
        // Matches a whole term of one or more backslashes, e.g. "\\" but not "a\\".
        return term.matches( "^\\\\+$" );
    }

    /**
     * manipulates the input StringBuilder to remove the last `numChars` characters
     */
    private static void trimEnd( StringBuilder sb, int numChars )
    {
        // A builder shorter than numChars is left untouched instead of raising an error.
        if ( sb.length() >= numChars )
        {
            sb.delete( sb.length() - numChars, sb.length() );
        }
    }

    /**
     * combines 2 clauses with an added AND operator if necessary
     * e.g. combineClauses( "time range note", "signature stuff" ) => "time range note AND signature stuff"
     */
    private static String combineClauses( String clause1, String clause2 )
    {
        String middle = "";
        // No AND is added when either side is empty, or when clause2 already starts with " AND "
        // or " & ". For example combineClauses("a", "") returns "a".
        if ( !StringUtils.empty( clause1 )
            && !StringUtils.empty( clause2 )
            && !clause2.startsWith( " AND " )
            && !clause2.startsWith( " & " ) )
        {
            middle = " AND ";
        }

        return clause1 + middle + clause2;
    }

    public static String constraintOperatorQueryString( Constraint constraint )
    {
        return constraint.getOperator().getOperator();
    }

    public static String constraintValueQueryString( Constraint constraint )
    {
        ConstraintOperator operator = constraint.getOperator();
        String fieldVal = constraint.getValue();
        if ( ConstraintOperator.STARTS_WITH.equals( operator ) || ConstraintOperator.NOT_STARTS_WITH.equals( operator ) )
        {
            // Starts-with operators become wildcard matches by appending '*' before quoting, e.g.
            // foo becomes "foo*".
            fieldVal += "*";
        }

        if ( ConstraintOperator.IN.equals( operator ) || ConstraintOperator.NOT_IN.equals( operator ) )
        {
            // Split values are deduplicated into a set before formatting, so their order in the
            // output is not guaranteed.
            Set<String> values = constraint.getSplitValues().stream().collect( Collectors.toSet() );
            fieldVal = Value.setToString( values );
        }
        else if ( operator.getRequiresQuotedValue() )
        {
            // Backslashes are doubled only when the operator asks for it; quotes are always
            // escaped.
            fieldVal = quoteString( fieldVal, operator.getRequiresEscapedBackslash() );
        }

        return fieldVal;
    }

    public static String quoteString( String value, boolean escapeBackslash )
    {
        // Backslashes are doubled before the quotes are escaped, so the backslashes added for
        // quotes are not doubled again.
        if ( escapeBackslash )
        {
            value = value.replace("\\", "\\\\");
        }
        // Each double quote becomes \" and the whole value is wrapped in quotes. For example, a"b
        // becomes "a\"b", and with escapeBackslash, a\b becomes "a\\b".
        return "\"" + (value).replaceAll( "\\\"", "\\\\\\\"" ) + "\"";
    }

}
