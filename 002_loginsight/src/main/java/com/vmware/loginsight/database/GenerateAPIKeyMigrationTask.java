/*
 * Generates an API key for each user that has none and logs how many were generated.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

public class GenerateAPIKeyMigrationTask extends CassandraMigrationTask {

    private static final Logger logger = CustomLogger.getLogger(GenerateAPIKeyMigrationTask.class);

    @Override
    protected CassandraClient getCassandraClient() {
        // Returns a new client on each call.
        return new CassandraClient();
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        int count = 0;
        for(RBACUser user: new RBACUserDAO().getAllUsers()) {
            // Users that already have a key keep it, so count equals the keys generated in this
            // run.
            if (user.getApiKey() == null) {
                user.generateApiKey();
                ++count;
            }
        }
        logger.info(String.format("Generated API keys for %d existing users.", count));
    }
}
