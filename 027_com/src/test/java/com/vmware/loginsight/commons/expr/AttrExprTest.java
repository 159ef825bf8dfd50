/*
 * JUnit tests that evaluate attribute expressions (equality, inequality, wildcard or CIDR match,
 * ordering, and/or/not) against an AgentStatusData record and check each boolean result and the
 * text from toString. Four shared attribute expressions supply a name and a VarType, and every
 * expression under test is built from one of them plus a literal. Each test creates its own status
 * record. testMatchExpr and testComparisonExpr call update again partway through to swap the
 * hostname or version, so each assertion depends on the most recent update above it.
 */
package com.vmware.loginsight.commons.expr;

import com.google.common.net.InetAddresses;
import com.vmware.loginsight.agents.AgentStatusData;

import org.junit.Assert;
import org.junit.Test;

public class AttrExprTest {

    // Some common attributes
    private static final IndexedVarExpr ATTR_FQDN     = new IndexedVarExpr("hostname",
                                                                           new IndexedVarAttribs(VarType.STRING, 0));
    /**
     * Each attribute pairs the name shown in toString output with a VarType. The tests expect the
     * IP-typed attribute to accept CIDR patterns and the VERSION-typed one to order values by
     * numeric component, where plain string order would give a different answer.
     */
    private static final IndexedVarExpr ATTR_IP       = new IndexedVarExpr("ip", new IndexedVarAttribs(VarType.IP, 1));
    private static final IndexedVarExpr ATTR_OS       = new IndexedVarExpr("os", new IndexedVarAttribs(VarType.STRING, 2));
    private static final IndexedVarExpr ATTR_VERSION  = new IndexedVarExpr("version",
                                                                           new IndexedVarAttribs(VarType.VERSION, 3));

