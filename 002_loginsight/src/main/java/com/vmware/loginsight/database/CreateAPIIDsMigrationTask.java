/*
 * Gives every user without an API id a random UUID string, building one update statement per such
 * user and executing them together as one list.
 */
package com.vmware.loginsight.database;

import com.datastax.driver.core.SimpleStatement;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Migration task for API ID
 */
public class CreateAPIIDsMigrationTask extends CassandraMigrationTask {
    
    @Override
    public CassandraClient getCassandraClient() {
        // Returns a fresh client on each call.
        return new CassandraClient();
    }
    
    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        List<Statement> batch = new ArrayList<>();
        for(RBACUser user: new RBACUserDAO().getAllUsers()) {
            // Users that already have an id keep it.
            if (user.getApiId() == null) {
                String apiId = UUID.randomUUID().toString();
                batch.add(new SimpleStatement("update user set api_id = ? where id = ?", apiId, user.getId()));
            }
        }
        // No execute call happens when every user already has an id.
        if (!batch.isEmpty()) {
            client.execute(batch);
        }
    }
}
