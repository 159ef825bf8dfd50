/*
 * Lists the comparison operators used in constraints, each with its PIQL symbol and a numeric
 * flag. construct reads an operator from the tokenizer and fromContentPackOperator converts a
 * content pack operator. Both compare the whole symbol string exactly against each constant.
 * inverse pairs each operator with its logical negation.
 */
package com.vmware.loginsight.api.piql;

import com.vmware.loginsight.commons.contentpack.ConstraintOperator;

/**
 * Representation of in-constraint operators.
 *
 */
public enum Operator {
    MATCH("=~", false),
    NOT_MATCH("!=~", false),
    EQUAL("=", true),
    NOT_EQUAL("!=", true),
    LESS_OR_EQUAL("<=", true),
    LESS_THAN("<", true),
    GREATER_OR_EQUAL(">=", true),
    GREATER_THAN(">", true),
    CONTAINS(":", false),
    NOT_CONTAINS("!", false);

    private final String operator;
    private final boolean numeric;

    Operator(String operator, boolean numeric) {
        this.operator = operator;
        this.numeric = numeric;
    }

    public static Operator construct(PiqlTokenizer tokenizer) throws PiqlException {
        String currentOperator;
        StringBuilder operatorBuilder = new StringBuilder();
        // Collect symbols until a number token (-2), a word token (-3), a quote or the end of input.
        for (int lookAhead = tokenizer.getLookAheadSymbol(); lookAhead != -2 && lookAhead != -3 && lookAhead != '\"'
                && lookAhead != '\'' && !tokenizer.isAtEol(); lookAhead = tokenizer.getLookAheadSymbol()) {
            // Reads greedily: consecutive symbol tokens are joined, so "!=~" is read as one string
            // rather than "!" followed by "=~". Each token code is cast to its character.
            operatorBuilder.append((char) tokenizer.nextToken());
        }
        currentOperator = operatorBuilder.toString();
        // The match is exact, so "==", "=>" or an empty string, as when a value follows directly,
        // all end in INVALID_OPERATOR.
        for (Operator op: Operator.values()) {
            if (op.operator.equals(currentOperator)) {
                return op;
            }
        }

        throw new PiqlException(PiqlException.ErrorCode.INVALID_OPERATOR, currentOperator);
    }

    public static Operator fromContentPackOperator(ConstraintOperator cpOperator) throws PiqlException {
        for (Operator op: Operator.values()) {
            // Matches on the symbol text. A content pack operator whose symbol is not listed here
            // is rejected.
            if (op.operator.equals(cpOperator.getOperator())) {
                return op;
            }
        }

        throw new PiqlException(PiqlException.ErrorCode.UNSUPPORTED_CONTENT_PACK_OPERATOR, cpOperator.getOperator());
    }

    public String toPiqlString() {
        return operator;
    }

    public boolean isNumeric() {
        // True only for equality and ordering operators; the match and contains operators are
        // textual.
        return numeric;
    }

    public Operator inverse() throws PiqlException {
        switch (this) {
            case MATCH: return NOT_MATCH;
            case NOT_MATCH: return MATCH;
            case EQUAL: return NOT_EQUAL;
            case NOT_EQUAL: return EQUAL;
            // Ordering operators invert to their complement, not their mirror. For example, "<="
            // becomes ">" because not (a <= b) means a > b.
            case LESS_OR_EQUAL: return GREATER_THAN;
            case LESS_THAN: return GREATER_OR_EQUAL;
            case GREATER_OR_EQUAL: return LESS_THAN;
            case GREATER_THAN: return LESS_OR_EQUAL;
            case CONTAINS: return NOT_CONTAINS;
            case NOT_CONTAINS: return CONTAINS;
            default: throw new PiqlException(PiqlException.ErrorCode.INVALID_OPERATOR);
        }
    }
}
