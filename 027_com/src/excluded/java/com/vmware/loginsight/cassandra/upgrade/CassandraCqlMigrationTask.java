/*
 * Runs a block of CQL text as separate statements, one by one, on a client bound to the configured
 * keyspace. The text is split on semicolons and blank pieces are dropped. Each statement then
 * executes while the client's schema metadata setting is turned off, and the setting is turned
 * back on after the last one has run.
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

    public void setCqlStatement(String cqlStatement)
    {
        this.cqlStatement = cqlStatement;
    }

    public String getCqlStatement()
    {
        return this.cqlStatement;
    }

    @Override
    public CassandraClient getCassandraClient() {
        return CassandraClient.builder().setKeyspace(getKeyspace()).build();
    }

    private List<String> getSplitStatements()
    {
        List<String> splitStatements = new ArrayList<String>();
        // Splits on every semicolon and the whitespace after it, wherever it occurs; e.g. "a; ;b;"
        // yields "a", "", "b", and the empty piece is discarded below.
        String[] statements = getCqlStatement().split(";\\s*");
        for (String statement : statements)
        {
            String trimmedStatement = statement.trim();
            if (trimmedStatement.length() > 0)
            {
                splitStatements.add(trimmedStatement);
            }
        }

        return splitStatements;
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        // Statements run in their original order, and the loop stops at the first one that throws.
        client.setSchemaMetadataEnabled(false);
        for (String statement : getSplitStatements())
        {
            client.execute(statement);
        }
        client.setSchemaMetadataEnabled(true);
    }
}
