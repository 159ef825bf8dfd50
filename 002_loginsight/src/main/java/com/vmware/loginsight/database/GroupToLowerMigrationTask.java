/*
 * Lower-cases stored directory group data as a Cassandra migration step. migrationTask first runs
 * toLowerGroups on the group DAO, then toLowerUserDirectoryGroups on a new RBACUserDAO, so groups
 * are converted before the users' group references.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class GroupToLowerMigrationTask extends CassandraMigrationTask {

	private static final Logger logger = CustomLogger.getLogger(GroupToLowerMigrationTask.class);
	/**
	 * The same DAO instance is returned by getCassandraClient and used by migrateDirectoryGroups.
	 */
	private final RBACADGroupDAO cassandraClient = new RBACADGroupDAO();
	
	@Override
	public CassandraClient getCassandraClient() {
		return cassandraClient;
	}

	@Override
	protected void migrationTask(CassandraClient client) throws Exception {
		migrateDirectoryGroups(client);
		migrateUserDirectoryGroups(client);
	}

	protected void migrateUserDirectoryGroups(CassandraClient client) throws CassandraException {
		RBACUserDAO userDao = new RBACUserDAO();
		userDao.toLowerUserDirectoryGroups();
	}
	
	protected void migrateDirectoryGroups(CassandraClient client) throws Exception {
		cassandraClient.toLowerGroups();
	}
}
