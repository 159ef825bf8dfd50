/*
 * Checks which (login, domain) candidates the parser produces for '@', backslash and bare logins,
 * first with corp.example and then with a.example as the binding domain.
 */
package com.vmware.loginsight.aaa.ad;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.config.ADAuthenticationConfig;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class ActiveDirectoryUserLoginParserTest {

    @Test
    public void testParseLoginAndDomain() {

        ADAuthenticationConfig authConfig = new ADAuthenticationConfig();
        authConfig.setAuthAdDomain("corp.example");
        authConfig.setAuthAdUsername(null);
        authConfig.setAuthAdPassword(null);
        ActiveDirectoryUserLoginParser parser = new ActiveDirectoryUserLoginParser(authConfig);
        Assert.assertTrue(parser.parseUserLogin("joe@corp.example").contains(new Pair<>("joe@corp.example", "corp.example")));
        Assert.assertTrue(parser.parseUserLogin("corp.example\\joe").contains(new Pair<>("joe", "corp.example")));
        Assert.assertTrue(parser.parseUserLogin("corp.example\\joe@corp.example").contains(new Pair<>("joe@corp.example", "corp.example")));
        Assert.assertTrue(parser.parseUserLogin("joe@other.example").contains(new Pair<>("joe@other.example", "other.example")));
        Assert.assertTrue(parser.parseUserLogin("service@hostname").contains(new Pair<>("service@hostname", "hostname")));
        Assert.assertTrue(parser.parseUserLogin("service@hostname").contains(new Pair<>("service@hostname", "hostname")));
    }

    @Test
    public void testGetCandidateDomainNames() {
        ADAuthenticationConfig authConfig = new ADAuthenticationConfig();
        authConfig.setAuthAdDomain("corp.example");
        authConfig.setAuthAdUsername(null);
        authConfig.setAuthAdPassword(null);
        ActiveDirectoryUserLoginParser parser = new ActiveDirectoryUserLoginParser(authConfig);

        Set<Pair<String,String>> candidates = parser.parseUserLogin("someuser@corp.example");
        // Exactly one candidate, because a login containing '@' never gets the binding-domain
        // pairs.
        Assert.assertEquals(1, candidates.size());
        Assert.assertTrue(candidates.contains(new Pair<>("someuser@corp.example", "corp.example")));

        // Mixed separators give two candidates. The '@' split keeps the whole login with
        // NONNETBIOS\suffix as the domain, and the backslash split yields suffix under
        // someuser@NONNETBIOS.
        candidates = parser.parseUserLogin("someuser@NONNETBIOS\\suffix");
        Assert.assertTrue(candidates.contains(new Pair<>("suffix", "someuser@NONNETBIOS")));
        Assert.assertTrue(candidates.contains(new Pair<>("someuser@NONNETBIOS\\suffix", "NONNETBIOS\\suffix")));

        candidates = parser.parseUserLogin("someuser@");
        // A trailing '@' leaves an empty domain, and the separator still blocks the binding-domain
        // fallback, so nothing is produced.
        Assert.assertEquals(0, candidates.size());

        candidates = parser.parseUserLogin("someuser\\");
        // Likewise, a trailing backslash leaves an empty login and produces nothing.
        Assert.assertEquals(0, candidates.size());

        candidates =parser.parseUserLogin("alternateupn@alternateupn");
        Assert.assertTrue(candidates.contains(new Pair<>("alternateupn@alternateupn", "alternateupn")));

        candidates =parser.parseUserLogin("ADTEST2\\alternatenetbios");
        Assert.assertTrue(candidates.contains(new Pair<>("alternatenetbios", "ADTEST2")));

        candidates =parser.parseUserLogin("ADTEST.LOCAL\\mrtest");
        Assert.assertTrue(candidates.contains(new Pair<>("mrtest", "ADTEST.LOCAL")));

        // The parser reads the binding domain at parse time, so this change applies to any parser
        // built on this config.
        authConfig.setAuthAdDomain("a.example");

        parser = new ActiveDirectoryUserLoginParser(authConfig);
        candidates =parser.parseUserLogin("bar");
        Assert.assertEquals(2, candidates.size());

        parser = new ActiveDirectoryUserLoginParser(authConfig);
        candidates =parser.parseUserLogin("bar@a.example");
        // Only the '@' candidate is produced; the binding-domain pairs are not added, even though
        // the domain matches.
        Assert.assertEquals(1, candidates.size());
    }
}
