/*
 * Parses PIQL text and checks both the resulting query tree and the normalized text that toString
 * writes back.
 */
package com.vmware.loginsight.piql.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.analytics.AggregationFunctions;
import com.vmware.loginsight.piql.BoolMessageItemExpr;
import com.vmware.loginsight.piql.ItemFieldExpr;
import com.vmware.loginsight.piql.Operations;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.SelectFieldItem;

import org.junit.Test;

public class PIQLParserTest {

    @Test
    public void parsesFilterGroupByAndAggregate() throws Exception {
        PIQLQuery query = PIQLParser.parse(
                "SELECT COUNT(m) FROM timestamp >= 100 AND text:\"error\" AS m GROUP BY m.hostname ORDER BY COUNT(m) DESC LIMIT 1, 10");

        SelectFieldItem count = (SelectFieldItem) query.selectClause.items.get(0);
        assertEquals(AggregationFunctions.Function.COUNT, count.aggrFunc);
        assertEquals("m", count.message);

        // The two conditions joined by AND become one filter node that carries the message name m.
        BoolMessageItemExpr filter = (BoolMessageItemExpr) query.fromClause.messages.get(0);
        assertEquals(Operations.BoolOp.AND, filter.op);
        assertEquals("m", filter.getName());
        ItemFieldExpr time = (ItemFieldExpr) filter.left;
        assertEquals("timestamp", time.getField());
        assertEquals(Operations.CompOp.GE, time.getOp());
        // The number is parsed as a Long, so the expected value must be 100L for equals to hold.
        assertEquals(100L, time.getValue().getValue());
        ItemFieldExpr text = (ItemFieldExpr) filter.right;
        assertEquals("text", text.getField());
        assertEquals(Operations.CompOp.HAS, text.getOp());
        assertEquals("error", text.getValue().getValue());

        assertEquals("m", query.groupByClause.fields[0].message);
        assertEquals("hostname", query.groupByClause.fields[0].field);

        // toString normalizes the query: it puts parentheses around the filter, drops the spaces
        // around symbol operators, and adds WHERE APPEAR(m)>0 and HAVING COUNT(m)>0, though the
        // input had neither.
        assertEquals("SELECT COUNT(m) FROM (timestamp>=100 AND text:\"error\") AS m WHERE APPEAR(m)>0"
                + " GROUP BY m.hostname HAVING COUNT(m)>0 ORDER BY COUNT(m) DESC LIMIT 1, 10", query.toString());
    }

    @Test
    public void keepsSumInHavingClause() throws Exception {
        PIQLQuery query = PIQLParser.parse(
                "SELECT SUM(m.bytes) FROM text:\"error\" AS m GROUP BY m.hostname HAVING SUM(m.bytes)>5");

        // An explicit HAVING on SUM is written back unchanged rather than replaced, as the other
        // test's added HAVING COUNT(m)>0 might suggest.
        assertTrue(query.toString().endsWith("HAVING SUM(m.bytes)>5"));
    }
}
