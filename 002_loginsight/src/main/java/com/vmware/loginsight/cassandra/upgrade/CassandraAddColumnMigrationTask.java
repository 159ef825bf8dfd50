/*
 * Adds one column to a Cassandra table only when a lookup in system_schema.columns finds no row
 * for it, so running the task again only logs that the column exists. If the ALTER fails, the same
 * lookup is repeated. A row found then means the column is present after all, and the failure is
 * only logged. No row means the error is rethrown to execute() in the base class.
 */
package com.vmware.loginsight.cassandra.upgrade;

import com.datastax.driver.core.ResultSet;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class CassandraAddColumnMigrationTask extends CassandraMigrationTask {

    private static final Logger logger = CustomLogger.getLogger(CassandraAddColumnMigrationTask.class);

    private String table;
    private String column;
    private String type;

    public void setTable(String table) {
        this.table = table;
    }

    public String getTable() {
        return table;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getColumn() {
        return column;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        // The keyspace comes from the base class and defaults to "logdb". Table, column and type
        // must be set before the task runs, since each is inserted into the query text as given.
        String queryColumn = String.format("select * from system_schema.columns where keyspace_name='%s' and table_name='%s' and column_name='%s'", getKeyspace(), getTable(), getColumn());
        ResultSet resultSet = client.execute(queryColumn);
        if(!resultSet.isExhausted()){
            // Column exist
            logger.info(String.format("Column %s already exists in table %s.%s.", getColumn(), getKeyspace(), getTable()));
        }else{
            try{
                // The type string is used verbatim as the CQL type, e.g. column "source" with type
                // "text" in keyspace logdb and table t gives "alter table logdb.t add source
                // text".
                String queryAlter = String.format("alter table %s.%s add %s %s", getKeyspace(), getTable(), getColumn(), getType());
                client.execute(queryAlter);
            }catch (CassandraException e){
                // This re-checks the schema rather than trusting the exception, so the ALTER
                // counts as failed only while the column is still absent.
                if(client.execute(queryColumn).isExhausted()){
                    throw e;
                }
                logger.info(String.format("Alter table failed: Assume that column %s already exists in table %s.%s.", getColumn(), getKeyspace(), getTable()), e);
            }
        }
    }
}
