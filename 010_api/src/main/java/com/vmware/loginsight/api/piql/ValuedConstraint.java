/*
 * Turns one field/operator/value condition of a PIQL query into a value object, renders it back as
 * PIQL text, and copies it into the JSON request model. The tokenizer constructor reads the
 * tokens, and for a `timestamp` field it records the start or end time on the tokenizer, so a
 * second bound of the same kind fails to parse. `appendTo` merges same-field, same-operator values
 * into one comma-joined constraint. `addJson` sends the condition to the free-text query, the
 * supplemental list, the time bounds or the main constraint list.
 */
package com.vmware.loginsight.api.piql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ValuedConstraint extends Constraint {

    /**
     * Operator exactly as written; negation is kept apart and only folded in through `inverse()`
     * where JSON is produced.
     */
    private Operator operator;

    /**
     * Raw value text: a number's text for numeric operators, the search term for quoted terms, or
     * a comma-separated index list for `_index`.
     */
    private String value;

    /**
     * Builds a constraint directly, skipping the tokenizer checks and any timestamp bookkeeping.
     */
    ValuedConstraint(String field, Operator operator, String value, boolean isNegated) {
        super(field, isNegated);
        this.operator = operator;
        this.value = value;
    }

    /**
     * Expects the tokenizer to sit on the first token of the constraint, either a quoted term or a
     * field name.
     */
    ValuedConstraint(PiqlTokenizer tokenizer, boolean negated) throws PiqlException {
        super(tokenizer, negated);

        int currentSymbol = getTokenizer().getCurrentSymbol();

        // a quoted term on its own is a free-text search
        if (currentSymbol == '\'' || currentSymbol == '"') {
            setField("text");
            operator = Operator.CONTAINS;
            value = getTokenizer().getStringValue();
        } else {
            setField(getTokenizer().getStringValue());

            operator = Operator.construct(getTokenizer());

            // Advances to the value token; if none follows, the error names the field.
            getTokenizer().nextToken(PiqlException.ErrorCode.MISSING_CONSTRAINT_VALUE, getField());

            // Numeric operators read the value through `getNumValue`, but it is still stored as
            // text.
            if (operator.isNumeric()) {
                value = getTokenizer().getNumValue();
            } else {
                value = getTokenizer().getStringValue();
            }
            
            if(value == null) {
            	throw new PiqlException(PiqlException.ErrorCode.INVALID_CONSTRAINT_VALUE, getField());
            }

            // Negation is folded in before choosing the bound, so a negated upper bound can end up
            // as a start time. A second bound of the same kind throws. Operators that are neither
            // greater nor less are rejected.
            if (getField().equals("timestamp")) {
            	switch(negated ? operator.inverse() : operator){
            	case GREATER_OR_EQUAL:
            	case GREATER_THAN:
            		if (getTokenizer().getStartTime() != null) {
                		throw new PiqlException(PiqlException.ErrorCode.MULTIPLE_TIMESTAMP_DEFINED);
                	}
                	getTokenizer().setStartTime(Long.parseLong(value));
                	break;
            	case LESS_THAN:
            	case LESS_OR_EQUAL:
            		if (getTokenizer().getEndTime() != null) {
                		throw new PiqlException(PiqlException.ErrorCode.MULTIPLE_TIMESTAMP_DEFINED);
                	}
                	getTokenizer().setEndTime(Long.parseLong(value));
                	break;
            	default:
            		throw new PiqlException(PiqlException.ErrorCode.UNSUPPORTED_TIMESTAMP_OPERATOR);
            	}
            }
        }

        // Also catches a quoted term whose string value is null, since that branch has no check of
        // its own.
        if (getField() == null || value == null) {
            throw new PiqlException(PiqlException.ErrorCode.MISSING_CONSTRAINT);
        }

    }

    @Override
    public String toPiqlString() {
        // Each index is quoted separately; for example, `a,b` renders as `_index in SET("a","b")`.
        if (getField().equals("_index")) {
            List<String> indices = Arrays.asList(value.split(","));
            return "_index in SET(" +
                    indices.stream()
                            .map(index -> "\"" + index + "\"")
                            .collect(Collectors.joining(",")) + ")";
        }

        // Numeric values are left unquoted so the text parses back as a number.
        String quotes = operator.isNumeric() ? "" : "\"";

        return getField() + operator.toPiqlString() + quotes + value + quotes;
    }

    @Override
    public JsonHelper.Constraint appendTo(JsonHelper.Constraint constraint) throws PiqlException {
        if (constraint == null) {
            constraint = new JsonHelper.Constraint();
            constraint.field = getField();
            constraint.operator = operator.toString();
            constraint.value = value;
        } else {
            // Merging needs the same field and the same operator string, compared without
            // negation. The values are then joined, so `a` followed by `b` gives `a,b`.
            if (!constraint.field.equals(getField()) || !constraint.operator.equals(operator.toString())) {
                throw new PiqlException(PiqlException.ErrorCode.NON_MATCHING_NESTED_CONSTRAINT);
            }

            constraint.value = constraint.value + "," + value;
        }

        return constraint;
    }

    @Override
    public void addJson(JsonHelper jsonHelper) throws PiqlException {

        // A free-text term is appended to the query only at `TOP_ALL` nesting, space-separated;
        // for example, `foo` then `bar` gives `foo bar`.
        if (getField().equals("text") && operator == Operator.CONTAINS &&
                jsonHelper.nestingType == JsonHelper.NestingType.TOP_ALL) {
            jsonHelper.query = (jsonHelper.query == null) ? value : jsonHelper.query + " " + value;
        } else if (getField().equals("_index")) {
            // `_index` is only accepted while the nesting type is still unknown or already
            // supplemental.
            if (!(jsonHelper.nestingType == JsonHelper.NestingType.WITH_SUPPLEMENTAL_CONSTRAINTS ||
                    jsonHelper.nestingType == JsonHelper.NestingType.UNKNOWN)) {
                throw new PiqlException(PiqlException.ErrorCode.INVALID_NESTED_CONSTRAINT);
            }

            jsonHelper.nestingType = JsonHelper.NestingType.WITH_SUPPLEMENTAL_CONSTRAINTS;

            JsonHelper.Constraint newConstraint = new JsonHelper.Constraint();
            newConstraint.field = getField();
            newConstraint.operator = "IN";
            newConstraint.value = value;

            if (jsonHelper.supplementalConstraints == null) {
                jsonHelper.supplementalConstraints = new ArrayList<>();
            }
            jsonHelper.supplementalConstraints.add(newConstraint);

        } else if (getField().equals("timestamp")) {
        	// A later bound of the same kind overwrites an earlier one here. An operator that is
        	// neither greater nor less sets no time at all.
        	Operator effectiveOperator = isNegated() ? operator.inverse() : operator;
        	if(effectiveOperator == Operator.GREATER_THAN || effectiveOperator == Operator.GREATER_OR_EQUAL) {
        		jsonHelper.startTime = Long.parseLong(value);
        	}
        	if(effectiveOperator == Operator.LESS_THAN || effectiveOperator == Operator.LESS_OR_EQUAL) {
        		jsonHelper.endTime = Long.parseLong(value);
        	}
        } else {
            JsonHelper.Constraint newConstraint = new JsonHelper.Constraint();
            newConstraint.field = getField();
            // Negation is folded into the operator, because the JSON constraint has no negation
            // flag.
            newConstraint.operator = (isNegated() ? operator.inverse() : operator).toString();
            newConstraint.value = value;

            if (jsonHelper.nestingType == JsonHelper.NestingType.WITH_SUPPLEMENTAL_CONSTRAINTS) {
                jsonHelper.supplementalConstraints.add(newConstraint);
            } else {
                jsonHelper.constraints.add(newConstraint);
            }
        }
    }
}
