package com.vmware.loginsight.aaa.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.Authenticator;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.daemon.upgrade.UpgradeManager;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local logins through the Authenticator against the Cassandra node on loopback
 * (build/cassandra/run.sh), after the program's migrations have made the schema.
 */
public class LocalLoginCassandraTest {

    @BeforeClass
    public static void migrate() throws Exception {
        Path installRoot = Files.createTempDirectory("install");
        Path migrations = Paths.get("002_loginsight", "application", "etc", "migrations");
        try (Stream<Path> files = Files.walk(migrations)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = installRoot.resolve(Paths.get("application", "etc", "migrations")).resolve(migrations.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        // The changelogs give each user a dashboard group from the default dashboard files of 027.
        for (String dashboards : new String[] {"default-user-dashboard.json", "default-shared-dashboard.json"}) {
            Files.copy(Paths.get("027_com", "application", "etc", dashboards), installRoot.resolve(Paths.get("application", "etc", dashboards)));
        }
        System.setProperty("LOGINSIGHT_HOME", installRoot.toString());
        FileManager.resetInstallationRootDirLocation(installRoot.toString());
        new File(installRoot.toFile(), "projects/cidata").mkdirs();
        CassandraUtil.instance().setCassandraConfig(new CassandraConfig());
        UpgradeManager.ensureCassandraUpToDate();
    }

    @Test
    public void rightPasswordInWrongPasswordAndLockedUserOutCapabilityDecides() throws Exception {
        String active = "user-" + UUID.randomUUID();
        String locked = "locked-" + UUID.randomUUID();
        RBACUserDAO dao = new RBACUserDAO();
        dao.createLocalUser(active, new TinySet<RBACGroup>(), active + "@localhost", "Secret-123!", UserAuthStatus.ACTIVE);
        dao.createLocalUser(locked, new TinySet<RBACGroup>(), locked + "@localhost", "Secret-123!", UserAuthStatus.LOCKED_NO_LOGIN);
        Authenticator authenticator = new Authenticator(new AuthenticationConfig());

        User user = authenticator.authenticate(new AuthenticationRequest(active, "Secret-123!"));
        assertEquals(active, user.getUserName());
        // Without a role the user's session may not administer; granted the capability, it may.
        RBACUser rbacUser = dao.getUser(user.getUuid());
        assertFalse(new Session(rbacUser, 60).hasCapability(Capability.editAdmin));
        rbacUser.addCapability(Capability.editAdmin);
        assertTrue(new Session(dao.getUser(user.getUuid()), 60).hasCapability(Capability.editAdmin));
        try {
            authenticator.authenticate(new AuthenticationRequest(active, "wrong-password"));
            fail("wrong password accepted");
        } catch (AuthenticationFailedException expected) {
            assertEquals("Invalid username or password.", expected.getMessage());
        }
        try {
            authenticator.authenticate(new AuthenticationRequest(locked, "Secret-123!"));
            fail("locked user accepted");
        } catch (AuthenticationFailedException expected) {
            assertEquals("Account is locked", expected.getMessage());
        }
    }
}
