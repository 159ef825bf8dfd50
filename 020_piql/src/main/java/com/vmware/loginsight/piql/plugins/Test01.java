/*
 * Plugin class whose fieldExists method, reachable as Test01.fieldExists, wraps a name in a
 * FIELD_EXISTS expression.
 */
package com.vmware.loginsight.piql.plugins;

import com.vmware.loginsight.piql.Function1;
import com.vmware.loginsight.piql.Function1Expr;
import com.vmware.loginsight.piql.MessageItemExpr;

public class Test01 {
    
    /**
     * Returns a FIELD_EXISTS expression for the given field name.
     */
    public MessageItemExpr fieldExists(String name) {
        return new Function1Expr(Function1.FIELD_EXISTS, name);
    }

}
