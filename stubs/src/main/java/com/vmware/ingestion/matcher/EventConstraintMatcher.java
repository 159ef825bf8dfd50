// Stand-in for the ingest library's matcher EventConstraintMatcher (not on Maven Central): evaluates
// a QueryConstraint tree against one event's fields.
package com.vmware.ingestion.matcher;

import com.vmware.ingestion.dataflow.Event;

import java.util.Map;
import java.util.regex.Pattern;

public class EventConstraintMatcher {

    public boolean evaluateQueryConstraintOnEvent(QueryConstraint constraint, Event event, Map<String, Object> context) {
        if (constraint == null) {
            return true;
        }
        QueryConstraint.Operator op = constraint.operator;
        if (op == QueryConstraint.Operator.AND || op == QueryConstraint.Operator.OR) {
            boolean and = op == QueryConstraint.Operator.AND;
            for (QueryConstraint c : constraint.constraints) {
                if (evaluateQueryConstraintOnEvent(c, event, context) != and) {
                    return !and;
                }
            }
            return and;
        }
        Object raw = event.get(constraint.fieldName);
        String field = raw == null ? null : String.valueOf(raw);
        String value = constraint.value == null ? "" : constraint.value;
        switch (op) {
            case EXISTS:
                return raw != null;
            case NOT_EXISTS:
                return raw == null;
            default:
                break;
        }
        if (field == null) {
            return op == QueryConstraint.Operator.DOES_NOT_CONTAIN || op == QueryConstraint.Operator.DOES_NOT_CONTAIN_STRICT
                    || op == QueryConstraint.Operator.NOT_STARTS_WITH || op == QueryConstraint.Operator.NOT_EQUAL
                    || op == QueryConstraint.Operator.IS_NOT;
        }
        switch (op) {
            case CONTAINS:
                return field.toLowerCase().contains(value.toLowerCase());
            case CONTAINS_STRICT:
                return field.contains(value);
            case DOES_NOT_CONTAIN:
                return !field.toLowerCase().contains(value.toLowerCase());
            case DOES_NOT_CONTAIN_STRICT:
                return !field.contains(value);
            case STARTS_WITH:
                return field.startsWith(value);
            case NOT_STARTS_WITH:
                return !field.startsWith(value);
            case MATCH:
                return Pattern.compile(value).matcher(field).find();
            case EQUAL:
            case IS:
                return field.equals(value);
            case NOT_EQUAL:
            case IS_NOT:
                return !field.equals(value);
            default:
                int cmp = compare(field, value);
                switch (op) {
                    case GREATER_THAN:
                        return cmp > 0;
                    case LESS_THAN:
                        return cmp < 0;
                    case GREATER_OR_EQUAL:
                        return cmp >= 0;
                    default:
                        return cmp <= 0;
                }
        }
    }

    private static int compare(String field, String value) {
        try {
            return Double.compare(Double.parseDouble(field), Double.parseDouble(value));
        } catch (NumberFormatException e) {
            return field.compareTo(value);
        }
    }
}
