/*
 * Runs Parser end to end. Each test parses predicate text, checks the node type, checks that the
 * lexer finished on EOF and that toString gives a normalized form, then evaluates the tree against
 * an agent status. Most tests use the agent-attribute context and one AgentStatusData fixture. Two
 * anonymous contexts cover variables that have no index. The last two tests cover conversion
 * between expressions and a constraints JSON form, and the log forwarder's separate expression
 * parser.
 */
package com.vmware.loginsight.commons.expr;

import com.google.common.net.InetAddresses;
import com.vmware.log.forwarder.li.agents.dto.AgentStatusDto;
import com.vmware.loginsight.agents.AgentAttrParserContext;
import com.vmware.loginsight.agents.AgentStatusData;

import org.junit.Assert;
import org.junit.Test;

public class ParserTest {
    /**
     * Shared by every test, while each test builds its own Parser, whose lexer state belongs to a
     * single input.
     */
    private static final AgentAttrParserContext agentAttrContext = new AgentAttrParserContext();

    @Test
    public void testExprParserIdent() throws Exception {
        // A bare identifier is a complete expression; no comparison is required.
        String s = "hostname";
        Parser parser = new Parser(agentAttrContext);
        ExprNode node = parser.parse(s);
        Assert.assertTrue(node instanceof IndexedVarExpr);
        Assert.assertEquals(((IndexedVarExpr) node).identifier, "hostname");
        // The agent context maps hostname to index 0, so the identifier becomes an indexed
        // variable.
        Assert.assertEquals(((IndexedVarExpr) node).index, 0);
        Assert.assertEquals(parser.getLexer().curToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(node.toString(), "hostname");
    }

    @Test
    public void testExprParserGT() throws Exception {
        // The escaped quotes make the right side a string literal, which comparisons require.
        String s = "os>\"23\"";
        Parser parser = new Parser(agentAttrContext);
        ExprNode node = parser.parse(s);
        Assert.assertTrue(node instanceof GTExpr);
        Assert.assertEquals(parser.getLexer().curToken(), Lexer.Token.ttEOF);
        // With no spaces in the input, toString of a single comparison reproduces the source
        // exactly.
        Assert.assertEquals(node.toString(), s);
    }

    @Test
    public void testExprParserStrComp() throws Exception {
        AgentStatusData status = new AgentStatusData("some-agent-id");
        status.update(1L, 2L, 3L, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"), "hostname1");
        // EQ
        String s = "ip=\"defgt\"";
        Parser parser = new Parser(agentAttrContext);
        ExprNode node = parser.parse(s);
        Assert.assertTrue(node instanceof EQExpr);
        boolean val = node.eval(status);
        Assert.assertFalse(val);
        Assert.assertEquals(parser.getLexer().curToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(node.toString(), s);
        String s1 = "hostname=\"hostname1\"";
        Parser parser1 = new Parser(agentAttrContext);
        ExprNode node1 = parser1.parse(s1);
        boolean val1 = node1.eval(status);
        Assert.assertTrue(val1);
        Assert.assertEquals(parser1.getLexer().curToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(node1.toString(), s1);
        // LT
        String s2 = "version<\"abcd\"";
        Parser parser2 = new Parser(agentAttrContext);
        ExprNode node2 = parser2.parse(s2);
        Assert.assertTrue(node2 instanceof LTExpr);
        boolean val2 = node2.eval(status);
        Assert.assertTrue(val2);
        Assert.assertEquals(parser2.getLexer().curToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(node2.toString(), s2);
        // GTE
        String s3 = "agentid>=\"abc\"";
        Parser parser3 = new Parser(agentAttrContext);
        ExprNode node3 = parser3.parse(s3);
        Assert.assertTrue(node3 instanceof GTEExpr);
        boolean val3 = node3.eval(status);
        // "some-agent-id" starts with 's', which sorts after 'a', so >= "abc" is true.
        Assert.assertTrue(val3);
        Assert.assertEquals(parser3.getLexer().curToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(node3.toString(), s3);
        // Match
        String s4 = "agentid=~\"*id\"";
        Parser parser4 = new Parser(agentAttrContext);
        ExprNode node4 = parser4.parse(s4);
        Assert.assertTrue(node4 instanceof MatchExpr);
        // "*id" matches any text ending in "id", as the agent id does; "*ip" below does not.
        boolean val4 = node4.eval(status);
        Assert.assertTrue(val4);
        Assert.assertEquals(parser4.getLexer().curToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(node4.toString(), s4);
        String s5 = "agentid=~\"*ip\"";
        Parser parser5 = new Parser(agentAttrContext);
        ExprNode node5 = parser5.parse(s5);
        Assert.assertTrue(node5 instanceof MatchExpr);
        boolean val5 = node5.eval(status);
        Assert.assertFalse(val5);
        Assert.assertEquals(parser5.getLexer().curToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(node5.toString(), s5);
    }

    @Test
    public void testExprParserLogicOper() throws Exception {
        AgentStatusData status = new AgentStatusData("some-agent-id");
        status.update(1L, 2L, 3L, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"), "hostname1");
        // A space before = is accepted; toString below prints the comparison without it.
        String s = "os=\"windows\" and ip=\"192.168.1.2\" and version =\"2.3.4.5\"";
        Parser parser = new Parser(agentAttrContext);
        ExprNode node = parser.parse(s);
        Assert.assertTrue(node instanceof AndExpr);
        boolean val = node.eval(status);
        Assert.assertTrue(val);
        // Every operand is printed in parentheses, which shows that and groups to the left: (a and
        // b) and c.
        Assert.assertEquals(node.toString(),
                "((os=\"windows\") and (ip=\"192.168.1.2\")) and (version=\"2.3.4.5\")");

        String s1 = "os=\"windows\" and ip=\"192.168.1.2\" and version=\"0\"";
        Parser parser1 = new Parser(agentAttrContext);
        ExprNode node1 = parser1.parse(s1);
        Assert.assertTrue(node1 instanceof AndExpr);
        boolean val1 = node1.eval(status);
        Assert.assertFalse(val1);
        Assert.assertEquals(node1.toString(),
                "((os=\"windows\") and (ip=\"192.168.1.2\")) and " +
                        "(version=\"0\")");
        //or
        String s2 = "ip=\"192.168.1.2\" or version =\"0\"";
        Parser parser2 = new Parser(agentAttrContext);
        ExprNode node2 = parser2.parse(s2);
        Assert.assertTrue(node2 instanceof OrExpr);
        boolean val2 = node2.eval(status);
        Assert.assertTrue(val2);
        Assert.assertEquals(node2.toString(),
                "(ip=\"192.168.1.2\") or (version=\"0\")");
        //not
        String s3 = "not (ip=\"192.168.1.2\") or version=\"0\"";
        Parser parser3 = new Parser(agentAttrContext);
        ExprNode node3 = parser3.parse(s3);
        Assert.assertTrue(node3 instanceof OrExpr);
        boolean val3 = node3.eval(status);
        Assert.assertFalse(val3);
        Assert.assertEquals(node3.toString(),
                "(not (ip=\"192.168.1.2\")) or (version=\"0\")");
    }

    @Test
    public void testExprParserParen() throws Exception {
        AgentStatusData status = new AgentStatusData("some-agent-id");
        status.update(1L, 2L, 3L, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"), "hostname1");

        String s = "version=\"0\" and (version=\"0\" or os=\"windows\")";
        Parser parser = new Parser(agentAttrContext);
        ExprNode node = parser.parse(s);
        Assert.assertTrue(node instanceof AndExpr);
        // The parentheses make the or a single operand: false and (false or true) is false.
        boolean val = node.eval(status);
        Assert.assertFalse(val);
        Assert.assertEquals(parser.getLexer().curToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(node.toString(),
                "(version=\"0\") and ((version=\"0\") or " +
                        "(os=\"windows\"))");

        // Here the or is grouped first: (true or false) and false is false.
        String s1 = "(os=\"windows\" or version=\"0\") and version=\"0\"";
        Parser parser1 = new Parser(agentAttrContext);
        ExprNode node1 = parser1.parse(s1);
        Assert.assertTrue(node1 instanceof AndExpr);
        boolean val1 = node1.eval(status);
        Assert.assertFalse(val1);
        Assert.assertEquals(parser1.getLexer().curToken(), Lexer.Token.ttEOF);
        Assert.assertEquals(node1.toString(),
                "((os=\"windows\") or (version=\"0\")) and (version=\"0\")");

        String s2 = "((os=\"windows\" or version=\"0\") and version=\"0\")";
        Parser parser2 = new Parser(agentAttrContext);
        ExprNode node2 = parser2.parse(s2);
        boolean val2 = node2.eval(status);
        Assert.assertFalse(val2);
        Assert.assertEquals(parser2.getLexer().curToken(), Lexer.Token.ttEOF);
        // The redundant outer parentheses leave no trace in the tree or in its text.
        Assert.assertEquals(node2.toString(),
                "((os=\"windows\") or (version=\"0\")) and " +
                        "(version=\"0\")");
    }

    @Test(expected = ParseError.class)
    public void testExprParserParenError() throws Exception {
        // Unbalanced input whose opening parenthesis is never closed; the test expects only some
        // ParseError.
        String s = "(1 or 0 and 0";
        Parser parser = new Parser(agentAttrContext);
        parser.parse(s);
    }

    /**
     * Indexes nothing, so every identifier parses as a NamedVarExpr.
     */
    private static ParserContext noIndexParserContext = new ParserContext() {
        @Override
        public IndexedVarAttribs getVarIndex(String ident) throws ParseError {
            return null;
        }
    };

    /**
     * Knows only named_var, whose value is "named_var123"; any other name, and every index, throws
     * VarDoesNotExist.
     */
    private static ExecContext namedVarExecContext = new ExecContext() {
        @Override
        public VarValue getNamedVarVal(String identifier) throws VarDoesNotExist {
            if(identifier.equals("named_var")) {
                return new StringVal(identifier + "123");
            } else {
                throw new VarDoesNotExist("Unknown variable " + identifier);
            }
        }

        @Override
        public VarValue getIndexedVarVal(int varIndex) throws VarDoesNotExist {
            throw new VarDoesNotExist("Unknown variable");
        }
    };

    @Test
    public void testExprParserNamedVar() throws ParseError {
        String s = "named_var=\"nAmEd_vaR123\"";
        Parser parser = new Parser(noIndexParserContext);
        ExprNode node = parser.parse(s);
        // The value is "named_var123" and the literal differs from it only in letter case, yet the
        // test expects true.
        Assert.assertEquals(Boolean.valueOf(true), Boolean.valueOf(node.eval(namedVarExecContext)));
    }

    @Test
    public void testExprParserUnknownNamedVar() throws ParseError {
        String s = "unknown_var=\"named_var123\"";
        Parser parser = new Parser(noIndexParserContext);
        ExprNode node = parser.parse(s);
        // As asserted, an unknown variable makes the comparison false instead of raising an
        // exception.
        Assert.assertEquals(Boolean.valueOf(false), Boolean.valueOf(node.eval(namedVarExecContext)));
    }

    @Test
    public void testFilterToConstraintsKeepsItsMeaning() throws Exception {
        // NOT (hostname does not match "a") is a match on "a".
        ExprNode doesNotMatch = ExprConstraintHelper.constraintsJsonToExpr(
                "{\"constraints\":[{\"internalName\":\"hostname\",\"operator\":\"DOES_NOT_STRING_MATCH\",\"value\":\"a\"}]}");
        // Round trip: the JSON constraint becomes an expression, and wrapping that expression in
        // NotExpr converts back with the opposite operator.
        Assert.assertEquals("STRING_MATCH", ExprConstraintHelper.exprToConstraintsJson(new NotExpr(doesNotMatch))
                .get("constraints").get(0).get("operator").asText());
        // An OR of two not-equal comparisons has no constraint form; "not 1,2" would reject both.
        ExprNode notOneOrNotTwo = new OrExpr(new NEQExpr(new NamedVarExpr("hostname"), "1"),
                new NEQExpr(new NamedVarExpr("hostname"), "2"));
        // null signals an expression that has no constraint form.
        Assert.assertNull(ExprConstraintHelper.exprToConstraintsJson(notOneOrNotTwo));
    }

    @Test
    public void testForwarderIpComparisonWithoutIpLiteralIsFalse() throws Exception {
        // The log forwarder's agent criteria, against an agent that reported no usable address.
        com.vmware.log.forwarder.li.agents.expr.ExprNode node = com.vmware.log.forwarder.li.agents.expr.ExprNode
                .parse("ip=\"192.168.1.2\"", new com.vmware.log.forwarder.li.agents.service.AgentAttrParserContext());
        // Uses the forwarder's own ExprNode and parser context rather than this package's Parser.
        // Empty text, null and a host name are all non-IP values, and each must make the ip
        // comparison false.
        for (String ip : new String[] {"", null, "agent-host"}) {
            AgentStatusDto status = new AgentStatusDto();
            status.ip = ip;
            Assert.assertFalse(node.eval(status));
        }
    }
}
