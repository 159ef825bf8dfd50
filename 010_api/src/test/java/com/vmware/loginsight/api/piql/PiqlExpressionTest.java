/*
 * Parses query constraints into Expression objects: an unclosed time function must be refused, and
 * a bare word after an operator must render as a quoted value.
 */
package com.vmware.loginsight.api.piql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The constraints of the simplified query API, parsed as SimplifiedQueryBuilder.setConstraints
 * parses them.
 */
public class PiqlExpressionTest {

    /**
     * The timeout fails the test instead of letting it hang if parsing never returns.
     */
    @Test(timeout = 10000)
    public void timeFunctionWithoutClosingParenthesisIsRefused() {
        try {
            new Expression(new PiqlTokenizer("RECENT(60000"));
            fail("a time function without its ')' was accepted");
        } catch (PiqlException expected) {
        }
    }

    @Test
    public void bareWordValueFollowsItsOperator() throws Exception {
        assertEquals("hostname:\"web01\"", new Expression(new PiqlTokenizer("hostname:web01")).toPiqlString());
    }
}
