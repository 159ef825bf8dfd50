/*
 * Checks local password logins through the Authenticator against Cassandra. A user created as
 * active signs in with its password and is refused with a wrong one, and a user created locked is
 * refused even with the right password. The test also checks that a session's administer
 * capability follows the user's capabilities. The schema is migrated once for the class before the
 * test creates its users.
 */
package com.vmware.loginsight.aaa.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.Authenticator;
import com.vmware.loginsight.api.Session;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.database.dao.RBACUserDAOCassandraTest;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Local logins through the Authenticator against the Cassandra node on loopback
 * (build/cassandra/run.sh), after the program's migrations have made the schema.
 */
public class LocalLoginCassandraTest {

    @BeforeClass
    public static void migrate() throws Exception {
        RBACUserDAOCassandraTest.migrate();
    }

    @Test
    public void rightPasswordInWrongPasswordAndLockedUserOutCapabilityDecides() throws Exception {
        // Random UUID suffixes keep the names from colliding with users left in the same Cassandra
        // by earlier runs.
        String active = "user-" + UUID.randomUUID();
        String locked = "locked-" + UUID.randomUUID();
        RBACUserDAO dao = new RBACUserDAO();
        dao.createLocalUser(active, new TinySet<RBACGroup>(), active + "@localhost", "Secret-123!", UserAuthStatus.ACTIVE);
        dao.createLocalUser(locked, new TinySet<RBACGroup>(), locked + "@localhost", "Secret-123!", UserAuthStatus.LOCKED_NO_LOGIN);
        // A default configuration with no directory settings filled in, used here for local
        // logins.
        Authenticator authenticator = new Authenticator(new AuthenticationConfig());

        User user = authenticator.authenticate(new AuthenticationRequest(active, "Secret-123!"));
        assertEquals(active, user.getUserName());
        // Without a role the user's session may not administer; granted the capability, it may.
        RBACUser rbacUser = dao.getUser(user.getUuid());
        assertFalse(new Session(rbacUser, 60).hasCapability(Capability.editAdmin));
        rbacUser.addCapability(Capability.editAdmin);
        // Built from a fresh read of the user by its UUID, not from the rbacUser object changed
        // above.
        assertTrue(new Session(dao.getUser(user.getUuid()), 60).hasCapability(Capability.editAdmin));
        try {
            authenticator.authenticate(new AuthenticationRequest(active, "wrong-password"));
            fail("wrong password accepted");
        } catch (AuthenticationFailedException expected) {
            // A wrong password gets the generic text, which does not say whether the name or the
            // password was wrong.
            assertEquals("Invalid username or password.", expected.getMessage());
        }
        try {
            authenticator.authenticate(new AuthenticationRequest(locked, "Secret-123!"));
            fail("locked user accepted");
        } catch (AuthenticationFailedException expected) {
            // A locked account is refused with its own message even though its password is right.
            assertEquals("Account is locked", expected.getMessage());
        }
    }
}
