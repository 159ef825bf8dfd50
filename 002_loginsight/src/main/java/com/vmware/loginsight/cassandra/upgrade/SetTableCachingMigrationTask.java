/*
 * Sets the caching option on one named table, or on every table of the keyspace when no table is
 * set. For each target table, the caching map is turned into JSON with Gson. Its double quotes
 * become single quotes to form a CQL map literal, and one ALTER TABLE is issued per table.
 */
package com.vmware.loginsight.cassandra.upgrade;

import com.datastax.driver.core.Row;
import com.google.gson.Gson;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class SetTableCachingMigrationTask extends CassandraMigrationTask {

    private static final Logger logger = CustomLogger.getLogger(SetTableCachingMigrationTask.class);

    /**
     * Used for any instance whose map is not replaced by setCaching, so all such instances share
     * this one map.
     */
    public static final Map<String, String> DEFAULT_CACHING;
    static {
        DEFAULT_CACHING = new HashMap<String, String>();
        DEFAULT_CACHING.put("keys", "ALL");
        DEFAULT_CACHING.put("rows_per_partition", "NONE");
    }

    private String table = null;
    private Map<String, String> caching = DEFAULT_CACHING;

    public String getTable() {
        return table;
    }
    public void setTable(String table) {
        this.table = table;
    }

    public Map<String, String> getCaching() {
        return caching;
    }
    public void setCaching(Map<String, String> caching) {
        this.caching = caching;
    }

    @Override
    protected void migrationTask(CassandraClient client) throws Exception {
        List<String> tables;

        // apply the caching setting to all tables in the keyspace if a table isn't specified
        if (StringUtils.empty(getTable())) {
            tables = new ArrayList<String>();
            // The keyspace is passed as a bound value, not inserted into the query text.
            for (Row row : client.execute("select table_name from system_schema.tables where keyspace_name = ?", getKeyspace())) {
                tables.add(row.getString(0));
            }
        }
        else {
            tables = Arrays.asList(getTable());
        }

        for (String table : tables) {
            Gson gson = new Gson();
            String json = gson.toJson(getCaching());
            // For example {"keys":"ALL","rows_per_partition":"NONE"} becomes
            // {'keys':'ALL','rows_per_partition':'NONE'}. Entry order follows the map's iteration
            // order.
            json = json.replace('"', '\'');
            logger.info(String.format("Updating caching for %s.%s to %s", getKeyspace(), table, json));
            // A failure stops at the current table. A retry by the base class starts over from the
            // first table and sets the same value again on tables already done.
            client.execute(String.format("alter table %s.%s with caching = %s", getKeyspace(), table, json));
        }
    }
}
