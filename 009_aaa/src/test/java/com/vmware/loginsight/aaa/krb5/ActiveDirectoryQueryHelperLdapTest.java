/*
 * Active Directory lookups against a real slapd on loopback, started by
 * 009_aaa/src/test/resources/ldap/setup.sh; skipped when slapd cannot be started here.
 */
package com.vmware.loginsight.aaa.krb5;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.config.ADAuthenticationConfig;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class ActiveDirectoryQueryHelperLdapTest {

    private static final File WORK_DIR = new File("target/ldap-ad");
    /**
     * Found by binding a socket to port 0 and closing it, so the port was free when chosen; it is
     * then handed to the setup script.
     */
    private static int port;
    /**
     * False when the setup script exits non-zero; each test checks it and is skipped rather than
     * failed.
     */
    private static boolean started;

    @BeforeClass
    public static void startSlapd() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process setup = new ProcessBuilder("bash", "009_aaa/src/test/resources/ldap/setup.sh",
                WORK_DIR.getPath(), String.valueOf(port)).inheritIO().start();
        started = setup.waitFor() == 0;
    }

    @AfterClass
    public static void stopSlapd() throws Exception {
        // Stops the server only when its pid file is present, passing the trimmed file contents to
        // kill.
        File pidFile = new File(WORK_DIR, "slapd.pid");
        if (pidFile.exists()) {
            new ProcessBuilder("kill", new String(Files.readAllBytes(pidFile.toPath())).trim()).start().waitFor();
        }
    }

    /**
     * Builds settings for one loopback server on the chosen port; the service user is given as a
     * full DN and the nested-groups matching chain rule is turned off.
     */
    private static ADAuthenticationConfig config(String password) {
        ADAuthenticationConfig config = new ADAuthenticationConfig();
        config.setAuthAdDomain("corp.example");
        config.setAuthAdUsername("cn=svc,dc=corp,dc=example");
        config.setAuthAdPassword(password);
        config.setAdDomainServers(new String[] {"127.0.0.1"});
        config.setAuthAdPort(port);
        config.setAuthAdNestedGroupsMatchingChainRule(false);
        return config;
    }

    @Test
    public void testUserAndGroupsFromDirectory() throws Exception {
        Assume.assumeTrue("slapd could not be started", started);
        ActiveDirectoryQueryHelper helper = new ActiveDirectoryQueryHelper(config("SvcPass1"));
        helper.authenticate("corp.example");
        DirectoryQueryResult result = helper.getUser("joe", "corp.example");
        Assert.assertEquals("joe", result.user.getUserName());
        boolean admins = false;
        for (Group group : result.groups) {
            // Group names are compared ignoring case, so a group named li admins also matches.
            admins |= "LI Admins".equalsIgnoreCase(group.getName());
        }
        Assert.assertTrue(admins);
    }

    @Test(expected = AuthenticationFailedException.class)
    public void testWrongServiceAccountPasswordRefused() throws Exception {
        Assume.assumeTrue("slapd could not be started", started);
        // The wrong service password must make authenticate throw AuthenticationFailedException,
        // which the test annotation expects.
        new ActiveDirectoryQueryHelper(config("wrong")).authenticate("corp.example");
    }
}
