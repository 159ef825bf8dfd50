/*
 * Represents an existence test on a field, written as a function call, either built directly or
 * parsed from tokens. The tokenizer constructor reads the function name, consumes "(", the field
 * token and ")", and then stores the name FIELD_EXISTS, so parsed input renders in that one form.
 * Negation lives in the inherited flag instead. Both JSON paths turn that flag back into an EXISTS
 * or NOT_EXISTS operator.
 */
package com.vmware.loginsight.api.piql;

/**
 * Representation of parentheses constraint, i.e. function(arg).
 *
 */
public class FunctionalConstraint extends Constraint {
    private String function;
    private static final String EXISTS_FUNCTION = "EXISTS";
    private static final String NOT_EXISTS_FUNCTION = "NOT_EXISTS";
    private static final String PIQL_EXISTS_FUNCTION = "FIELD_EXISTS";

    FunctionalConstraint(String function, String field, boolean isNegated) {
        super(field, isNegated);
        this.function = function;
    }

    FunctionalConstraint(PiqlTokenizer tokenizer, boolean negated) throws PiqlException {
        super(tokenizer, negated);
        function = getTokenizer().getStringValue();
        // Any name other than EXISTS flips the incoming negation, so a negated NOT_EXISTS(x) ends
        // up as a plain existence test.
        if (!function.equalsIgnoreCase(EXISTS_FUNCTION) ) {
            setNegated(!isNegated());
        }
        expect('(');
        getTokenizer().nextToken(PiqlException.ErrorCode.MISSING_FUNCTION_FIELD, function);
        setField(getTokenizer().getStringValue());
        if (getField() == null) {
            throw new PiqlException(PiqlException.ErrorCode.MISSING_FUNCTION_FIELD, function);
        }
        expect(')');
        // The name is replaced only after parsing, so the error messages above still show the name
        // as the user wrote it.
        function = PIQL_EXISTS_FUNCTION;
    }

    static boolean isFunctionalConstraint(PiqlTokenizer tokenizer) {
        return  tokenizer.getStringValue().equalsIgnoreCase(EXISTS_FUNCTION) ||
                tokenizer.getStringValue().equalsIgnoreCase(NOT_EXISTS_FUNCTION);
    }

    @Override
    public String toPiqlString() {
        return function + '(' + getField() + ')';
    }

    @Override
    public void addJson(JsonHelper jsonHelper) throws PiqlException {
        JsonHelper.Constraint newConstraint = new JsonHelper.Constraint();
        newConstraint.field = getField();
        newConstraint.operator = isNegated() ? NOT_EXISTS_FUNCTION : EXISTS_FUNCTION;
        jsonHelper.constraints.add(newConstraint);
    }

    @Override
    public JsonHelper.Constraint appendTo(JsonHelper.Constraint constraint) throws PiqlException {
        // An existence test cannot sit inside another constraint, so any non-null parent is
        // rejected.
        if (constraint != null) {
            throw new PiqlException(PiqlException.ErrorCode.INVALID_NESTED_CONSTRAINT);
        }
        JsonHelper.Constraint newConstraint = new JsonHelper.Constraint();
        newConstraint.field = getField();
        newConstraint.operator = isNegated() ? NOT_EXISTS_FUNCTION : EXISTS_FUNCTION;
        return newConstraint;
    }
}
