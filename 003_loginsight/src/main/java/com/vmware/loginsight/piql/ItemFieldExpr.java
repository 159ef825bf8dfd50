/*
 * Models one condition on a message field: a lowercased field name, a comparison operator and a
 * value. check verifies that the operator suits the value's kind, and for MATCH that the pattern
 * compiles as a Java regex. assignItemId appends the expression to a shared list and uses its
 * 1-based position as the id. The rendered text is cached in stringVal and also serves as identity
 * for equals and hashCode, so setValue and setName clear the cache. Changing either after the
 * object is placed in a hash collection changes its hash.
 */
package com.vmware.loginsight.piql;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ItemFieldExpr extends MessageItemExpr {
    protected final String field;
    protected final Operations.CompOp op;
    protected Value value;
    protected String stringVal = null;

    public ItemFieldExpr(String f, Operations.CompOp op, Value v) {
        field = f.toLowerCase();
        this.op = op;
        value = v;
    }

    @Override
    public boolean containsRegexItem() {
        return op == Operations.CompOp.MATCH;
    }

    @Override
    public void check() throws SyntaxErrorException {
        checkOperatorApplicability(op, value);
    }

    @Override
    public void constructLogicExpr(ILogicExpr logic) {
        logic.construct(this);
    }

    @Override
    public void assignItemId(List<MessageItemExpr> items) {
        items.add(this);
        // The id is the list size after adding, so the first expression added to an empty list
        // gets 1, not 0.
        id = items.size();
    }

    public void setValue(Value v) {
        value = v;
        stringVal = null; /* force re-generate string */
    }

    public Value getValue() {
        return value;
    }

    public Operations.CompOp getOp() {
        return op;
    }

    public String getField() {
        return field;
    }

    @Override
    public String toString() {
        // The text is built once and then reused until setValue or setName clears stringVal.
        if (stringVal == null) {
            StringBuilder str = new StringBuilder();
            str.append(String.format("%s%s", field, Operations.toString(op)));
            if (value.getKind() == Value.Kind.STRING) {
                String v = value.toEscapeString();
                // HAS lowercases the escaped string, so two HAS conditions that differ only in the
                // case of their value render the same text and compare equal.
                if (op == Operations.CompOp.HAS)
                    v = v.toLowerCase();
                str.append('"').append(v).append('"');
            } else {
                str.append(value);
            }
            // An alias, when present, becomes part of the text and therefore part of equality.
            if (getName() != null) {
                str.append(" AS ").append(getName());
            }
            stringVal = str.toString();
        }
        return stringVal;
    }

    @Override
    public String toString(PIQLQuery query) {
        return toString();
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Equality is by rendered text, so any ItemFieldExpr instance, including a subclass, with
        // the same text is equal.
        if (other instanceof ItemFieldExpr)
            return this.toString().equals(other.toString());
        return false;
    }

    protected static void checkOperatorApplicability(Operations.CompOp op, Value v) throws SyntaxErrorException {
        switch (op) {
            // HAS accepts only string values.
            case HAS:
                if (v.getKind() != Value.Kind.STRING)
                    throw new SyntaxErrorException(
                            "Matching pattern syntax error: " + Operations.toString(op));
                break;
            // MATCH compiles the value's plain toString, not the escaped form, and wraps any regex
            // error message in a SyntaxErrorException.
            case MATCH: {
                if (v.getKind() == Value.Kind.STRING) {
                    String str = v.toString();
                    try {
                        Pattern.compile(str);
                    } catch (PatternSyntaxException e) {
                        throw new SyntaxErrorException("Matching pattern syntax error: " + e.getMessage());
                    }
                } else
                    throw new SyntaxErrorException(
                            String.format("Operator '%s' is valid only for string values", Operations.toString(op)));
                break;
            }
            // IN and NIN require a set value.
            case IN:
            case NIN:
                if (v.getKind() != Value.Kind.SET)
                    throw new SyntaxErrorException(
                            "Operator '" + Operations.toString(op) + "' is valid only for sets");
                break;
            // Comparison operators accept long, float and version values only, so a string with EQ
            // is rejected.
            case EQ:
            case NE:
            case GE:
            case LE:
            case GT:
            case LT:
                if (v.getKind() != Value.Kind.LONG && v.getKind() != Value.Kind.FLOAT && v.getKind() != Value.Kind.VERSION)
                    throw new SyntaxErrorException(
                        "Operator '" + Operations.toString(op) + "' is valid only for numerical values or versions");
                break;
            // Any operator not listed above is rejected here.
            default:
                throw new SyntaxErrorException("Invalid operator '" + Operations.toString(op) + "'");
        }
    }

    /**
     * Repeats the parent's lowercasing and also drops the cached text, so the alias shows up in
     * toString and in equality.
     */
    public void setName(String name) {
        if (name != null)
            this.name = name.toLowerCase();
        else
            this.name = null;

        stringVal = null;
        toString(); // reformat
    }
}
