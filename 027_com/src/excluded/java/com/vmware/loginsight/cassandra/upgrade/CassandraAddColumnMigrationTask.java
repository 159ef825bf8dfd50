/*
 * Adds one column to a Cassandra table as a migration step, using the keyspace, table, column and
 * CQL type supplied through setters. It first queries system_schema.columns for the column and may
 * return early based on that result. Otherwise it issues an ALTER TABLE; a CassandraException from
 * it is rethrown unless the column is listed when queried again, so the step completes only with
 * the column in place. Retrying on server errors comes from the inherited execute.
 */
package com.vmware.loginsight.cassandra.upgrade;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class CassandraAddColumnMigrationTask extends CassandraMigrationTask {

    private String table;
    private String column;
    /**
     * Inserted verbatim after the column name in the ALTER statement, so it must be a valid CQL
     * type such as "int" or "map<text, text>".
     */
    private String type;

    public void setTable(String table) {
        this.table = table;
    }

    public String getTable() {
        return this.table;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getColumn() {
        return this.column;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        // All three identifiers are formatted straight into the query text, so they must be plain
        // names without quotes.
        String queryColumn = String.format("select * from system_schema.columns where keyspace_name='%s' and table_name='%s' and column_name='%s'", getKeyspace(), getTable(), getColumn());
        ResultSet resultSet = client.execute(queryColumn);
        if (resultSet.one() != null) {
            logger.info(String.format("Column %s already exists in table %s.%s.", getColumn(), getKeyspace(), getTable()));
            return;
        }

        try {
            // Example: keyspace "ks", table "t", column "c" and type "text" give "alter table ks.t
            // add c text".
            String queryAlter = String.format("alter table %s.%s add %s %s", getKeyspace(), getTable(), getColumn(), getType());
            client.execute(queryAlter);
        }
        catch (CassandraException e) {
            if (client.execute(queryColumn).one() == null) {
                throw e;
            }
            // assume the column already exists
            logger.info(String.format("Alter table failed: Assume that column %s already exists in table %s.%s.", getColumn(), getKeyspace(), getTable()), e);
        }
    }

    private static final Logger logger = CustomLogger.getLogger(CassandraAddColumnMigrationTask.class);
}