    @Test
    public void testEQExpr() {
        AgentStatusData agentStatus = new AgentStatusData("some-agent-id");
        agentStatus.update(1, 2, 3, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"), "hostname1");

        // EQExpr on FQDN
        EQExpr eqFqdn = new EQExpr(ATTR_FQDN, "hostname1");
        Assert.assertEquals(eqFqdn.eval(agentStatus), true);
        // Rendering is the attribute name, the operator, then the literal in double quotes. The
        // other operators below follow the same shape.
        Assert.assertEquals("hostname=\"hostname1\"", eqFqdn.toString());

        eqFqdn = new EQExpr(ATTR_FQDN, "hostname2");
        // Equality compares the whole value, so hostname2, which differs from hostname1 only in
        // its last character, is false.
        Assert.assertEquals(eqFqdn.eval(agentStatus), false);

        // EQExpr on IP
        EQExpr eqIp = new EQExpr(ATTR_IP, "192.168.1.1");
        Assert.assertEquals(eqIp.eval(agentStatus), false);
        Assert.assertEquals("ip=\"192.168.1.1\"", eqIp.toString());

        eqIp = new EQExpr(ATTR_IP, "192.168.1.2");
        Assert.assertEquals(eqIp.eval(agentStatus), true);

        eqIp = new EQExpr(ATTR_IP, "192.168.1.1");
        Assert.assertEquals(eqIp.eval(agentStatus), false);

        // EQExpr on OS
        EQExpr eqOs = new EQExpr(ATTR_OS, "windows");
        Assert.assertEquals(eqOs.eval(agentStatus), true);

        eqOs = new EQExpr(ATTR_OS, "linux");
        Assert.assertEquals(eqOs.eval(agentStatus), false);

        // EQExpr on version
        EQExpr eqVersion = new EQExpr(ATTR_VERSION, "2.3.4.5");
        Assert.assertEquals(eqVersion.eval(agentStatus), true);

        eqVersion = new EQExpr(ATTR_VERSION, "1.2.3.4");
        Assert.assertEquals(eqVersion.eval(agentStatus), false);
    }

    @Test
    public void testNEQExpr() {
        AgentStatusData agentStatus = new AgentStatusData("some-agent-id");
        agentStatus.update(1, 2, 3, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"), "hostname1");

        NEQExpr neqFqdn = new NEQExpr(ATTR_FQDN, "hostname1");
        // For the same inputs NEQ gives the opposite of EQ: hostname1 equals the record, so this
        // is false.
        Assert.assertEquals(neqFqdn.eval(agentStatus), false);

        neqFqdn = new NEQExpr(ATTR_FQDN, "hostname2");
        Assert.assertEquals(neqFqdn.eval(agentStatus), true);

        NEQExpr neqIp = new NEQExpr(ATTR_IP, "192.168.1.1");
        // NEQ renders with "!=" in place of "=".
        Assert.assertEquals("ip!=\"192.168.1.1\"", neqIp.toString());
        Assert.assertEquals(neqIp.eval(agentStatus), true);

        neqIp = new NEQExpr(ATTR_IP, "192.168.1.2");
        Assert.assertEquals(neqIp.eval(agentStatus), false);
    }

    @Test
    public void testMatchExpr() {
        AgentStatusData agentStatus = new AgentStatusData("some-agent-id");
        agentStatus.update(1, 2, 3, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"), "hostname1");

        // Match on FQDN
        MatchExpr matchFqdn = new MatchExpr(ATTR_FQDN, "hostname1");
        // A pattern with no wildcard behaves like equality.
        Assert.assertEquals(matchFqdn.eval(agentStatus), true);

        matchFqdn = new MatchExpr(ATTR_FQDN, "hostname2");
        Assert.assertEquals(matchFqdn.eval(agentStatus), false);

        // Match on IP (exact)
        MatchExpr matchIp = new MatchExpr(ATTR_IP, "192.168.1.2");
        Assert.assertEquals(matchIp.eval(agentStatus), true);

        matchIp = new MatchExpr(ATTR_IP, "192.168.1.3");
        Assert.assertEquals(matchIp.eval(agentStatus), false);

        // Match on IP (wildcard)
        matchIp = new MatchExpr(ATTR_IP, "192.168.1.*");
        Assert.assertEquals(matchIp.eval(agentStatus), true);

        matchIp = new MatchExpr(ATTR_IP, "192.168.2.*");
        Assert.assertEquals(matchIp.eval(agentStatus), false);

        // A '*' in the middle stands in for the whole second octet, "168".
        matchIp = new MatchExpr(ATTR_IP, "192.*.1.2");
        Assert.assertEquals(matchIp.eval(agentStatus), true);

        // '?' matches exactly one character, the "1" of the third octet, and the '*' then takes
        // "2".
        matchIp = new MatchExpr(ATTR_IP, "192.168.?.*");
        Assert.assertEquals(matchIp.eval(agentStatus), true);

        // A single '*' spans dots too, covering "1.2" at once.
        matchIp = new MatchExpr(ATTR_IP, "192.168.*");
        Assert.assertEquals(matchIp.eval(agentStatus), true);

        matchIp = new MatchExpr(ATTR_IP, "192.*.1.2");
        Assert.assertEquals(matchIp.eval(agentStatus), true);

        // '*' can cover part of an octet: "16*" consumes "168".
        matchIp = new MatchExpr(ATTR_IP, "192.16*.1.2");
        Assert.assertEquals(matchIp.eval(agentStatus), true);

        // A leading and a trailing '*' turn the pattern into a contains-style test for "192".
        matchIp = new MatchExpr(ATTR_IP, "*" + "192" + "*");
        Assert.assertEquals(matchIp.eval(agentStatus), true);

        // Match IP (CIDR)
        MatchExpr matchIpCidr = new MatchExpr(ATTR_IP, "192.168.1.0/24");
        Assert.assertEquals(matchIpCidr.eval(agentStatus), true);
        // Match renders with "=~".
        Assert.assertEquals("ip=~\"192.168.1.0/24\"", matchIpCidr.toString());

        matchIpCidr = new MatchExpr(ATTR_IP, "192.168.2.0/24");
        Assert.assertEquals(matchIpCidr.eval(agentStatus), false);

        // Match FQDN (wildcard)
        agentStatus.update(1, 2, 3, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"),
                "hostname1" + "\n" + "newline");
        matchFqdn = new MatchExpr(ATTR_FQDN, "hostname1*");
        Assert.assertEquals(matchFqdn.eval(agentStatus), true);

        // Here hostname1 begins the second line, and the prefix pattern fails. Matching is
        // anchored at the start of the whole value, not at the start of each line.
        agentStatus.update(1, 2, 3, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"),
                "firstline" + "\n" + "hostname1" + "\n" + "newline");
        matchFqdn = new MatchExpr(ATTR_FQDN, "hostname1*");
        Assert.assertEquals(matchFqdn.eval(agentStatus), false);

        agentStatus.update(1, 2, 3, 4.0f, "windows", "2.3.4.15", InetAddresses.forString("192.168.1.2"),
                "firstline" + "\n" + "hostname1" + "\n" + "newline");
        // A leading '*' lets the pattern skip the first line and find hostname1.
        matchFqdn = new MatchExpr(ATTR_FQDN, "*hostname1*");
        Assert.assertEquals(matchFqdn.eval(agentStatus), true);

        // Match agent version
        MatchExpr matchVersion = new MatchExpr(ATTR_VERSION, "2.3.4.15");
        Assert.assertEquals(matchVersion.eval(agentStatus), true);

        matchVersion = new MatchExpr(ATTR_VERSION, "2.3.4.5");
        Assert.assertEquals(matchVersion.eval(agentStatus), false);

        // Match agent version wildcards
        matchVersion = new MatchExpr(ATTR_VERSION, "2.3.4.*");
        Assert.assertEquals(matchVersion.eval(agentStatus), true);

        // "1*" covers the final component "15".
        matchVersion = new MatchExpr(ATTR_VERSION, "2.3.4.1*");
        Assert.assertEquals(matchVersion.eval(agentStatus), true);

        matchVersion = new MatchExpr(ATTR_VERSION, "2.*.4.15");
        Assert.assertEquals(matchVersion.eval(agentStatus), true);

        // The record's version begins with 2, so the prefix 1.* fails.
        matchVersion = new MatchExpr(ATTR_VERSION, "1.*");
        Assert.assertEquals(matchVersion.eval(agentStatus), false);

        matchVersion = new MatchExpr(ATTR_VERSION, "2.*");
        Assert.assertEquals(matchVersion.eval(agentStatus), true);

        matchVersion = new MatchExpr(ATTR_VERSION, "*" + "3" + "*");
        Assert.assertEquals(matchVersion.eval(agentStatus), true);

        // '?' stands for the single character "4".
        matchVersion = new MatchExpr(ATTR_VERSION, "2.3.?.15");
        Assert.assertEquals(matchVersion.eval(agentStatus), true);
    }

    @Test
    public void testComparisonExpr() {
        AgentStatusData agentStatus = new AgentStatusData("some-agent-id");
        agentStatus.update(1, 2, 3, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"), "hostname1");

        // >: FQDN
        GTExpr gtExpr = new GTExpr(ATTR_FQDN, "hostname0");
        Assert.assertEquals(gtExpr.eval(agentStatus), true);

        gtExpr = new GTExpr(ATTR_FQDN, "hostname1");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        gtExpr = new GTExpr(ATTR_FQDN, "hostname2");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        // A non-empty version compares greater than an empty literal.
        gtExpr = new GTExpr(ATTR_VERSION, "");
        Assert.assertEquals(gtExpr.eval(agentStatus), true);

        // >: version
        gtExpr = new GTExpr(ATTR_VERSION, "2.11.4.5");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);
        // GT renders with ">".
        Assert.assertEquals("version>\"2.11.4.5\"", gtExpr.toString());

        gtExpr = new GTExpr(ATTR_VERSION, "2.1.4.5");
        Assert.assertEquals(gtExpr.eval(agentStatus), true);

        gtExpr = new GTExpr(ATTR_VERSION, "2.3.4.5");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        gtExpr = new GTExpr(ATTR_VERSION, "2.4.4.5");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        // The second component decides (3 < 4) before the difference in length matters.
        gtExpr = new GTExpr(ATTR_VERSION, "2.4");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        gtExpr = new GTExpr(ATTR_VERSION, "2");
        Assert.assertEquals(gtExpr.eval(agentStatus), true);

        gtExpr = new GTExpr(ATTR_VERSION, "1");
        Assert.assertEquals(gtExpr.eval(agentStatus), true);

        // The first component alone decides: 2 < 3.
        gtExpr = new GTExpr(ATTR_VERSION, "3");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        gtExpr = new GTExpr(ATTR_VERSION, "alpha");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        // <: FQDN
        LTExpr ltExpr = new LTExpr(ATTR_FQDN, "hostname0");
        Assert.assertEquals(ltExpr.eval(agentStatus), false);
        Assert.assertEquals("hostname<\"hostname0\"", ltExpr.toString());

        ltExpr = new LTExpr(ATTR_FQDN, "hostname1");
        Assert.assertEquals(ltExpr.eval(agentStatus), false);

        ltExpr = new LTExpr(ATTR_FQDN, "hostname2");
        Assert.assertEquals(ltExpr.eval(agentStatus), true);

        // <: version
        ltExpr = new LTExpr(ATTR_VERSION, "2.11.4.5");
        // LT uses the same numeric ordering: 2.3 comes before 2.11.
        Assert.assertEquals(ltExpr.eval(agentStatus), true);

        // >=: FQDN
        GTEExpr gteExpr = new GTEExpr(ATTR_FQDN, "hostname0");
        Assert.assertEquals(gteExpr.eval(agentStatus), true);
        Assert.assertEquals("hostname>=\"hostname0\"", gteExpr.toString());

        gteExpr = new GTEExpr(ATTR_FQDN, "hostname1");
        // Unlike GT at hostname1 above, GTE is also true when the values are equal.
        Assert.assertEquals(gteExpr.eval(agentStatus), true);

        gteExpr = new GTEExpr(ATTR_FQDN, "hostname2");
        Assert.assertEquals(gteExpr.eval(agentStatus), false);

        // >=: version
        gteExpr = new GTEExpr(ATTR_VERSION, "2.3.4.5");
        Assert.assertEquals(gteExpr.eval(agentStatus), true);

        // <=: FQDN
        LTEExpr lteExpr = new LTEExpr(ATTR_FQDN, "hostname0");
        Assert.assertEquals(lteExpr.eval(agentStatus), false);

        lteExpr = new LTEExpr(ATTR_FQDN, "hostname1");
        Assert.assertEquals(lteExpr.eval(agentStatus), true);
        Assert.assertEquals("hostname<=\"hostname1\"", lteExpr.toString());

        lteExpr = new LTEExpr(ATTR_FQDN, "hostname2");
        Assert.assertEquals(lteExpr.eval(agentStatus), true);

        // >: empty version value
        agentStatus.update(1, 2, 3, 4.0f, "windows", "", InetAddresses.forString("192.168.1.2"), "hostname1");
        gtExpr = new GTExpr(ATTR_VERSION, "");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        // alpha/beta
        agentStatus.update(1, 2, 3, 4.0f, "windows", "1.0.beta", InetAddresses.forString("192.168.1.2"), "hostname1");
        gtExpr = new GTExpr(ATTR_VERSION, "1.0.alpha");
        Assert.assertEquals(gtExpr.eval(agentStatus), true);

        gtExpr = new GTExpr(ATTR_VERSION, "1.0");
        Assert.assertEquals(gtExpr.eval(agentStatus), true);

        // Letter appended to version
        agentStatus.update(1, 2, 3, 4.0f, "windows", "1.0.1a", InetAddresses.forString("192.168.1.2"), "hostname1");
        gtExpr = new GTExpr(ATTR_VERSION, "1.0.1b");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        // Release candidates
        agentStatus.update(1, 2, 3, 4.0f, "windows", "1.0.rc.1", InetAddresses.forString("192.168.1.2"), "hostname1");
        gtExpr = new GTExpr(ATTR_VERSION, "1.0.rc.2");
        Assert.assertEquals(gtExpr.eval(agentStatus), false);

        gtExpr = new GTExpr(ATTR_VERSION, "1.0.rc.0");
        Assert.assertEquals(gtExpr.eval(agentStatus), true);
    }

    @Test
    public void testLogicalExpr() {
        AgentStatusData agentStatus = new AgentStatusData("some-agent-id");
        agentStatus.update(1, 2, 3, 4.0f, "windows", "2.3.4.5", InetAddresses.forString("192.168.1.2"), "hostname1");

        // (false) and (false)
        AndExpr lAndExpr = new AndExpr(new EQExpr(ATTR_FQDN, "hostname12"), new EQExpr(ATTR_FQDN, "hostname23"));
        Assert.assertFalse(lAndExpr.eval(agentStatus));
        // Each operand is wrapped in parentheses and the two are joined by a lowercase "and".
        Assert.assertEquals("(hostname=\"hostname12\") and (hostname=\"hostname23\")", lAndExpr.toString());
        Assert.assertFalse(new AndExpr(new EQExpr(ATTR_FQDN, "hostname1"), new EQExpr(ATTR_FQDN, "hostname2"))
                .eval(agentStatus));

        AndExpr andExpr = new AndExpr(new EQExpr(ATTR_FQDN, "hostname2"), new EQExpr(ATTR_FQDN, "hostname1"));
        Assert.assertFalse(andExpr.eval(agentStatus));

        // (true) and (true)
        andExpr = new AndExpr(new EQExpr(ATTR_FQDN, "hostname1"), new EQExpr(ATTR_IP, "192.168.1.2"));
        Assert.assertTrue(andExpr.eval(agentStatus));

        // (true) or (false)
        OrExpr lOrExpr = new OrExpr(new EQExpr(ATTR_FQDN, "hostname1"), new EQExpr(ATTR_FQDN, "hostname2"));
        Assert.assertTrue(lOrExpr.eval(agentStatus));

        // Or is true when only the second operand holds, as well as when only the first does.
        OrExpr orExpr = new OrExpr(new EQExpr(ATTR_FQDN, "hostname2"), new EQExpr(ATTR_FQDN, "hostname1"));
        Assert.assertTrue(orExpr.eval(agentStatus));

        // (true) or (true)
        orExpr = new OrExpr(new EQExpr(ATTR_FQDN, "hostname1"), new EQExpr(ATTR_IP, "192.168.1.2"));
        Assert.assertTrue(orExpr.eval(agentStatus));
        Assert.assertEquals("(hostname=\"hostname1\") or (ip=\"192.168.1.2\")", orExpr.toString());

        // (false) or (false)
        orExpr = new OrExpr(new EQExpr(ATTR_FQDN, "hostname3"), new EQExpr(ATTR_IP, "192.168.1.5"));
        Assert.assertFalse(orExpr.eval(agentStatus));

        // Negations
        // not (false)
        NotExpr lNotExpr = new NotExpr(new EQExpr(ATTR_FQDN, "hostname3"));
        Assert.assertTrue(lNotExpr.eval(agentStatus));
        // Negation renders as "not" followed by the operand in parentheses.
        Assert.assertEquals("not (hostname=\"hostname3\")", lNotExpr.toString());

        // not (true)
        NotExpr notExpr = new NotExpr(new EQExpr(ATTR_FQDN, "hostname1"));
        Assert.assertFalse(notExpr.eval(agentStatus));
    }

}
