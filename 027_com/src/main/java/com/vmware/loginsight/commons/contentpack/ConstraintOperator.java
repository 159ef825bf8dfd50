/*
 * Enumerates query constraint operators. Each carries its query-syntax string, a message-key
 * suffix for its localized label, and six flags that callers read for negation, CSV use, whether a
 * value is needed, quoting, backslash escaping and hit-count accuracy. Static helpers return the
 * operator subsets offered for numeric fields, string fields, message text, event types and
 * indexes. Other helpers look operators up by syntax string or by enum name, with a fallback when
 * nothing matches. Several constants share a syntax string or label suffix, so a lookup by string
 * resolves to the first declared match.
 */
package com.vmware.loginsight.commons.contentpack;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.List;

public enum ConstraintOperator {
    CONTAINS(":", "contains", false, true, false, false, true, true),
    DOES_NOT_CONTAIN(":", "doesNotContain", true, true, false, false, true, true),
    STARTS_WITH(":", "startsWith", false, true, false, false, true, true),
    NOT_STARTS_WITH(":", "doesNotStartsWith", true, true, false, false, true, true),
    /**
     * Reading the arguments in constructor order shows that MATCH is the only constant that
     * prevents an accurate total hit count. It also requires a quoted value but no escaped
     * backslash.
     */
    MATCH("=~", "matchesRegex", false, false, false, true, true, false),
    STRING_MATCH("", "stringMatch", false, true, false, false, true, true),
    DOES_NOT_STRING_MATCH("", "doesNotStringMatch", true, true, false, false, true, true),

    // Numeric operators
    EQUAL("=", "equal", false, true, false, false, false, false),
    NOT_EQUAL("=", "notEqual", true, true, false, false, false, false),
    GREATER_THAN(">", "greaterThan", false, true, false, false, false, false),
    LESS_THAN("<", "lessThan", false, true, false, false, false, false),
    GREATER_OR_EQUAL(">=", "greaterOrEqual", false, true, false, false, false, false),
    LESS_OR_EQUAL("<=", "lessOrEqual", false, true, false, false, false, false),

    IS(" in ", "is", false, true, false, false, true, false),
    IS_NOT(" nin ", "isNot", true, true, false, false, true, false),
    GLOB_PATTERN(":", "contains", false, false, false, false, true, true),
    IN(" in ", "is", false, true, false, false, true, false),
    NOT_IN(" nin ", "isNot", false, true, false, false, true, false),

    /**
     * Only EXISTS and NOT_EXISTS are function operators, so they alone report getNeedsValue as
     * false.
     */
    EXISTS("FIELD_EXISTS", "exists", false, false, true, false, false, false),
    NOT_EXISTS("FIELD_EXISTS", "doesNotExist", true, false, true, false, false, false);

    private final String operator;
    private final String htmlLabel;
    private final boolean isNegativeOperator;
    private final boolean csvAllowed;
    private final boolean isFunctionOperator;
    private final boolean requiresQuotedValue;
    private final boolean requiresEscapedBackslash;
    private final boolean preventsAccurateTotalHitCount;

    /**
     * The parameters are not in field order: preventsAccurateTotalHitCount comes before
     * requiresQuotedValue and requiresEscapedBackslash, so new constants must follow this order.
     */
    ConstraintOperator (String operator, String label, boolean isNotOperator, boolean csvAllowed, boolean isFunctionOperator,
    		boolean preventsAccurateTotalHitCount, boolean requiresQuotedValue, boolean requiresEscapedBackslash) {
        this.operator = operator;
        this.htmlLabel = label;
        this.isNegativeOperator = isNotOperator;
        this.csvAllowed = csvAllowed;
        this.isFunctionOperator = isFunctionOperator;
        this.preventsAccurateTotalHitCount = preventsAccurateTotalHitCount;
        this.requiresQuotedValue = requiresQuotedValue;
        this.requiresEscapedBackslash = requiresEscapedBackslash;
    }

