/*
 * Holds a LIMIT clause as an inclusive Range from start to start + count - 1. check requires start
 * >= 1 and count >= 1; for example, start 1 with count 10 gives the range 1..10.
 */
package com.vmware.loginsight.piql;

import com.vmware.loginsight.commons.Range;

public class LimitExpr implements IPIQLExpr {
    public final Range range;

    public LimitExpr(int start, int count) {
        range = new Range(start, start + count - 1);
    }

    @Override
    public void check() throws SyntaxErrorException {
        if (!(range.getEnd() >= range.getStart() && range.getStart() >= 1))
            throw new SyntaxErrorException("Invalid LIMIT range");
    }

    @Override
    public String toString() {
        return "LIMIT " + range.getStart() + ", " + range.range();
    }

    @Override
    public String toString(PIQLQuery query) {
        return toString();
    }
}
