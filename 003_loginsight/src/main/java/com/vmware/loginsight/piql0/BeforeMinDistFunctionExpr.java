/*
 * BEFORE condition with a minimum distance, which must be positive and is printed as a third
 * argument.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.i18n.I18nUtil;

public class BeforeMinDistFunctionExpr extends BeforeFunctionExpr {

    public final int minDistance;

    public BeforeMinDistFunctionExpr(String item1Name, String item2Name, int dist) {
        super(item1Name, item2Name);
        this.minDistance = dist;
    }

    @Override
    public void check() throws SyntaxErrorException {
        // Runs the distinct-items test first, so a repeated item is reported before a distance of
        // 0 or less.
        super.check();

        if (minDistance <= 0) {
            throw new SyntaxErrorException(I18nUtil.encodeKey("com.vmware.loginsight.piql.BeforeMinDistFunctionExpr.minDistanceGreaterThanZ"));
        }
    }

    @Override
    public String toString(PIQLQuery query) {
        return String.format("BEFORE(%s, %s, %d)", item1Name, item2Name, minDistance);
    }
}
