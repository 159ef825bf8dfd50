/*
 * Defines the operators a constraint can apply to a field. Each constant carries its query syntax
 * token, a message-key suffix for its display label and six behaviour flags. Callers resolve a
 * constant from a syntax token or from the enum name, ask for its logical negation, or pick from
 * fixed groupings such as numeric, string or event-type operators. The display label comes from
 * I18nUtil, except for the six numeric operators, which show their symbol instead.
 */
package com.vmware.loginsight.commons.contentpack;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.List;

public enum ConstraintOperator {

   /**
    * Arguments in order are: syntax token, label key suffix, negated, comma-separated values
    * allowed, takes no value, prevents an accurate total hit count, value must be quoted, and
    * backslashes must be escaped. CONTAINS is therefore a positive, CSV-capable, quoted,
    * backslash-escaped operator.
    */
   CONTAINS(":", "contains", false, true, false, false, true, true),

   DOES_NOT_CONTAIN(":", "doesNotContain", true, true, false, false, true, true),
   
   STARTS_WITH(":", "startsWith", false, true, false, false, true, true),
   
   NOT_STARTS_WITH(":", "doesNotStartsWith", true, true, false, false, true, true),
   
   /**
    * MATCH is the only constant that prevents an accurate total hit count. It is quoted but is
    * neither CSV-capable nor backslash-escaped.
    */
   MATCH("=~", "matchesRegex", false, false, false, true, true, false),

   /**
    * The string-match pair has an empty syntax token, so fromOperatorString with an empty string
    * resolves to STRING_MATCH.
    */
   STRING_MATCH("", "stringMatch", false, true, false, false, true, true),
   
   DOES_NOT_STRING_MATCH("", "doesNotStringMatch", true, true, false, false, true, true),

   EQUAL("=", "equal", false, true, false, false, false, false),

   NOT_EQUAL("=", "notEqual", true, true, false, false, false, false),

   GREATER_THAN(">", "greaterThan", false, true, false, false, false, false),

   LESS_THAN("<", "lessThan", false, true, false, false, false, false),

   GREATER_OR_EQUAL(">=", "greaterOrEqual", false, true, false, false, false, false),

   LESS_OR_EQUAL("<=", "lessOrEqual", false, true, false, false, false, false),

   IS(" in ", "is", false, true, false, false, true, false),

   IS_NOT(" nin ", "isNot", true, true, false, false, true, false),

   /**
    * The existence pair are the only function operators, so getNeedsValue is false for them and
    * Constraint stores no value alongside them.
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

   private ConstraintOperator(final String operator,
                              final String label,
                              final boolean isNotOperator,
                              final boolean csvAllowed,
                              final boolean isFunctionOperator,
                              final boolean preventsAccurateTotalHitCount,
                              final boolean requiresQuotedValue,
                              final boolean requiresEscapedBackslash) {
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
    * Returns the first constant in declaration order whose token equals opStr, so a shared token
    * resolves to the positive form: ':' gives CONTAINS, '=' gives EQUAL and 'FIELD_EXISTS' gives
    * EXISTS. An unknown or null opStr yields defaultOp.
    */
   public static ConstraintOperator fromOperatorString(String opStr,
                                                       ConstraintOperator defaultOp) {
      for (ConstraintOperator op : values()) {
         if (op.getOperator().equals(opStr)) {
            return op;
         }
      }
      return defaultOp;
   }

   public String getOperator() {
      return operator;
   }

   public String getLabel() {
      // Numeric operators display their symbol. NOT_EQUAL shares '=' with EQUAL, so it is
      // special-cased to '!=' to keep the two labels distinct.
      if (isNumericOnly(this)) {
         return (this.equals(NOT_EQUAL) ? "!=" : getOperator());
      }
      return getHtmlLabel();
   }

