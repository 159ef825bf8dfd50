/*
 * Turns content-pack extracted fields and filter constraints into PIQL query text. Filters are
 * first regrouped by getConsolidatedConstraints into a list of OR groups that are ANDed (or ORed)
 * together. fieldConstraintClause then joins the groups, fieldConstraintSubclause renders each
 * group, and constraintToPiql renders single constraints, sending event type fields to
 * eventTypeConstraintToPiql. Setting eventTypeToRegExpMap switches event type output from GUID
 * expansion to regex pattern expansion. When a list of TrackedExtractedField is passed in, each
 * extracted field's definition is attached beside its constraints. Each field is then marked
 * defined, so later uses leave out its text match.
 */
package com.vmware.loginsight.commons.piql;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ConstraintToggleType;
import com.vmware.loginsight.commons.contentpack.ExtractedField;
import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PiqlBuilderCommon {
    public static final String TEXT_FIELD = "text";

    /**
     * Null means the builder is not exporting; when set, each event type value is looked up here
     * to get the pattern passed to EventTypes.expandPattern.
     */
    private Map<String, String> eventTypeToRegExpMap;

    /**
     * Pairs an extracted field with a flag recording whether its text definition has already been
     * emitted in the query being built; the flag starts false.
     */
    public class TrackedExtractedField {
        public ExtractedField ef;
        public boolean isDefined;

        public TrackedExtractedField(ExtractedField ef){
            this.ef = ef;
            this.isDefined = false;
        }

    }

    public void setEventTypeToRegExpMap(Map<String, String> eventTypeToRegExpMap) {
        this.eventTypeToRegExpMap = eventTypeToRegExpMap;
    }

    /**
     * Export mode is determined only by whether a map has been set, and it selects the EventTypes
     * method used in eventTypeConstraintToPiql.
     */
    public boolean isBuildingForExport() {
        return eventTypeToRegExpMap != null;
    }

    /**
     * Builds up to three parts joined by AND: a text MATCH on the field's full string, its keyword
     * terms, and its filters. The result is parenthesized only if a later part joins an earlier
     * non-empty one; with only keywords it comes back bare, and it is empty when there is nothing
     * to emit.
     */
    public String extractedFieldToPiql(ExtractedField field, boolean includeDefinition) {
        StringBuilder clause = new StringBuilder();

        //first add in the text string that defines the extracted field
        if (includeDefinition) {
            clause.append(TEXT_FIELD).append(ConstraintOperator.MATCH.getOperator());
            StringBuilder sb = new StringBuilder();
            sb.append(field.getFullString());
            // Quoted with escapeBackslash false, so backslashes in the full string pass through
            // unchanged and only double quotes are escaped.
            clause.append(quoteString(sb.toString(), false));
        }

        String result = clause.toString();

        // check for keyword query and convert to piql
        String keywordTerms = field.getKeywordTerms();

        // Convert from iql to piql.
        List<List<Constraint>> filters = getConsolidatedConstraints(field.getFilters());

        // If result is empty, we don't need parens
        boolean needsParens = false;

        if (StringUtils.notEmpty(keywordTerms)) {
            // If result is empty (this is the first clause), then no parens needed
            needsParens = StringUtils.notEmpty(result);
            result = combineClauses(result, keywordQueryToPiqlTerm(keywordTerms));
        }

        if (!filters.isEmpty()) {
            // If result is empty (this is the first clause), then no parens needed
            needsParens = StringUtils.notEmpty(result);
            // Filters use the ALL toggle, so groups are ANDed, and no tracked list is passed, so
            // no nested field definitions are added.
            result = combineClauses(result, fieldConstraintClause(ConstraintToggleType.ALL, filters, null));
        }

        if (needsParens) {
            result = "(" + result + ")";
        }

        return result;
    }


    /**
     * Tokens are unquoted words or double-quoted phrases, and each becomes a text CONTAINS term
     * with backslashes doubled, all joined by AND. Example: foo "bar baz" gives two terms, foo and
     * bar baz. A single quote is never part of a token, so it's becomes it and s. An empty ""
     * yields an empty term, because group(1) is "" rather than null.
     */
    public static String keywordQueryToPiqlTerm(String keywordQuery){
        if (StringUtils.empty(keywordQuery)) {
            return "";
        }

        List<String> terms = new ArrayList<>();
        String regex = "[^\\s\"']+|\"([^\"]*)\"";
        Pattern regexPattern = Pattern.compile(regex);
        Matcher regexMatcher = regexPattern.matcher(keywordQuery);
        while (regexMatcher.find()) {
            if (regexMatcher.group(1) != null) {
                // Add double-quoted string without the quotes
                terms.add(regexMatcher.group(1));
            } else {
                // Add unquoted word
                terms.add(regexMatcher.group());
            }
        }

        final StringBuilder piqlTerm = new StringBuilder();
        final String AND = " AND ";
        for (String term : terms){
            // skip terms that are just backslashes
            if (term.matches("^\\\\+$")){
                continue;
            }
            piqlTerm.append(TEXT_FIELD)
                .append(ConstraintOperator.CONTAINS.getOperator())
                .append(quoteString(term, true))
                .append(AND);
        }

        // remove trailing AND
        if (piqlTerm.length() >= AND.length()){
            // This runs only when at least one term was appended, so a query with no usable terms
            // returns an empty string.
            piqlTerm.delete(piqlTerm.length() - AND.length(), piqlTerm.length());
        }
        return piqlTerm.toString();
    }

    /**
     * Each inner list becomes one subclause. Subclauses are joined with OR for the ANY toggle and
     * with AND for anything else, including null. Null input gives "". Parentheses depend on the
     * outer list's size before empty groups are skipped, so [[a], []] still yields a parenthesized
     * single subclause.
     */
    public String fieldConstraintClause(ConstraintToggleType nullableConstraintToggle, List<List<Constraint>> constraints,
                                            List<TrackedExtractedField> nullableTrackedExtractedFields) {
        if (constraints == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        final boolean isAnyClause = (ConstraintToggleType.ANY.equals(nullableConstraintToggle));
        final String glue = isAnyClause ? " OR " : " AND ";
        boolean first = true;
        for (List<Constraint> orConstraints : constraints) {
            if (orConstraints == null || orConstraints.isEmpty()) {
                continue;
            }

            if (!first) {
                sb.append(glue);
            }
            // The NONE toggle makes the subclause use OR for every member, even when its operators
            // are negative.
            sb.append(fieldConstraintSubclause(orConstraints,
                    ConstraintToggleType.NONE.equals(nullableConstraintToggle), isAnyClause, nullableTrackedExtractedFields));
            first = false;
        }

        String result = sb.toString();

        if (constraints.size() > 1) {
            result = "(" + result + ")";
        }

        return result;
    }

    /**
     * Members are joined with OR, except that when or is false and the first constraint's operator
     * is negative they are joined with AND. Only the first element decides this, and it must
     * exist: callers skip empty lists.
     */
    protected String fieldConstraintSubclause(List<Constraint> constraints, boolean or, boolean isAnyClause,
                                                List<TrackedExtractedField> nullableTrackedExtractedFields) {
        StringBuilder sb = new StringBuilder();

        boolean negative = constraints.get(0).getOperator().getIsNegativeOperator();
        final String glue = (!or && negative) ? " AND " : " OR ";
        boolean first = true;

        boolean notExists = false;
        String constraintFieldName = null;
        boolean multipleFieldNames =  false;
        for (Constraint constraint : constraints) {
            if (constraint == null) {
                continue;
            }

            if (!first) {
                sb.append(glue);
            }

            // PIQL does not support "not (exists (column))". Instead, "not exists (column)" must be used.
            if (constraint.getOperator().equals(ConstraintOperator.NOT_EXISTS)) {
                // The flag puts NOT in front of the whole finished subclause, so a single
                // NOT_EXISTS member negates every member of the group.
                notExists = true;
                constraint.setOperator(ConstraintOperator.EXISTS);
                sb.append(constraintToPiql(constraint));
                // set the operator back in case this Constraint object is still being used in IQL
                constraint.setOperator(ConstraintOperator.NOT_EXISTS);
            } else {
                sb.append(constraintToPiql(constraint));
            }

            first = false;

            // Records whether members name different fields, because an extracted field definition
            // can only be attached to a group that refers to one field.
            if (constraintFieldName != null && !constraintFieldName.equals(constraint.getInternalName())) {
                multipleFieldNames = true;
            }

            constraintFieldName = constraint.getInternalName();
        }

        String result = sb.toString();

        // Counted on the raw list size, so null entries skipped above still count toward needing
        // parentheses.
        boolean needsParens = constraints.size() > 1;

        // check if constraint is extracted field
        if (nullableTrackedExtractedFields != null && constraintFieldName != null) {
            if (multipleFieldNames) {
                // The unchecked exception stops the whole query build and propagates to the
                // caller.
                throw new RuntimeException("Multiple field definitions in subclause; unable to construct query with proper extracted field definition");
            }
            // See if the constraint name corresponds to an extracted field
            FieldInfo fi = FieldInfo.fromEncodedName(constraintFieldName);
            // Non-extracted fields skip the lookup and keep their plain rendering.
            if (fi.isExtracted()) {
                Iterator<TrackedExtractedField> iter = nullableTrackedExtractedFields.iterator();
                while (iter.hasNext()) {
                    TrackedExtractedField trackedField = iter.next();
                    if (trackedField != null && trackedField.ef.getInternalName().equals(constraintFieldName)) {

                        if (needsParens) {
                            result = "(" + result + ")";
                            needsParens = false;
                        }

                        // Get the extracted field definition clause and combine it with the constraint subclause
                        String fieldDefinition = extractedFieldToPiql(trackedField.ef, !trackedField.isDefined);
                        if (StringUtils.notEmpty(fieldDefinition)) {
                            // Example: a group rendered as (a OR b) with definition D becomes ((a
                            // OR b) AND D).
                            result = "(" + result + " AND " + fieldDefinition + ")";
                        }
                        trackedField.isDefined = true;

                        // remove the field from list of fields involved in this fieldGroup if this is using AND operator based on the
                        // assumption that, since we've added the definition, we don't need it again. If we are using OR, then
                        // we need it again.
                        if (!isAnyClause) {
                            iter.remove();
                        }

                        // we already added the parens above
                        needsParens = false;

                        break;
                    }
                }
            }
        }

        if (needsParens) {
            result = "(" + result + ")";
        }

        if (notExists) {
            // NOT goes outside any parentheses, which matches the rewrite of NOT_EXISTS members to
            // EXISTS above.
            result = "NOT " + result;
        }

        return result;
    }

    /**
     * Event type fields bypass the NOT prefix and operator rendering below, because
     * eventTypeConstraintToPiql expresses negation through NIN and AND instead.
     */
    protected String constraintToPiql(Constraint constraint) {
        StringBuilder sb = new StringBuilder();

        if (LogStructUtility.isEventTypeField(constraint.getInternalName())) {
            sb.append(eventTypeConstraintToPiql(constraint));
        } else {
            // Prefix for negative operators (i.e., not_startswith)
            if (constraint.getOperator().getIsNegativeOperator()) {
                sb.append("NOT ");
            }

            // Handle operators
            if (constraint.getOperator().getIsFunctionOperator()) {
                // Function operators take the field name as their argument and never use the
                // constraint value.
                sb.append(constraint.getOperator().getOperator())
                    .append("(")
                    .append(constraint.getInternalName())
                    .append(")");
            } else {
                sb.append(constraint.getInternalName())
                        .append(constraint.getOperator().getOperator())
                        .append(constraintValueQueryString(constraint));
            }
        }

        return sb.toString();
    }

    /**
     * Starts-with operators get a trailing * before quoting, so abc becomes "abc*". IN and NOT_IN
     * render the split values as a SET literal. Other values are quoted only when the operator
     * requires it, with backslash doubling as the operator asks.
     */
    public static String constraintValueQueryString(Constraint constraint) {
        ConstraintOperator operator = constraint.getOperator();
        String fieldVal = constraint.getValue();
        // startswith or not_startswith get a trailing wildcard
        if (ConstraintOperator.STARTS_WITH.equals(operator) || ConstraintOperator.NOT_STARTS_WITH.equals(operator)) {
            fieldVal = fieldVal + "*";
        }

        if (ConstraintOperator.IN.equals(operator) || ConstraintOperator.NOT_IN.equals(operator)) {
            // Collecting into a set removes duplicate values, and the element order in the output
            // follows that set's iteration order.
            Set values = constraint.getSplitValues().stream().collect(Collectors.toSet());
            fieldVal = setToString(values);
        } else if (operator.getRequiresQuotedValue()) {
            fieldVal = quoteString(fieldVal, operator.getRequiresEscapedBackslash());
        }

        return fieldVal;
    }

    /**
     * Each split value becomes event_type IN (or NIN) INVOKE EventTypes.expandGuid("value"), or
     * expandPattern with the mapped pattern in export mode. Positive terms are joined by OR and
     * negative ones by AND. Example: values a and b, positive, not exporting, give (event_type IN
     * INVOKE EventTypes.expandGuid("a") OR event_type IN INVOKE EventTypes.expandGuid("b")). With
     * no values the result is "".
     */
    protected String eventTypeConstraintToPiql(Constraint constraint) {
        StringBuilder sb = new StringBuilder();
        boolean isNegativeOperator = constraint.getOperator().getIsNegativeOperator();

        final String combiner = isNegativeOperator ? " AND " : " OR ";
        final String operator = isNegativeOperator ? " NIN " : " IN ";

        // use the PIQL function EventTypes.expandGuid or EventTypes.expandPattern to wrap the given value.
        String clazz = "EventTypes";
        final String method = isBuildingForExport() ? "expandPattern" : "expandGuid";

        boolean first = true;
        boolean one = true;
        for (String eventType : constraint.getSplitValues()) {
            String argument = isBuildingForExport() ? eventTypeToRegExpMap.get(eventType) : eventType;
            if (first) {
                first = false;
            } else {
                // more than one value, so the whole clause needs parens
                one = false;
                sb.append(combiner);
            }
            sb.append("event_type")
                    .append(operator)
                    .append("INVOKE ")
                    .append(clazz)
                    .append('.')
                    .append(method)
                    .append('(')
                    .append(quoteString(argument, false))
                    .append(')');
        }

        // A single value stays unparenthesized; two or more are wrapped so the OR or AND chain
        // stays grouped inside an outer clause.
        if (!one) {
            sb.insert(0, '(').append(')');
        }
        return sb.toString();
    }

    /**
     * Inserts AND only when both sides are non-empty and the second does not already begin with a
     * joining AND or &. Example: a and b give a AND b, while an empty first clause with b gives
     * just b.
     */
    protected static String combineClauses(String clause1, String clause2) {
        String middle = "";
        if (!StringUtils.empty(clause1) && !StringUtils.empty(clause2) && !clause2.startsWith(" AND ") && !clause2.startsWith(" & ")) {
            middle = " AND ";
        }

        return clause1 + middle + clause2;
    }

    // Wraps the value in double quotes, escaping embedded quotes with a backslash and, if requested,
    // doubling existing backslashes first.
    public static String quoteString(String value, boolean escapeBackslash) {
        if (escapeBackslash) {
            // Backslashes are doubled before quotes are escaped, so the backslash added for a
            // quote is not doubled again. Example: a"b\ becomes "a\"b\\".
            value = value.replace("\\", "\\\\");
        }

        // The regex matches a double quote, and the replacement inserts a backslash before it.
        return '\"' + value.replaceAll("\\\"", "\\\\\\\"") + '\"';
    }

    /**
     * Turns each valid filter into a list of constraints to be OR-ed, one per split value.
     * Event type constraints and IN / NOT_IN constraints are kept whole.
     */
    public static List<List<Constraint>> getConsolidatedConstraints(List<Constraint> constraints) {
        List<List<Constraint>> consolidatedConstraints = new ArrayList<List<Constraint>>();

        if (constraints != null) {
            for (Constraint c : constraints) {
                // Null and invalid filters are dropped here, so they never reach the rendering
                // methods.
                if (c != null && c.isValidConstraint()) {
                    List<Constraint> orList = new ArrayList<Constraint>();

                    // we can't split up eventType constraints or WHERE ... IN.. clauses
                    if (LogStructUtility.isEventTypeField(c.getInternalName()) ||
                            c.getOperator().equals(ConstraintOperator.IN) ||
                            c.getOperator().equals(ConstraintOperator.NOT_IN)) {
                        orList.add(c);
                    } else {
                        List<String> vals = c.getSplitValues();

                        // Each split value gets its own Constraint built from c with the value
                        // replaced, and c's own value is left as it was. With no split values the
                        // group is empty and fieldConstraintClause later skips it.
                        for (String val : vals) {
                            Constraint orConstraint = new Constraint(c);
                            orConstraint.setValue(val);
                            orList.add(orConstraint);
                        }
                    }
                    consolidatedConstraints.add(orList);
                }
            }
        }
        return consolidatedConstraints;
    }

    /**
     * Renders SET(...) with elements separated by ", ". Nested sets are rendered recursively,
     * strings are double-quoted with embedded quotes escaped but backslashes left alone, and other
     * objects use toString. Example: a set holding "a" and 3 gives SET("a", 3) in iteration order,
     * and an empty set gives SET().
     */
    public static String setToString(Set<Object> objects) {
        StringBuilder b = new StringBuilder("SET(");
        boolean first = true;
        for (Object o : objects) {
            if (first) {
                first = false;
            } else {
                b.append(", ");
            }
            String s;
            if (o instanceof Set) {
                s = setToString((Set<Object>) o);
            } else  if (o instanceof String) {
                // String literals are delimited with double quotes; embedded double quotes are escaped with a backslash.
                s = "\"" + o.toString().replaceAll("\"", "\\\\\"") + "\"";
            } else {
                s = o.toString();
            }
            b.append(s);
        }
        return b.append(")").toString();
    }
}
