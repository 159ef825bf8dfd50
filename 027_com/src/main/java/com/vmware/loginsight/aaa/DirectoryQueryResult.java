/*
 * Pairs a directory user with the groups it belongs to, as one query result; both fields are set
 * once and shown by toString.
 */
package com.vmware.loginsight.aaa;

import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;

import java.util.Collection;

public class DirectoryQueryResult {
    public final User user;
    public final Collection<Group> groups;
    
    public DirectoryQueryResult(User user, Collection<Group> groups) {
        this.user = user;
        this.groups = groups;
    }

    @Override
    public String toString() {
        return "user=(" + user + "); groups=" + groups;
    }
}
