/*
 * Base for DAOs of user-owned content: fixes the logdb keyspace, QUORUM levels and retry policies,
 * and turns owners and content ids into the UUIDs stored as keys.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.commons.db.data.User;

import java.util.UUID;

public abstract class UserContentDAO<T extends UserContentDO> extends CassandraClient {

	protected static final UUID SHARED_USER_UUID = new UUID(0L, 0L);

	public UserContentDAO() {
		super("logdb", ConsistencyLevel.QUORUM,
				ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM,
				Policies.defaultRetryPolicy(),
				new TimedDowngradingConsistencyRetryPolicy(),
				Policies.defaultRetryPolicy());
	}

	/**
	 * Falls back to SHARED_USER_UUID when the user or its UUID is null, so ownerless content is
	 * filed under one shared id.
	 */
	protected UUID getOwnerUuid( User nullableUser) {
		if( nullableUser == null) {
			return SHARED_USER_UUID;
		}

		if (nullableUser.getUuid() == null) {
			return SHARED_USER_UUID;
		}

		return nullableUser.getUuid();
	}

	protected UUID convertOwnerId(UserDO userDO) {
		// The int id fills the low 64 bits with zero high bits: id 42 gives
		// 00000000-0000-0000-0000-00000000002a.
		return userDO == null ? SHARED_USER_UUID : new UUID(0L, userDO.getId());
	}

	protected UUID convertContentId(T userContentDO) {
		return new UUID(0L, userContentDO.getId());
	}

}
