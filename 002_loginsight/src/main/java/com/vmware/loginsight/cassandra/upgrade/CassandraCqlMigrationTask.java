/*
 * Runs a script of CQL statements one at a time, in order, on a client bound to the task's
 * keyspace. The script is cut into statements, each is logged, then executed. A failing statement
 * stops the loop with the earlier ones already applied, and the base class may then rerun the
 * whole script.
 */
package com.vmware.loginsight.cassandra.upgrade;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class CassandraCqlMigrationTask extends CassandraMigrationTask {

    private static final Logger logger = CustomLogger.getLogger(CassandraCqlMigrationTask.class);

    private String cqlStatement;

    public void setCqlStatement(String cqlStatement) {
        this.cqlStatement = cqlStatement;
    }

    public String getCqlStatement() {
        return cqlStatement;
    }

    /**
     * Builds the same keyspace-bound client as the base class, but with public visibility.
     */
    @Override
    public CassandraClient getCassandraClient() {
        return new CassandraClient(getKeyspace());
    }

    private List<String> getSplitStatements() {
        ArrayList<String> splitStatements = new ArrayList<String>();
        // The split is at each semicolon plus any whitespace after it. For example "a;\n;b;"
        // yields "a", "" and "b", and the empty piece is dropped by the length check below.
        for (String statement : getCqlStatement().split((";\\s*"))) {
            statement = statement.trim();
            if (statement.length() > 0) {
                splitStatements.add(statement);
            }
        }
        return splitStatements;
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        for (String statement : getSplitStatements()) {
            logger.info("Executing CQL statement: " + statement);
            client.execute(statement);
        }
    }
}
