/*
 * Base for comparing a variable with a constant: the constructor types the right-hand string by
 * the variable's type, and subclasses compare the runtime value against it.
 */
package com.vmware.loginsight.commons.expr;

public abstract class ComparisonExpr extends ExprNode {

    protected VarExpr left;
    protected VarValue right;

    ComparisonExpr(VarExpr left, String right) {
        this.left = left;
        switch (left.getType()) {
        case IP:
            try {
                this.right = new IpSubnetVal(right);
            } catch (IllegalArgumentException ex) {
                this.right = new IpAddrVal(right);
            }
            break;
        case VERSION:
            this.right = new VersionVal(right);
            break;
        default:
            this.right = new StringVal(right);
            break;
        }
    }

    protected VarValue getLeftVal(ExecContext context) throws ValueError {
        return this.left.getVal(context);
    }

    public VarExpr getLeft() {
        return this.left;
    }

    public VarValue getRight() {
        return this.right;
    }

    @Override
    public String toString() {
        return left.identifier + operStr() + right.toString();
    }

    protected abstract String operStr();

}