    /**
     * Scans in declaration order and returns the first operator whose syntax string equals opStr.
     * For example, ":" gives CONTAINS, "=" gives EQUAL, " in " gives IS and "" gives STRING_MATCH.
     * Null or unknown strings return defaultOp.
     */
    public static ConstraintOperator fromOperatorString(String opStr, ConstraintOperator defaultOp) {
        for (ConstraintOperator op : ConstraintOperator.values()) {
            if (op.getOperator().equals(opStr)) {
                return op;
            }
        }
        return defaultOp;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Numeric operators show their symbol. NOT_EQUAL is shown as "!=" because its stored string
     * "=" is the same as EQUAL's. All other operators use the localized label.
     */
    public String getLabel() {
        if (isNumericOnly(this)) {
            return this.equals(NOT_EQUAL) ? "!=" : getOperator();
        } else {
            return getHtmlLabel();
        }
    }

    /**
     * Builds the message key from the label suffix, so GLOB_PATTERN shares the text of CONTAINS,
     * IN shares the text of IS, and NOT_IN shares the text of IS_NOT.
     */
    public String getHtmlLabel() {
        return I18nUtil.getMessage("com.vmware.loginsight.commons.contentpack.ConstraintOperator." + htmlLabel);
    }

    public boolean getIsNegativeOperator() {
        return isNegativeOperator;
    }

    public boolean getCsvAllowed() {
        return csvAllowed;
    }

    public boolean getIsFunctionOperator() {
        return isFunctionOperator;
    }

    public boolean getPreventsAccurateTotalHitCount() {
		return preventsAccurateTotalHitCount;
	}

    public boolean getRequiresQuotedValue() {
		return requiresQuotedValue;
	}

    public boolean getRequiresEscapedBackslash() {
		return requiresEscapedBackslash;
	}

    public boolean getNeedsValue() {
        return !getIsFunctionOperator();
    }

    /*
     * Reverse the ConstraintOperator
     */
    public ConstraintOperator reverseOperator() {
        switch(this)
        {
        case CONTAINS: return DOES_NOT_CONTAIN;
        case DOES_NOT_CONTAIN: return CONTAINS;
        case STARTS_WITH: return NOT_STARTS_WITH;
        case NOT_STARTS_WITH: return STARTS_WITH;
        case STRING_MATCH: return DOES_NOT_STRING_MATCH;
        case DOES_NOT_STRING_MATCH: return STRING_MATCH;
        case EQUAL: return NOT_EQUAL;
        case NOT_EQUAL: return EQUAL;
        case GREATER_THAN: return LESS_OR_EQUAL;
        case LESS_THAN: return GREATER_OR_EQUAL;
        case GREATER_OR_EQUAL: return LESS_THAN;
        case LESS_OR_EQUAL: return GREATER_THAN;
        case MATCH: return MATCH;
        case EXISTS: return NOT_EXISTS;
        case NOT_EXISTS: return EXISTS;
        case IS: return IS_NOT;
        case IS_NOT: return IS;

        case GLOB_PATTERN: return GLOB_PATTERN;
        case IN: return NOT_IN;
        case NOT_IN: return IN;
        }
        // Each of the 20 constants has a case, so this line is reached only for a constant added
        // without one.
        throw new IllegalArgumentException("Operator cannot be recognized");
    }

    /**
     * Builds the six-element numeric list on every call and checks membership by scanning it.
     */
    public static boolean isNumericOnly(ConstraintOperator op) {
        return numericalOperators().contains(op);
    }

    public static List<ConstraintOperator> numericalOperators() {
        return CollectionUtils.list(EQUAL, NOT_EQUAL, GREATER_THAN, GREATER_OR_EQUAL, LESS_THAN, LESS_OR_EQUAL);
    }

    /**
     * Differs from stringOperatorsWithoutRegex only by including MATCH.
     */
    public static List<ConstraintOperator> stringOperatorsPiql() {
        return CollectionUtils.list(CONTAINS, DOES_NOT_CONTAIN, STARTS_WITH, NOT_STARTS_WITH, MATCH, EXISTS, NOT_EXISTS);
    }

    public static List<ConstraintOperator> stringOperatorsWithoutRegex()
    {
        return CollectionUtils.list(CONTAINS, DOES_NOT_CONTAIN, STARTS_WITH, NOT_STARTS_WITH,  EXISTS,   NOT_EXISTS);
    }

    /**
     * The expression-style set uses the STRING_MATCH pair in place of the CONTAINS pair and has no
     * existence operators.
     */
    public static List<ConstraintOperator> stringOperatorsExpr() {
        return CollectionUtils.list(STRING_MATCH, DOES_NOT_STRING_MATCH, STARTS_WITH, NOT_STARTS_WITH);
    }

    public static List<ConstraintOperator> eventTypeOperators()
    {
        return CollectionUtils.list(IS, IS_NOT);
    }

    public static List<ConstraintOperator> _indexOperators()
    {
        return CollectionUtils.list(IN, NOT_IN, GLOB_PATTERN);
    }

    /**
     * Matches the exact, case-sensitive enum constant name. A null or unknown name falls back to
     * CONTAINS rather than failing.
     */
    public static ConstraintOperator fromInternalName(String internalName) {
        for (ConstraintOperator operator : ConstraintOperator.values()) {
            if (operator.name().equals(internalName)) {
                return operator;
            }
        }
        return CONTAINS;
    }

    public static List<ConstraintOperator> messageTextOperators() {
    	return CollectionUtils.list(CONTAINS, DOES_NOT_CONTAIN, MATCH);
    }

    public static List<ConstraintOperator> messageTextOperatorsExpr() {
    	return CollectionUtils.list(STRING_MATCH, DOES_NOT_STRING_MATCH);
    }

    /**
     * Numeric fields get EQUAL, fields that LogStructUtility judges to be event type fields get
     * IS, and every other field gets CONTAINS.
     */
    public static ConstraintOperator getEqualsOperatorForField(boolean isNumber, String internalName) {
    	if (isNumber) {
    		return EQUAL;
    	}
    	if (LogStructUtility.isEventTypeField(internalName)) {
    		return IS;
    	}
    	return CONTAINS;

    }
}
