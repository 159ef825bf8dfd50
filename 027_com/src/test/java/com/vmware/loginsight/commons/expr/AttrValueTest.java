/*
 * JUnit tests that call the value classes directly. They check equals and matches for string, IP
 * address and version values, including a comparison against a StringVal holding the same text,
 * and containment of an address in an IpSubnetVal.
 */
package com.vmware.loginsight.commons.expr;

import org.junit.Assert;
import org.junit.Test;

public class AttrValueTest {

    @Test
    public void testEquals() throws ValueError {
        StringVal str1 = new StringVal("abc");
        Assert.assertTrue(str1.equals(new StringVal("abc")));
        // String equality ignores case, so "aBc" equals "abc".
        Assert.assertTrue(str1.equals(new StringVal("aBc"))); // Case insensitive
        Assert.assertFalse(str1.equals(new StringVal("abcd")));

        IpAddrVal ip1 = new IpAddrVal("1.2.3.4");
        Assert.assertTrue(ip1.equals(new IpAddrVal("1.2.3.4")));
        Assert.assertFalse(ip1.equals(new IpAddrVal("1.2.3")));
        // An IP value equals a StringVal that holds the same dotted text, while the shorter
        // "1.2.3" is unequal in either form.
        Assert.assertTrue(ip1.equals(new StringVal("1.2.3.4")));
        Assert.assertFalse(ip1.equals(new StringVal("1.2.3")));

        VersionVal ver1 = new VersionVal("1.2.3.4");
        Assert.assertTrue(ver1.equals(new VersionVal("1.2.3.4")));
        Assert.assertFalse(ver1.equals(new VersionVal("1.2.3")));
        // Version values behave the same way: equal to a StringVal with identical text, unequal to
        // one with fewer components.
        Assert.assertTrue(ver1.equals(new StringVal("1.2.3.4")));
        Assert.assertFalse(ver1.equals(new StringVal("1.2.3")));
    }

    @Test
    public void testMatches() throws ValueError {
        StringVal str1 = new StringVal("somestring");
        Assert.assertTrue(str1.matches(new StringVal("some*g")));
        // Wildcard matching also ignores case: "sOMe*G" matches "somestring".
        Assert.assertTrue(str1.matches(new StringVal("sOMe*G")));
        Assert.assertFalse(str1.matches(new StringVal("someno*g")));

        IpAddrVal ip1 = new IpAddrVal("1.2.3.4");
        // '*' covers "2." here, while "1.*4.4" fails because the third octet is 3.
        Assert.assertTrue(ip1.matches(new StringVal("1.*3.4")));
        Assert.assertFalse(ip1.matches(new StringVal("1.*4.4")));
        // A /8 block covers every address whose first octet is 1.
        Assert.assertTrue(ip1.matches(new IpSubnetVal("1.0.0.0/8")));
        Assert.assertFalse(ip1.matches(new IpSubnetVal("2.0.0.0/8")));
        // A single-host subnet and a subnet's network address include the address itself.
        Assert.assertTrue(ip1.matches(new IpSubnetVal("1.2.3.4/32")));
        Assert.assertTrue(new IpAddrVal("1.2.3.0").matches(new IpSubnetVal("1.2.3.0/24")));

        VersionVal ver1 = new VersionVal("2.0.3.1834");
        Assert.assertTrue(ver1.matches(new StringVal("2.0.3.1834")));
        Assert.assertFalse(ver1.matches(new StringVal("2.0.3.2834")));
        // '*' covers "3." so only the prefix 2.0. and the ending 1834 have to match.
        Assert.assertTrue(ver1.matches(new StringVal("2.0.*1834")));
        Assert.assertTrue(ver1.matches(new StringVal("2.0.?.1834")));
        // The wildcard cannot rescue a mismatch elsewhere: the second component is 0, not 1.
        Assert.assertFalse(ver1.matches(new StringVal("2.1.?.1834")));
    }

}
