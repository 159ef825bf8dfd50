/*
 * Parses a PIQL query that ORs an AND group with a single condition and checks the field
 * constraints kept: appname nginx from inside the group must be among them, and exactly two are
 * expected.
 */
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.commons.contentpack.Constraint;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class LogSearchParamsBuilderDeprecatedTest {

    @Test
    public void keepsEveryConditionOfAnAndClauseInsideAnOrGroup() {
        LogSearchParamsHelper params = LogSearchParamsBuilderDeprecated.constructFromPiql(
                "SELECT m FROM (hostname:\"web01\" AND appname:\"nginx\") OR hostname:\"db01\" AS m", null, false, true);

        List<String> fields = new ArrayList<>();
        for (Constraint constraint : params.getFieldConstraints()) {
            // Each constraint becomes "internalName value", as in "appname nginx".
            fields.add(constraint.getInternalName() + " " + constraint.getValue());
        }
        Assert.assertTrue(fields.toString(), fields.contains("appname nginx"));
        Assert.assertEquals(fields.toString(), 2, fields.size());
    }
}
