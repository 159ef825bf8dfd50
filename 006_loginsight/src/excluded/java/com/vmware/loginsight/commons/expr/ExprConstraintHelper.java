/*
 * Converts in both directions between a JSON object whose "constraints" array lists field,
 * operator and value entries and a tree of expression nodes. constraintsJsonToExpr builds a node
 * for each entry with makeConstraintMatchExpr, expands multi-value entries into nested ORs, and
 * ANDs the entries together. exprToConstraintsJson walks a tree through convertToConstraintJson,
 * which carries a negation flag down through NOT nodes and dispatches to the OR, match and
 * comparison handlers. Each handler appends to a shared array and reports success, and any
 * unsupported shape makes the whole conversion return null.
 */
package com.vmware.loginsight.commons.expr;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Generic helper class to convert between expression nodes and constraints JSON objects.
 */
public class ExprConstraintHelper {

    protected static final Logger logger = Logger.getLogger(ExprConstraintHelper.class);

    /**
     * Take a constraints JSON and build an expression node tree from it.
     */
    public static ExprNode constraintsJsonToExpr(String constraintsJson) {
        if (StringUtils.empty(constraintsJson)) {
            return null;
        }
        ExprNode filterExpr = null;
        try {
            // Any exception from here on, including a parse error, lands in the catch at the end,
            // which logs it and returns whatever entries were ANDed so far.
            JsonNode constraintsObj = JsonUtils.parse(constraintsJson);
            // A missing "constraints" key and an empty array both leave the result null, because
            // the loop adds nothing.
            JsonNode constraintArr = constraintsObj.get("constraints");
            if (constraintArr != null) {
                for (JsonNode constraint : constraintArr) {
                    // Missing keys default to empty strings so the check below rejects them; an
                    // empty or unknown operator name makes the enum valueOf throw, which aborts
                    // through the catch.
                    String internalName = constraint.has("internalName") ? constraint.get("internalName").asText()
                            : "";
                    String operatorStr = constraint.has("operator") ? constraint.get("operator").asText()
                            : "";
                    ConstraintOperator operator = ConstraintOperator.valueOf(operatorStr);
                    String value = constraint.has("value") ? constraint.get("value").asText() : "";
                    // One invalid entry stops the loop, so earlier entries are kept and later ones
                    // are dropped.
                    if (null == operator || StringUtils.empty(internalName) || StringUtils.empty(value)) {
                        logger.error("Error decoding constraint: " + constraint.toString());
                        return filterExpr;
                    }
                    ExprNode node = null;
                    // A value that splits into one entry is unescaped and used whole, while
                    // several entries become one OR tree.
                    List<String> valuesArray = StringUtils.splitCsv(value, false);
                    if (valuesArray.isEmpty()) {
                        logger.error("No values in constraint: " + constraint.toString());
                        return filterExpr;
                    } else if (valuesArray.size() == 1) {
                        value = StringUtils.unescapeJoinCsv(value);
                        node = makeConstraintMatchExpr(internalName, operator, value);
                    } else {
                        // Generate a hierarchy of OR's with each value expression nested in one.
                        // If negative, stick a NOT in front of the top OR.
                        ConstraintOperator comboOperator = operator;

                        // if negative operator, use positive combo operator and stick a
                        // NOT in front of top OR
                        if (operator.getIsNegativeOperator()) {
                            // Example: field f with a negative operator and values a and b builds
                            // NOT(OR(m(f,a), m(f,b))) with the reversed operator in m, so a record
                            // is rejected if it matches either value; OR(NOT a, NOT b) would
                            // instead pass whenever just one value fails to match.
                            comboOperator = operator.reverseOperator();
                        }

                        for (String oredValue : valuesArray) {
                            // A null result, for an operator with no case in the switch, is
                            // skipped; ORs nest to the left, so values a,b,c give OR(OR(a,b),c).
                            ExprNode oredNode = makeConstraintMatchExpr(internalName, comboOperator, oredValue);
                            if (oredNode != null) {
                                if (node == null) {
                                    node = oredNode;
                                } else {
                                    node = new OrExpr(node, oredNode);
                                }
                            }
                        }
                        if (comboOperator != operator) {
                            node = new NotExpr(node);
                        }
                    }
                    // Entries are ANDed left-nested in array order, so three entries give
                    // AND(AND(e1,e2),e3).
                    if (node != null) {
                        if (filterExpr == null) {
                            filterExpr = node;
                        } else {
                            filterExpr = new AndExpr(filterExpr, node);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("Error converting constraints to ExprNode. JSON: " + constraintsJson, ex);
        }
        return filterExpr;
    }

    /**
     * Creates an ExprNode matching the input parameters given.
     */
    private static ExprNode makeConstraintMatchExpr(String left, ConstraintOperator operator, String right) {
        ExprNode node = null;
        // Only the operators listed here produce a node; any other operator leaves the result
        // null, which callers skip.
        switch (operator) {
        case STRING_MATCH:
            node = new MatchExpr(new NamedVarExpr(left), right);
            break;
        case DOES_NOT_STRING_MATCH:
            node = new NotExpr(new MatchExpr(new NamedVarExpr(left), right));
            break;
        case STARTS_WITH:
            // Prefix matching is expressed as a wildcard match: "err" becomes "err*", and a value
            // that already ends in * is kept as it is.
            if (!right.endsWith("*")) {
                right = right + "*";
            }
            node = new MatchExpr(new NamedVarExpr(left), right);
            break;
        case NOT_STARTS_WITH:
            node = new NotExpr(new MatchExpr(new NamedVarExpr(left), right + "*"));
            break;
        // The comparison constructors type the right-hand string by the field's type, as an IP, a
        // version or a string.
        case EQUAL:
            node = new EQExpr(new NamedVarExpr(left), right);
            break;
        case NOT_EQUAL:
            node = new NEQExpr(new NamedVarExpr(left), right);
            break;
        case GREATER_THAN:
            node = new GTExpr(new NamedVarExpr(left), right);
            break;
        case LESS_THAN:
            node = new LTExpr(new NamedVarExpr(left), right);
            break;
        case GREATER_OR_EQUAL:
            node = new GTEExpr(new NamedVarExpr(left), right);
            break;
        case LESS_OR_EQUAL:
            node = new LTEExpr(new NamedVarExpr(left), right);
            break;
        }
        return node;
    }

    /**
     * Takes an ExprNode tree and converts it to a hierarchical filter JSON object with constraints.
     * 
     * <code>
     * {
     *  "constraints" : [ constraint1, constraint2, ... ]
     * }
     * </code>
     */
    public static ObjectNode exprToConstraintsJson(ExprNode filter) {
        // The recursion fills this array in place, and it is wrapped only on success; a null
        // filter also yields null, since no instanceof branch matches null.
        ArrayNode constraints = JsonUtils.newArray();
        if (convertToConstraintJson(filter, false, constraints)) {
            ObjectNode obj = JsonUtils.newObject();
            obj.put("constraints", constraints);
            return obj;
        }
        return null;
    }

    /**
     * isNegative is true when an odd number of NOTs sits above the node, and the handlers reverse
     * the operator they emit when it is set; any node shape with no branch returns false.
     */
    private static boolean convertToConstraintJson(ExprNode node, boolean isNegative, ArrayNode constraints) {
        boolean success = false;
        if (node instanceof NotExpr) {
            success = convertToConstraintJson(((NotExpr) node).getOperand(), !isNegative, constraints);
        } else if (node instanceof AndExpr && !isNegative) {
            success = convertToConstraintJson(((AndExpr) node).getLeft(), false, constraints);
            if (success) {
                success = convertToConstraintJson(((AndExpr) node).getRight(), false, constraints);
            }
        } else if (node instanceof OrExpr) {
            success = orExprToConstraint((OrExpr) node, isNegative, constraints);
        } else if (node instanceof MatchExpr) {
            success = matchExprToConstraint((MatchExpr) node, isNegative, constraints);
        } else if (node instanceof ComparisonExpr) {
            success = comparisonExprToConstraint((ComparisonExpr) node, isNegative, constraints);
        }
        return success;
    }

    /**
     * Collapses an OR on one field into a single constraint with a comma-joined value, the inverse
     * of the multi-value expansion. Each side must yield exactly one constraint in the scratch
     * array, so a left-nested OR merges recursively: OR(OR(m(f,a),m(f,b)),m(f,c)) gives the value
     * "a,b,c".
     */
    private static boolean orExprToConstraint(OrExpr node, boolean isNegative, ArrayNode constraints) {
        ArrayNode oredConstraints = JsonUtils.newArray();
        boolean success = convertToConstraintJson(node.getLeft(), false, oredConstraints);
        if (success && oredConstraints.size() == 1) {
            success = convertToConstraintJson(node.getRight(), false, oredConstraints);
            if (success && oredConstraints.size() == 2) {
                ObjectNode leftConstraintObj = (ObjectNode) oredConstraints.get(0);
                String leftInternalName = leftConstraintObj.get("internalName").asText();
                ObjectNode rightConstraintObj = (ObjectNode) oredConstraints.get(1);
                String rightInternalName = rightConstraintObj.get("internalName").asText();
                if (leftInternalName.equals(rightInternalName)) {
                    String leftOperator = leftConstraintObj.get("operator").asText();
                    String rightOperator = rightConstraintObj.get("operator").asText();
                    // A STARTS_WITH side paired with a STRING_MATCH side is folded into
                    // STRING_MATCH by adding * to the prefix, so STARTS_WITH err OR STRING_MATCH
                    // warn becomes STRING_MATCH "err*,warn"; any other mix of operators fails.
                    if (!leftOperator.equals(rightOperator)) {
                        if (leftOperator.equals(ConstraintOperator.STARTS_WITH.toString())
                                && rightOperator.equals(ConstraintOperator.STRING_MATCH.toString())) {
                            leftConstraintObj.put("operator", ConstraintOperator.STRING_MATCH.toString());
                            leftConstraintObj.put("value", leftConstraintObj.get("value").asText() + "*");
                        } else if (rightOperator.equals(ConstraintOperator.STARTS_WITH.toString())
                                && leftOperator.equals(ConstraintOperator.STRING_MATCH.toString())) {
                            // Only the value changes here, because the merged constraint takes its
                            // operator from the left object, which is already STRING_MATCH.
                            rightConstraintObj.put("value", rightConstraintObj.get("value").asText() + "*");
                        } else {
                            return false;
                        }
                    }
                    String leftValue = leftConstraintObj.get("value").asText();
                    String rightValue = rightConstraintObj.get("value").asText();
                    // Both values were escaped by buildConstraintJson, so joining them with a
                    // comma keeps them separable when the entry is split again.
                    leftValue += "," + rightValue;
                    leftConstraintObj.put("value", leftValue);
                    ConstraintOperator operator = ConstraintOperator
                            .valueOf(leftConstraintObj.get("operator").asText());
                    // A negative operator is refused because reading it back would produce
                    // NOT(OR(...)) of the positive matches, which is not the same as ORing the
                    // negative matches.
                    if (operator.getIsNegativeOperator()) {
                        return false;
                    }
                    // Under negation the merged entry takes the reversed operator, so
                    // NOT(OR(m(f,a),m(f,b))) becomes one entry with value "a,b", the same form the
                    // expansion step builds from.
                    if (isNegative) {
                        leftConstraintObj.put("operator", operator.reverseOperator().toString());
                    }
                    constraints.add(leftConstraintObj);
                } else {
                    // Comparing condition on different fields within an OR. This is not supported currently.
                    success = false;
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }
        return success;
    }

    /**
     * A match always becomes STRING_MATCH, or its reverse under negation; it fails only if the
     * right-hand value cannot be rendered as a raw string.
     */
    private static boolean matchExprToConstraint(MatchExpr node, boolean isNegative, ArrayNode constraints) {
        boolean success = false;
        try {
            String value = node.getRight().toRawString();
            ConstraintOperator operator = ConstraintOperator.STRING_MATCH;
            constraints.add(buildConstraintJson(node, value, isNegative ? operator.reverseOperator() : operator));
            success = true;
        } catch (Exception ex) {
            // Value could not be converted to string, so we leave success -> false
        }
        return success;
    }

    /**
     * Numeric right-hand values keep the comparison operator, while non-numeric ones turn = and !=
     * into string match and its negation: f="5" gives EQUAL, and f="abc" gives STRING_MATCH.
     */
    private static boolean comparisonExprToConstraint(ComparisonExpr node, boolean isNegative, ArrayNode constraints) {
        boolean success = false;
        ConstraintOperator operator = null;
        String value = null;
        try {
            value = node.getRight().toRawString();
            if (node instanceof EQExpr) {
                operator = ConstraintOperator.EQUAL;
            } else if (node instanceof NEQExpr) {
                operator = ConstraintOperator.NOT_EQUAL;
            } else if (node instanceof GTExpr) {
                operator = ConstraintOperator.GREATER_THAN;
            } else if (node instanceof LTExpr) {
                operator = ConstraintOperator.LESS_THAN;
            } else if (node instanceof GTEExpr) {
                operator = ConstraintOperator.GREATER_OR_EQUAL;
            } else if (node instanceof LTEExpr) {
                operator = ConstraintOperator.LESS_OR_EQUAL;
            }
            // This call only tests whether the value is numeric. The operator is set before it, so
            // the NumberFormatException catch can overwrite it for = and !=, while ordering
            // operators keep theirs.
            Double.parseDouble(value);
        } catch (NumberFormatException nfe) {
            // string-based match
            if (node instanceof EQExpr) {
                operator = ConstraintOperator.STRING_MATCH;
            } else if (node instanceof NEQExpr) {
                operator = ConstraintOperator.DOES_NOT_STRING_MATCH;
            }
        } catch (Exception ex) {
            // Value could not be converted to string, so we leave success -> false
        }
        // operator stays null for a ComparisonExpr subclass not listed above, and value stays null
        // when toRawString throws; in both cases nothing is added.
        if (operator != null && value != null) {
            constraints.add(buildConstraintJson(node, value, isNegative ? operator.reverseOperator() : operator));
            success = true;
        }
        return success;
    }

    private static ObjectNode buildConstraintJson(ComparisonExpr node, String value, ConstraintOperator operator) {
        // The value is escaped to match the CSV splitting and unescaping that
        // constraintsJsonToExpr applies when the JSON is read back.
        value = StringUtils.escapeJoinCsv(value);
        String fieldName = node.getLeft().toString();
        ObjectNode constraint = JsonUtils.newObject();
        constraint.put("internalName", fieldName);
        constraint.put("value", value);
        Pair<String, String> fieldDisplayName = LogStructUtility.internalNameToDisplayName(fieldName);
        constraint.put("displayName", fieldDisplayName.getSecond());
        constraint.put("operator", operator.toString());
        return constraint;
    }

}
