/*
 * Builds a temporary install root from the etc trees of two modules, points the application at it
 * and brings the Cassandra schema up to date once for the class. Each test then writes users
 * through RBACUserDAO and checks them by reading them back. User names carry a random UUID, so
 * runs against the same database do not collide on names.
 */
package com.vmware.loginsight.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.daemon.upgrade.UpgradeManager;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the changelogs on the Cassandra node .ci/run starts on loopback (build/cassandra/run.sh),
 * then stores one local user through RBACUserDAO and reads it back. Other Cassandra tests start
 * from migrate().
 */
public class RBACUserDAOCassandraTest {

    @BeforeClass
    public static void migrate() throws Exception {
        // The install root holds application/etc (the changelogs of 002, the settings of 027); its
        // data directory is a new temp one.
        Path installRoot = Files.createTempDirectory("install");
        // Both module paths are relative, so the test must run from the directory that holds them.
        for (String part : new String[] {"002_loginsight", "027_com"}) {
            Path etc = Paths.get(part, "application", "etc");
            try (Stream<Path> files = Files.walk(etc)) {
                // Files.walk lists a directory before its contents, so each folder exists before a
                // file is copied into it.
                for (Path file : (Iterable<Path>) files::iterator) {
                    // The etc folder itself relativizes to an empty path and so maps onto
                    // application/etc of the install root.
                    Path target = installRoot.resolve(Paths.get("application", "etc")).resolve(etc.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        // The copy is made without REPLACE_EXISTING, so a file present in both
                        // trees throws FileAlreadyExistsException.
                        Files.copy(file, target);
                    }
                }
            }
        }
        System.setProperty("LOGINSIGHT_HOME", installRoot.toString());
        // Another test in this JVM may have fixed the install root already.
        FileManager.resetInstallationRootDirLocation(installRoot.toString());
        new File(installRoot.toFile(), "projects/cidata").mkdirs();
        CassandraUtil.instance().setCassandraConfig(new CassandraConfig());
        // Runs last, once the install root, its data folder and the Cassandra config are in place.
        UpgradeManager.ensureCassandraUpToDate();
    }

    @Test
    public void storesAndReadsBackUser() throws Exception {
        RBACUserDAO dao = new RBACUserDAO();
        String userName = "user-" + UUID.randomUUID();
        RBACUser created = dao.createLocalUser(userName, new TinySet<RBACGroup>(), userName + "@localhost",
                "Secret-123!", UserAuthStatus.ACTIVE);

        RBACUser read = dao.getUser(created.getId());
        assertNotNull(read);
        assertEquals(userName, read.getUserName());
        // Authenticating with the name and password given at creation must return the same id.
        assertEquals(created.getId(), dao.authenticateLocalUser(userName, "Secret-123!", false).getId());
    }

    @Test
    public void createsLocalUserWithUpnAndKeepsPasswordHistory() throws Exception {
        RBACUserDAO dao = new RBACUserDAO();
        String userName = "upn-" + UUID.randomUUID();
        User user = new User(AuthenticationMethod.DEFAULT, userName, "Secret-123!", userName + "@localhost", "",
                userName + "@example.com", null, UserAuthStatus.ACTIVE);
        user.setUuid(UUID.randomUUID());
        RBACUser created = dao.createUsers(Collections.singletonList(user), false).get(0);
        assertEquals(userName + "@localhost", created.getEmail());

        RBACUser read = dao.getUser(created.getId());
        read.setPassword("Changed-456!", false);
        List<String> history = new ArrayList<>();
        read.checkPassword("Other-789!", false, history);
        // After one password change, checking a different password must add exactly one entry to
        // the list passed in.
        assertEquals(1, history.size());
    }

    @Test
    public void deletesAdUserWithItsAuthRows() throws Exception {
        RBACUserDAO dao = new RBACUserDAO();
        String userName = "ad-" + UUID.randomUUID();
        String upn = userName + "@example.com";
        RBACUser created = dao.createAdUser(userName, "example.com", upn, upn);
        created.delete();

        // Each IN list pairs a key with an empty string, so rows keyed by the name, by the upn or
        // by both are all matched; a count of zero means the delete removed every one of them.
        assertEquals(0, dao.executeRead("select id from user_auth where type = ? and user_name in (?, ?) and domain = ? "
                + "and upn in (?, ?)", AuthenticationMethod.ACTIVE_DIRECTORY.getValue(), userName, "", "example.com",
                "", upn).all().size());
    }
}
