/*
 * Converts between a JSON list of field constraints and the ExprNode tree used for filtering, in
 * both directions. constraintsJsonToExpr reads {"constraints":[{internalName, operator,
 * value}...]} and builds one leaf per value through makeConstraintMatchExpr. Comma-separated
 * values of one constraint are ORed, and the constraints are ANDed together. exprToConstraintsJson
 * walks a tree recursively: NotExpr toggles a negation flag passed down, AndExpr appends
 * constraints one after another, OR chains collapse into one constraint with a CSV value, and
 * match or comparison leaves become single constraint objects via buildConstraintJson. The reverse
 * direction gives null as soon as any subtree has no constraint form.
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
import com.vmware.loginsight.lib.CustomLogger;

import java.util.List;

import org.apache.logging.log4j.Logger;

public class ExprConstraintHelper
{
    protected static final Logger logger = CustomLogger.getLogger(ExprConstraintHelper.class);

    /**
     * Returns null when StringUtils.empty reports the input empty, when the JSON has no
     * constraints array, or when no entry yields a node. A malformed entry stops the loop:
     * whatever was built from earlier entries is returned and later entries are dropped.
     */
    public static ExprNode constraintsJsonToExpr(String constraintsJson)
    {
        if (StringUtils.empty(constraintsJson)) {
            return null;
        }

        ExprNode filterExpr = null;
        try {
            JsonNode constraintsObj = JsonUtils.parse(constraintsJson);
            JsonNode constraintArr = constraintsObj.get("constraints");

            if (constraintArr != null) {

                for (JsonNode constraint : constraintArr) {

                    String internalName = constraint.has("internalName") ? constraint.get("internalName").asText() : "";
                    String operatorStr = constraint.has("operator") ? constraint.get("operator").asText() : "";
                    // ConstraintOperator is an enum (it is switched on below), so an unknown or
                    // empty operator name makes valueOf throw IllegalArgumentException; that is
                    // caught at the end of the method, logged, and the partial filter is returned.
                    ConstraintOperator operator = ConstraintOperator.valueOf(operatorStr);
                    String value = constraint.has("value")? constraint.get("value").asText() : "";

                    if (operator == null || StringUtils.empty(internalName) || StringUtils.empty(value)) {
                        logger.error("Error decoding constraint: " + constraint.toString());
                        // Returning here keeps the AND of all constraints decoded before this one.
                        return filterExpr;
                    }

                    ExprNode node = null;

                    List<String> valuesArray = StringUtils.splitCsv(value, false /* omitEmpty */);
                    if (valuesArray.isEmpty()) {
                        logger.error("No values in constraint: " + constraint.toString());
                        return filterExpr;
                    }
                    else if (valuesArray.size() == 1) {
                        // There should be just one value, unescape and make a simple match expression.
                        value = StringUtils.unescapeJoinCsv(value);
                        // Single value, e.g. "err" under STARTS_WITH, becomes MatchExpr(field,
                        // "err*") via makeConstraintMatchExpr.
                        node = makeConstraintMatchExpr(internalName, operator, value);
                    } else {
                        // The value is a list of comma-separated values: value1, value2, value3...
                        // Just simply OR the constraint expressions for values together.
                        // For negative operators, reverse the operator, and then wrap in a Not expr
                        ConstraintOperator comboOperator = operator;
                        // For a negative operator over values a and b, each value is built with
                        // operator.reverseOperator() and the OR is then wrapped in NotExpr, giving
                        // Not(Or(r(a), r(b))), so the field must satisfy none of the reversed
                        // comparisons.
                        if (operator.getIsNegativeOperator())
                            comboOperator = operator.reverseOperator();

                        for (String oredValue : valuesArray) {
                            ExprNode oredNode = makeConstraintMatchExpr(internalName, comboOperator, oredValue);
                            if (oredNode != null) {
                                // Null leaves (operators makeConstraintMatchExpr does not handle)
                                // are skipped; the first non-null one seeds the chain, so values
                                // a,b,c give the left-deep Or(Or(a,b),c).
                                if (node == null)
                                    node = oredNode;
                                else
                                    node = new OrExpr(node, oredNode);
                            }
                        }
                        if (comboOperator != operator)
                            node = new NotExpr(node);
                    }

                    // Constraints are ANDed left-deep: three constraints give And(And(c1,c2),c3).
                    if (node != null) {
                        if (filterExpr == null)
                            filterExpr = node;
                        else
                            filterExpr = new AndExpr(filterExpr, node);
                    }
                }
            }
        } catch (Exception e) {
            // Bad JSON or a bad operator lands here; filterExpr still holds what was built before
            // the failure.
            logger.error("Error converting constraints to ExprNode. JSON: " + constraintsJson, e);
        }

        return filterExpr;
    }


    /**
     * Builds one leaf for field left against literal right: string operators become a MatchExpr,
     * negated ones wrapped in NotExpr, and numeric ones the matching comparison node. Any operator
     * not listed returns null, which callers skip.
     */
    private static ExprNode makeConstraintMatchExpr(String left, ConstraintOperator operator, String right)
    {
        ExprNode node = null;

        switch (operator)
        {
            case STRING_MATCH:
                node = new MatchExpr(new NamedVarExpr(left), right);
                break;
            case DOES_NOT_STRING_MATCH:
                node = new NotExpr(new MatchExpr(new NamedVarExpr(left), right));
                break;
            case STARTS_WITH:
                // Prefix match is written as a wildcard pattern: "err" becomes "err*", while
                // "err*" is left alone so no second star is added.
                if (!right.endsWith("*"))
                    right += "*";
                node = new MatchExpr(new NamedVarExpr(left), right);
                break;
            case NOT_STARTS_WITH:
                if (!right.endsWith("*"))
                    right += "*";
                node = new NotExpr(new MatchExpr(new NamedVarExpr(left), right));
                break;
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
            default:
                break;
        }

        return node;
    }


    /**
     * Returns {"constraints":[...]} only when the whole tree converts, else null; top-level
     * constraints are implicitly ANDed, as constraintsJsonToExpr joins them.
     */
    public static ObjectNode exprToConstraintsJson(ExprNode filter) {
        ArrayNode constraints = JsonUtils.newArray();
        if (convertToConstraintJson(filter, false /* isNegative */, constraints)) {
            ObjectNode obj = JsonUtils.newObject();
            obj.put("constraints", constraints);
            return obj;
        } else {
            return null;
        }

    }

    /**
     * Appends the constraints for node and reports whether it had a constraint form; isNegative is
     * true when an odd number of NotExpr wrap it. MatchExpr is tested before ComparisonExpr
     * because MatchExpr is passed as a ComparisonExpr to buildConstraintJson, so it would
     * otherwise take the comparison path. Any other type, including null, returns false.
     */
    private static boolean convertToConstraintJson(ExprNode node, boolean isNegative, ArrayNode constraints) {
        boolean success = false;

        if (node instanceof NotExpr) {
            // Assume NotExpr node is wrapping another expression. Just recurse.
            success = convertToConstraintJson(((NotExpr)node).getOperand(), !isNegative, constraints);
        }
        else if (node instanceof AndExpr && !isNegative) {
            // AndExpr, just iterate over subparts
            success = convertToConstraintJson(((AndExpr)node).getLeft(), false /* isNegative */, constraints);
            // An AND under negation falls through to false, since a negated AND has no form as a
            // list of ANDed constraints. The right side runs only if the left succeeded; on
            // failure the left's entries may remain in constraints, but the top-level caller then
            // returns null.
            if (success)
                success = convertToConstraintJson(((AndExpr)node).getRight(), false /* isNegative */, constraints);
        }
        else if (node instanceof OrExpr) {
            // OrExpr, need to collect raw values, so use local func to do the grunt work
            success = orExprToConstraint((OrExpr) node, isNegative, constraints);
        }
        else if (node instanceof MatchExpr) {
            // MatchExpr, process as string constraint
            success = matchExprToConstraint((MatchExpr) node, isNegative, constraints);
        }
        else if (node instanceof ComparisonExpr) {
            //  Comparison Expr, need to determine if constraint is numeric or string type
            success = comparisonExprToConstraint((ComparisonExpr) node, isNegative, constraints);
        }

        return success;
    }


    /**
     * Folds an OR into one constraint listing both sides, e.g. Or(host=a, host=b) becomes
     * {internalName host, operator STRING_MATCH, value "a,b"}. Each side is converted into a
     * scratch array with isNegative false and must yield exactly one entry; a nested OR counts as
     * one, so Or(Or(a,b),c) gives "a,b,c". Negation is applied only once, to the merged operator.
     */
    private static boolean orExprToConstraint(OrExpr node, boolean isNegative, ArrayNode constraints)
    {
        ArrayNode oredConstraints = JsonUtils.newArray();
        boolean success = convertToConstraintJson(node.getLeft(), false /* isNegative */, oredConstraints);

        // If the left group succeeded and is just one constraint expr, collect node on right, make sure constraints
        // are using the same field and operator, and join the values together into as CSV list.
        if (success && oredConstraints.size() == 1) {
            // An AND on either side adds two or more entries, which makes the size check fail.
            success = convertToConstraintJson(node.getRight(), false /* isNegative */, oredConstraints);
            if (success && oredConstraints.size() == 2) {

                ObjectNode leftConstraintObj = (ObjectNode)oredConstraints.get(0);
                String leftInternalName = leftConstraintObj.get("internalName").asText();
                ObjectNode rightConstraintObj = (ObjectNode)oredConstraints.get(1);
                String rightInternalName = rightConstraintObj.get("internalName").asText();
                // FIXME: use StringUtils.equals()
                if (leftInternalName.equals(rightInternalName)) {
                    String leftOperator = leftConstraintObj.get("operator").asText();
                    String rightOperator = rightConstraintObj.get("operator").asText();

                    // If the operators on left and right constraints differ, convert them before combining them.
                    // Only STARTS_WITH with STRING_MATCH is merged: the STARTS_WITH value gets a trailing *
                    // and becomes STRING_MATCH. Any other pair of different operators is not converted.
                    if (!leftOperator.equals(rightOperator)) {
                        // Example: left STARTS_WITH "ab", right STRING_MATCH "c*" gives left
                        // STRING_MATCH "ab*". In the mirrored case only the right value gains the
                        // star, because the left operator, already STRING_MATCH, is the one kept
                        // for the merged constraint.
                        if (leftOperator.equals(ConstraintOperator.STARTS_WITH.toString())
                                && rightOperator.equals(ConstraintOperator.STRING_MATCH.toString())) {
                            leftConstraintObj.put("operator", ConstraintOperator.STRING_MATCH.toString());
                            leftConstraintObj.put("value", leftConstraintObj.get("value").asText() + "*");
                        } else if (rightOperator.equals(ConstraintOperator.STARTS_WITH.toString())
                                && leftOperator.equals(ConstraintOperator.STRING_MATCH.toString())) {
                            rightConstraintObj.put("value", rightConstraintObj.get("value").asText() + "*");
                        } else {
                            // Nothing has been added to constraints yet; the scratch array is
                            // simply dropped.
                            return false;
                        }
                    }

                    String leftValue = leftConstraintObj.get("value").asText();
                    String rightValue = rightConstraintObj.get("value").asText();

                    // Both values already passed through escapeJoinCsv in buildConstraintJson
                    // before this bare comma joins them.
                    leftValue += "," + rightValue;

                    leftConstraintObj.put("value", leftValue);
                    ConstraintOperator operator =
                            ConstraintOperator.valueOf(leftConstraintObj.get("operator").asText());
                    // A negative list reads back as matching none of the values, which an OR of
                    // negative comparisons does not mean.
                    if (operator.getIsNegativeOperator()) {
                        return false;
                    }
                    // Not(Or(a, b)) arrives with isNegative true and stores the reversed operator
                    // over "a,b", which constraintsJsonToExpr reads back as Not of an OR of the
                    // reversed-again forms.
                    if (isNegative) {
                        leftConstraintObj.put("operator", operator.reverseOperator().toString());
                    }

                    // Only the left object is kept; it now carries the merged value and operator.
                    constraints.add(leftConstraintObj);
                }
                else {
                    // Different fields are referenced, can't convert this.
                    success = false;
                }
            }
            else {
                success = false;
            }
        }
        else {
            success = false;
        }

        return success;
    }

    /**
     * A MatchExpr always maps to STRING_MATCH, or its reverse under negation, and the pattern text
     * is stored raw, so a trailing * stays in the value. An exception while reading the right
     * operand returns false with nothing added.
     */
    private static boolean matchExprToConstraint(MatchExpr node, boolean isNegative, ArrayNode constraints)
    {
        boolean success = false;

        try {
            String value = node.getRight().toRawString();
            ConstraintOperator operator = ConstraintOperator.STRING_MATCH;

            constraints.add(
                    buildConstraintJson(node, value, isNegative ? operator.reverseOperator() : operator));

            success = true;
        }
        catch (Exception e) {
            // fall through...
        }

        return success;
    }


    /**
     * Picks the numeric operator from the node class first, then uses Double.parseDouble only as a
     * test of the raw right value: "42" or "1e3" keeps EQUAL, while "abc" under EQExpr turns into
     * STRING_MATCH and under NEQExpr into DOES_NOT_STRING_MATCH.
     */
    private static boolean comparisonExprToConstraint(ComparisonExpr node, boolean isNegative, ArrayNode constraints)
    {
        boolean success = false;
        ConstraintOperator operator = null;
        String value = null;

        try {
            value = node.getRight().toRawString();

            // Default to numeric operators
            if (node instanceof EQExpr)
                operator = ConstraintOperator.EQUAL;
            else if (node instanceof NEQExpr)
                operator = ConstraintOperator.NOT_EQUAL;
            else if (node instanceof GTExpr)
                operator = ConstraintOperator.GREATER_THAN;
            else if (node instanceof LTExpr)
                operator = ConstraintOperator.LESS_THAN;
            else if (node instanceof GTEExpr)
                operator = ConstraintOperator.GREATER_OR_EQUAL;
            else if (node instanceof LTEExpr)
                operator = ConstraintOperator.LESS_OR_EQUAL;

            Double.parseDouble(value);
        }
        catch (NumberFormatException nfe) {
            // The right expr is not a number, so we will not be converting this to numeric constraint.
            // However if the right expr is a string, and the operator is = or !=, then convert
            // to string match or does-not-match.  If the right expr is anything else, fall through.
            if (node instanceof EQExpr)
                operator = ConstraintOperator.STRING_MATCH;
            else if (node instanceof NEQExpr)
                operator = ConstraintOperator.DOES_NOT_STRING_MATCH;
        }
        catch (Exception e) {
            // fall through...
        }

        // If reading the right operand threw, value is still null and nothing is added; a
        // ComparisonExpr subclass not listed above leaves operator null with the same result.
        if (operator != null && value != null) {
            constraints.add(
                    buildConstraintJson(node, value, isNegative ? operator.reverseOperator() : operator));

            success = true;
        }

        return success;
    }



    /**
     * Builds {internalName, value, displayName, operator}; internalName is the left operand's
     * toString and displayName is the second element of the pair LogStructUtility returns for it.
     */
    private static ObjectNode buildConstraintJson(ComparisonExpr node, String value, ConstraintOperator operator)
    {
        // Escaped with escapeJoinCsv before any joining, since orExprToConstraint joins values
        // with bare commas and constraintsJsonToExpr splits them again with splitCsv.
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
