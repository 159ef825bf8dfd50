/*
 * Runs WebhookDAO.migrateOldWebhooks as a migration step. The same WebhookDAO instance is what
 * getCassandraClient reports as the task's client.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.database.dao.WebhookDAO;

public class WebhooksMigrationTask extends CassandraMigrationTask {
    private final WebhookDAO cassandraClient = new WebhookDAO();

    @Override
    public CassandraClient getCassandraClient() {
        return cassandraClient;
    }

    @Override
    protected void migrationTask(CassandraClient cassandraClient) throws Exception {
        // The parameter shares the field's name, so this. is what selects the WebhookDAO field
        // rather than the passed-in client.
        this.cassandraClient.migrateOldWebhooks();
    }
}
