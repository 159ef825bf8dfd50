/*
 * Represents one condition on a message item: a lowercased field name, a comparison operator and a
 * value. check() validates that the operator suits the value's kind and, for MATCH, that the
 * pattern compiles as a Java regex. assignItemId appends the expression to a shared list and takes
 * its one-based position as its id. Equality and hashing both rely on the toString text, so two
 * expressions that print the same text, including the AS name, are equal.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.i18n.I18nUtil;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ItemFieldExpr extends MessageItemExpr {
    public final String/*LowerCase*/ field;

    public final Operations.CompOp           op;

    public Value                  value;

    /**
     * field must be non-null, since it is lowercased unconditionally.
     */
    public ItemFieldExpr(final String field, final Operations.CompOp op, final Value value) {
        this.field = field.toLowerCase();
        this.op = op;
        this.value = value;
    }

    @Override
    public boolean containsRegexItem() {
        // Only the MATCH operator counts as a regex item; HAS does not.
        return this.op == Operations.CompOp.MATCH;
    }

    @Override
    public void check() throws SyntaxErrorException {
        checkOperatorApplicability(op, value);
    }

    @Override
    public void constructLogicExpr(final ILogicExpr logicExpr) {
        logicExpr.construct(this);
    }

    @Override
    public void assignItemId(final List<MessageItemExpr> itemExprs) {
        itemExprs.add(this);
        // The id is the list size after adding, so ids start at 1. For example, an expression
        // added to a list already holding two items gets id 3.
        this.id = itemExprs.size();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        sb.append(String.format("%s%s", field, Operations.toString(op)));
        // STRING values are printed escaped and quoted, and other kinds print as they are.
        if (value.getKind() == Value.Kind.STRING) {
            String s = value.toEscapeString();
            // HAS values are lowercased when printed. HAS "Error" and HAS "error" therefore
            // produce the same text and so compare equal.
            if (op == Operations.CompOp.HAS) {
                s = s.toLowerCase();
            }
            sb.append('"').append(s).append('"');
        } else {
            sb.append(value);
        }

        // The AS suffix uses the name stored by setName, which is already lowercase.
        if (getName() != null) {
            sb.append(" AS ").append(getName());
        }

        return sb.toString();
    }

    @Override
    public String toString(final PIQLQuery query) {
        return toString();
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both derive from the same toString text.
        return toString().hashCode();
    }

    @Override
    public boolean equals(final Object other) {
        if (other instanceof ItemFieldExpr) {
            return toString().equals(other.toString());
        }

        return false;
    }

    // =================================================================================================================

    protected static void checkOperatorApplicability(final Operations.CompOp op, final Value value) throws SyntaxErrorException {
        // Comparison operators need LONG, FLOAT or VERSION values. HAS and MATCH need STRING
        // values, and IN and NIN need SET values. Any other operator is rejected. For example, EQ
        // with a string value throws.
        switch(op)
        {
            case EQ:
            case NE:
            case GE:
            case LE:
            case GT:
            case LT:
                if (value.getKind() != Value.Kind.LONG && value.getKind() != Value.Kind.FLOAT && value.getKind() != Value.Kind.VERSION) {
                    throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.ItemFieldExpr.operatorValidForNum", Operations.toString(op)}));
                } else {
                    break;
                }

            case HAS:
            {
                if (value.getKind() != Value.Kind.STRING) {
                    throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.ItemFieldExpr.matchingError", Operations.toString(op)}));
                }
                break;
            }

            case MATCH:
            {
                if (value.getKind() != Value.Kind.STRING) {
                    throw new SyntaxErrorException(String.format("Operator '%s' is valid only for string values", Operations.toString(op)));
                }

                // The pattern is compiled only to validate it and then discarded, and it is taken
                // from value.toString() rather than the escaped form.
                final String pattern = value.toString();
                try {
                    Pattern.compile(pattern);
                } catch (final PatternSyntaxException e) {
                    throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.ItemFieldExpr.matchingError", e.getMessage()}));
                }

                break;
            }

            case IN:
            case NIN:
                if (value.getKind() != Value.Kind.SET) {
                    throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.ItemFieldExpr.operatorValidForSets", Operations.toString(op)}));
                }
                break;

            default:
                throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.ItemFieldExpr.invalidOperator", Operations.toString(op)}));
        }
    }
}
