/*
 * Stores LIMIT start, count as the inclusive range [start, start + count - 1]. check() rejects a
 * start below 1 or a count below 1.
 */
package com.vmware.loginsight.piql0;

import com.vmware.loginsight.commons.Range;
import com.vmware.loginsight.i18n.I18nUtil;

public class LimitExpr implements IPIQLExpr
{
    public final Range range;

    public LimitExpr(final int rangeStart, final int limitCount)
    {
        // Start 1 and count 10 give 1..10. A count of 0 gives end 0, which is below start 1, so
        // check() rejects it.
        this.range = new Range(rangeStart, rangeStart + limitCount - 1);
    }

    @Override
    public void check() throws SyntaxErrorException
    {
        if (range.getEnd() < range.getStart() || range.getStart() < 1) {
            throw new SyntaxErrorException(I18nUtil.encodeKey(new String[]{"com.vmware.loginsight.piql.LimitExpr.invalidLIMIT"}));
        }
    }

    @Override
    public String toString()
    {
        return "LIMIT " + this.range.getStart() + ", " + this.range.range();
    }

    @Override
    public String toString(final PIQLQuery query)
    {
        return toString();
    }
}
