/*
 * Parses one PIQL factor: either a parenthesized sub-Expression or a single Constraint, and
 * exactly one of the two fields is set. addJson follows JsonHelper's nestingType. At UNKNOWN a
 * group is expanded directly, and at TOP_ANY a nested group is rejected. Otherwise the group is
 * flattened into one nested constraint; if that fails under TOP_ALL_WITH_NESTED_ANY, the collected
 * constraints move to the supplemental list and the group is expanded instead.
 */
package com.vmware.loginsight.api.piql;

import java.util.ArrayList;

public class Factor extends PiqlConstructBase {

    private Expression expression;
    private Constraint constraint;

    Factor(PiqlTokenizer tokenizer) throws PiqlException {
        super(tokenizer);

        // A lookahead of '(' starts a sub-expression; anything else is parsed as a constraint.
        if (getTokenizer().getLookAheadSymbol() == '(') {
            expect('(');
            expression = new Expression(getTokenizer());
        } else {
            /* Only other option is a Constraint */
            constraint = Constraint.getConstraint(getTokenizer());
        }

        if (expression != null) {
            // The closing parenthesis is expected only after a sub-expression.
            expect(')');
        }
    }


    @Override
    String toPiqlString() {
        if (expression != null) {
            return '(' + expression.toPiqlString() + ')';
        }
        return constraint.constructPiql();
    }


    @Override
    public void extractFields(final FieldHelper fieldHelper) throws PiqlException {
        if (expression != null) {
            expression.extractFields(fieldHelper);
        } else {
            constraint.extractFields(fieldHelper);
        }
    }


    public JsonHelper.Constraint getNestedConstraintForJson(JsonHelper.Constraint nestedConstraint) throws PiqlException {
        if (expression != null) {
            // The nested-constraint form allows only one level, so a parenthesized group inside it
            // is rejected.
            throw new PiqlException(PiqlException.ErrorCode.TOO_MANY_NESTED_LOGICAL_EXPRESSIONS);
        }
        return constraint.appendTo(nestedConstraint);
    }


    public boolean containsNestedConstraint() {
        return expression != null;
    }


    public void addJson(JsonHelper jsonHelper) throws PiqlException {
        if (expression != null) {
            if (jsonHelper.nestingType == JsonHelper.NestingType.UNKNOWN) {
                expression.addJson(jsonHelper);
                return;
            } else if (jsonHelper.nestingType == JsonHelper.NestingType.TOP_ANY) {
                throw new PiqlException(PiqlException.ErrorCode.TOO_MANY_NESTED_LOGICAL_EXPRESSIONS);
            }
            try {
                JsonHelper.Constraint nestedConstraint = expression.getNestedConstraints();
                // Once supplemental mode is active, flattened groups go to the supplemental list
                // instead of the main one.
                if (jsonHelper.nestingType == JsonHelper.NestingType.WITH_SUPPLEMENTAL_CONSTRAINTS) {
                    jsonHelper.supplementalConstraints.add(nestedConstraint);
                } else {
                    jsonHelper.constraints.add(nestedConstraint);
                }
            } catch (PiqlException e) {
                if (e.getErrorCode() == PiqlException.ErrorCode.NON_MATCHING_NESTED_CONSTRAINT) {
                    if (jsonHelper.nestingType == JsonHelper.NestingType.TOP_ALL_WITH_NESTED_ANY) {
                        // The constraints gathered so far become supplemental, and the group then
                        // adds its own constraints into a fresh list. The mode switch that follows
                        // routes later nested groups to the supplemental list.
                        jsonHelper.supplementalConstraints = jsonHelper.constraints;
                        jsonHelper.constraints = new ArrayList<>();
                        expression.addJson(jsonHelper);
                        jsonHelper.nestingType = JsonHelper.NestingType.WITH_SUPPLEMENTAL_CONSTRAINTS;
                    } else {
                        throw new PiqlException(PiqlException.ErrorCode.TOO_MANY_NESTED_LOGICAL_EXPRESSIONS);
                    }
                } else {
                    // Any other error code is reported as INVALID_NESTED_CONSTRAINT, and the
                    // original code is dropped.
                    throw new PiqlException(PiqlException.ErrorCode.INVALID_NESTED_CONSTRAINT);
                }
            }
        } else {
            constraint.addJson(jsonHelper);
        }
    }
}
