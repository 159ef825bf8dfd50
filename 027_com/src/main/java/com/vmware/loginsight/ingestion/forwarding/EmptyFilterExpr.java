/*
 * A filter expression that accepts every event, because eval always returns true, and prints as an
 * empty string.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.commons.expr.ExecContext;
import com.vmware.loginsight.commons.expr.ExprNode;

public class EmptyFilterExpr extends ExprNode {

    @Override
    public boolean eval(ExecContext context) {
        return true;
    }

    @Override
    public String toString() {
        return "";
    }
}
