/*
 * Active Directory password logins through the Authenticator against a Samba domain controller on
 * 127.0.0.1:389, started by 009_aaa/src/test/resources/samba/setup.sh (it takes the user@domain
 * binds the code makes); skipped when Samba cannot be started here. Users are kept in Cassandra.
 */
package com.vmware.loginsight.aaa.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.loginsight.aaa.AuthDirectoryProviderFactory;
import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.Authenticator;
import com.vmware.loginsight.api.AuthenticationProvider;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserRole;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;

import java.io.File;
import java.util.Collections;

import org.junit.Assume;
import org.junit.Test;

public class ActiveDirectoryLoginTest {

    @Test
    public void groupMemberInWrongPasswordOut() throws Exception {
        File workDir = new File("target/samba-ad");
        // Runs the setup script with the work directory as its argument and waits for it; its
        // output goes to the test's console.
        Process setup = new ProcessBuilder("bash", "009_aaa/src/test/resources/samba/setup.sh", workDir.getPath())
                .inheritIO().start();
        // A non-zero exit skips the test rather than failing it; because the try starts below, a
        // skipped run also skips the kill in the finally block.
        Assume.assumeTrue("samba could not be started", setup.waitFor() == 0);
        try {
            // Builds the Cassandra schema before any DAO below writes to it.
            RBACUserDAOCassandraTest.migrate();
            // Installed on the static DirectoryManager before the group import and the logins,
            // which run with whatever factory is set there.
            DirectoryManager.setDirectoryProviderFactory(new AuthDirectoryProviderFactory());
            // The directory group that lets its members in, as an administrator adds it.
            new RBACADGroupDAO().convertGroups(Collections.singletonList(
                    new Group(DirectoryType.AD, "corp.example", "li admins", UserRole.NON_USER)), true);
            ADAuthenticationConfig adConfig = new ADAuthenticationConfig();
            adConfig.setEnabled(true);
            adConfig.setAuthAdDomain("corp.example");
            adConfig.setAuthAdUsername("svc");
            adConfig.setAuthAdPassword("SvcPass1!");
            adConfig.setAdDomainServers(new String[] {"127.0.0.1"});
            adConfig.setAuthAdPort(389);
            AuthenticationConfig authConfig = new AuthenticationConfig();
            authConfig.setADAuthConfig(adConfig);
            Authenticator authenticator = new Authenticator(authConfig);

            User user = authenticator.authenticate(new AuthenticationRequest("joe@corp.example", "JoePass1!", AuthenticationProvider.AD));
            assertEquals("joe", user.getUserName());
            assertEquals(AuthenticationMethod.ACTIVE_DIRECTORY, user.getAuthMethod());
            try {
                // Only AuthenticationFailedException counts as a refusal; any other exception
                // escapes and fails the test.
                authenticator.authenticate(new AuthenticationRequest("joe@corp.example", "wrong", AuthenticationProvider.AD));
                fail("wrong password accepted");
            } catch (AuthenticationFailedException expected) {
            }
        } finally {
            // Reads the pid the server wrote under run/ in the work directory and kills that
            // process, even when an assertion above failed.
            new ProcessBuilder("bash", "-c", "kill \"$(cat " + workDir.getPath() + "/run/samba.pid)\"").start().waitFor();
        }
    }
}