   public String getHtmlLabel() {
      // The htmlLabel suffix is appended to a fixed key prefix; for example, CONTAINS looks up the
      // key ending in '.contains'.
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


   /**
    * Only EXISTS and NOT_EXISTS are function operators, so they are the only ones that take no
    * value.
    */
   public boolean getNeedsValue() {
      return !getIsFunctionOperator();
   }

   /**
    * Returns the logical negation rather than a mirrored comparison: GREATER_THAN becomes
    * LESS_OR_EQUAL, since 'not x > 5' is 'x <= 5'. Every other case swaps with its partner both
    * ways, except MATCH, which maps to itself.
    */
   public ConstraintOperator reverseOperator() {
      switch (this) {
      case CONTAINS:
         return ConstraintOperator.DOES_NOT_CONTAIN;
      case DOES_NOT_CONTAIN:
         return ConstraintOperator.CONTAINS;
      case STARTS_WITH:
         return ConstraintOperator.NOT_STARTS_WITH;
      case NOT_STARTS_WITH:
         return ConstraintOperator.STARTS_WITH;
      case STRING_MATCH:
         return ConstraintOperator.DOES_NOT_STRING_MATCH;
      case DOES_NOT_STRING_MATCH:
         return ConstraintOperator.STRING_MATCH;
      case EQUAL:
         return ConstraintOperator.NOT_EQUAL;
      case NOT_EQUAL:
         return ConstraintOperator.EQUAL;
      case GREATER_THAN:
         return ConstraintOperator.LESS_OR_EQUAL;
      case LESS_THAN:
         return ConstraintOperator.GREATER_OR_EQUAL;
      case GREATER_OR_EQUAL:
         return ConstraintOperator.LESS_THAN;
      case LESS_OR_EQUAL:
         return ConstraintOperator.GREATER_THAN;
      case MATCH:
         return ConstraintOperator.MATCH;
      case EXISTS:
         return ConstraintOperator.NOT_EXISTS;
      case NOT_EXISTS:
         return ConstraintOperator.EXISTS;
      case IS:
         return ConstraintOperator.IS_NOT;
      case IS_NOT:
         return ConstraintOperator.IS;
      }
      // Reached only for a constant with no case above, because every return sits inside the
      // switch.
      throw new IllegalArgumentException("Operator cannot be recognized");
   }

   /**
    * True for the six comparison operators EQUAL through LESS_OR_EQUAL, tested by membership in
    * numericalOperators.
    */
   public static boolean isNumericOnly(ConstraintOperator op) {
      return numericalOperators().contains(op);
   }

   public static List<ConstraintOperator> numericalOperators() {
      return CollectionUtils.list(new ConstraintOperator[]{EQUAL,
                                                               NOT_EQUAL,
                                                               GREATER_THAN,
                                                               GREATER_OR_EQUAL,
                                                               LESS_THAN,
                                                               LESS_OR_EQUAL});
   }

   /**
    * The same set as stringOperatorsWithoutRegex plus MATCH.
    */
   public static List<ConstraintOperator> stringOperatorsPiql() {
      return CollectionUtils.list(new ConstraintOperator[]{CONTAINS,
                                                           DOES_NOT_CONTAIN,
                                                           STARTS_WITH,
                                                           NOT_STARTS_WITH,
                                                           MATCH,
                                                           EXISTS,
                                                           NOT_EXISTS});
   }

   public static List<ConstraintOperator> stringOperatorsWithoutRegex() {
      return CollectionUtils.list(new ConstraintOperator[]{CONTAINS,
                                                           DOES_NOT_CONTAIN,
                                                           STARTS_WITH,
                                                           NOT_STARTS_WITH,
                                                           EXISTS,
                                                           NOT_EXISTS});
   }

   /**
    * The expression variant uses the string-match pair in place of the contains pair, keeps the
    * starts-with pair and has no existence operators.
    */
   public static List<ConstraintOperator> stringOperatorsExpr() {
      return CollectionUtils.list(new ConstraintOperator[]{STRING_MATCH,
                                                           DOES_NOT_STRING_MATCH,
                                                           STARTS_WITH,
                                                           NOT_STARTS_WITH});
   }

   public static List<ConstraintOperator> eventTypeOperators() {
      return CollectionUtils.list(new ConstraintOperator[]{IS, IS_NOT});
   }

   /**
    * Matches the enum constant name exactly and case-sensitively, which is the form
    * toPersistentJson writes. An unrecognised or null name falls back to CONTAINS rather than
    * failing.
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
      return CollectionUtils.list(new ConstraintOperator[]{CONTAINS,
                                                           DOES_NOT_CONTAIN,
                                                           MATCH});
   }

   public static List<ConstraintOperator> messageTextOperatorsExpr() {
      return CollectionUtils.list(new ConstraintOperator[]{STRING_MATCH,
                                                           DOES_NOT_STRING_MATCH});
   }

   /**
    * A numeric field always gets EQUAL, even when it is the event-type field. Otherwise the
    * event-type field gets IS and any other field gets CONTAINS.
    */
   public static ConstraintOperator getEqualsOperatorForField(boolean isNumber, String internalName) {
      if (isNumber) {
         return  ConstraintOperator.EQUAL;
      } else if (LogStructUtility.isEventTypeField(internalName)) {
         return ConstraintOperator.IS;
      } else {
         return ConstraintOperator.CONTAINS;
      }
   }

}
