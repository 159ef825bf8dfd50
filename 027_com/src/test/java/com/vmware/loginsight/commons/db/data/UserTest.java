package com.vmware.loginsight.commons.db.data;

import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;

import org.junit.Assert;
import org.junit.Test;

public class UserTest {

    @Test
    public void testOnlyBootstrapAdminPassesWithoutRbacUser() {
        // A local user named admin without an RBAC user is not the built-in admin.
        User user = new User(AuthenticationMethod.DEFAULT, "admin", "pw", null, "", "", null, UserAuthStatus.ACTIVE);
        Assert.assertFalse(user.getCanEditCluster());
        Assert.assertTrue(User.ADMIN_USER.getCanEditCluster());
    }
}
