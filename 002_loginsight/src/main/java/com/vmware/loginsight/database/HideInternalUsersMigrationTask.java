/*
 * Marks existing users as internal when the user name starts with VCOPS_ and their user-specific
 * capabilities contain the INVENTORY capability, then logs how many users matched.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

public class HideInternalUsersMigrationTask extends CassandraMigrationTask {

	private static final Logger logger = CustomLogger.getLogger(HideInternalUsersMigrationTask.class);
	
	@Override
	protected void migrationTask(CassandraClient client) throws Exception {
		RBACUserDAO userDAO = new RBACUserDAO();
		int count = 0;
		// Both conditions must hold: a user named VCOPS_x without INVENTORY, or an INVENTORY user
		// with another prefix, is left unchanged and not counted.
		for (RBACUser user : userDAO.getAllUsersNoStatus()) {
			if (user.getUserName().startsWith("VCOPS_") && user.getUserSpecificCapabilities().contains(Capability.fromId("INVENTORY"))) {
				user.setInternal(true);
				count++;
			}
		}
		logger.info(String.format("Migrated %d internal users.", count));
	}
}
