/*
 * Runs MigrateDuplicatedDataToOldFormat.runContentPackMigration as a migration step, ignoring the
 * supplied client and keyspace, and wraps any failure in CustomChangeException.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.codecs.MigrateDuplicatedDataToOldFormat;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;

import liquibase.exception.CustomChangeException;

/**
 * Migrates content packs back to the old format.
 */
public class MigrateContentPacksToOldFormat extends CassandraMigrationTask
{
    @Override
    protected void migrationTask(CassandraClient client) throws Exception
    {
        try
        {
            // This is a static call, so each retry by the inherited execute runs the whole content
            // pack migration again.
            MigrateDuplicatedDataToOldFormat.runContentPackMigration();
        }
        catch (Exception e)
        {
            throw new CustomChangeException(e);
        }
    }
}
