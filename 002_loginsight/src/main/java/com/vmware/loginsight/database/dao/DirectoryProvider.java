/*
 * A directory source: it looks up the groups of a user, or the groups under a base, within a
 * domain, and reports its default domain, whether it is available and its AuthenticationMethod;
 * DirectoryManager creates instances through its factory.
 */
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.rbac.RBACException;

import java.util.Collection;

public interface DirectoryProvider {

    Collection<Group> queryUserGroups(String username, String domain)
            throws RBACException;

    Collection<Group> queryGroups(String base, String domain)
            throws RBACException;

    String getDefaultDomain();

    boolean isDirectoryAvailable();

    AuthenticationMethod getAuthenticationMethod();
}
