/*
 * Base for per-user content stores in the logdb keyspace that turns users and content objects into
 * UUID keys. A missing owner maps to one shared owner id, and numeric ids are placed in the low 64
 * bits of a UUID.
 */
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.commons.db.data.User;

import java.util.UUID;

public abstract class UserContentDAO<T extends UserContentDO> extends CassandraClient {

    protected final static UUID SHARED_USER_UUID = new UUID(0, 0);

    public UserContentDAO() {
        super(builder()
                .setKeyspace("logdb")
                .setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING));
    }

    /**
     * Both a null user and a user without a UUID map to the shared owner.
     */
    protected UUID getOwnerUuid(User nullableUser) {
        if (nullableUser == null) {
            return SHARED_USER_UUID;
        } else if (nullableUser.getUuid() == null) {
            return SHARED_USER_UUID;
        } else {
            return nullableUser.getUuid();
        }
    }

    protected UUID convertOwnerId(UserDO userDO) {
        // Example: a userDO with id 42 gives UUID 00000000-0000-0000-0000-00000000002a; a null
        // userDO gives the shared owner.
        return (userDO == null ? SHARED_USER_UUID : new UUID(0L, userDO.getId()));
    }

    protected UUID convertContentId(T userContentDO) {
        // Same packing as convertOwnerId, but a null argument is not handled here.
        return new UUID(0, userContentDO.getId());
    }

}
