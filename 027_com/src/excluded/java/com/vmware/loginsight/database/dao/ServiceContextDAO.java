/*
 * Keeps short-lived string values per service id and key in a table whose keyspace and name the
 * caller chooses. A row is addressed by id and key together. Writes carry a time-to-live, so
 * entries vanish after a week unless rewritten, and reads return an empty string when nothing is
 * stored.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.vmware.loginsight.CassandraDriverProfiles;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;

import java.util.Iterator;

public class ServiceContextDAO extends CassandraClient {
    private static final CassandraDSL.Column SERVICE_ID = new CassandraDSL.Column("id");
    private static final CassandraDSL.Column KEY = new CassandraDSL.Column("key");
    private static final CassandraDSL.Column VALUE = new CassandraDSL.Column("value");

    private final CassandraDSL.Table SERVICE_CONTEXT_TBL;

        /**
         * 604800 seconds is 7 × 24 × 3600, one week.
         */
        private static int TIME_TO_LIVE_SECS = 604800;

    /**
     * The table is built per instance from the given name, so one class can serve any table with
     * id, key and value columns; reads use the TIMED_DOWNGRADING profile.
     */
    public ServiceContextDAO(String keyspace, String tableName) {
        super(CassandraClient.builder()
                .setKeyspace(keyspace)
                .setReadProfile(CassandraDriverProfiles.TIMED_DOWNGRADING));
        this.SERVICE_CONTEXT_TBL = new CassandraDSL.Table(tableName,
                new CassandraDSL.Column[] {SERVICE_ID, KEY, VALUE});
    }

    public String getKeyValue(String serviceId, String key) throws CassandraException {
        ResultSet resultSet = select(VALUE).from(SERVICE_CONTEXT_TBL)
                .where(SERVICE_ID.eq(serviceId))
                .and(KEY.eq(key))
                .exec();
        Iterator<Row> iterator = resultSet.iterator();
        if (iterator.hasNext()) {
            Row row = iterator.next();
            // Only VALUE was selected, so it is read by column name; an expired or never-written
            // entry falls through to the empty string.
            return row.getString(VALUE.getName());
        }
        return "";
    }

    public void setKeyValue(String serviceId, String key, String value) throws CassandraException {
        // Writing an existing id and key replaces the value and restarts the one-week expiry.
        insert.into(SERVICE_CONTEXT_TBL, SERVICE_ID, KEY, VALUE)
                .values(serviceId, key, value)
                .usingTtl(TIME_TO_LIVE_SECS)
                .exec();
    }

    public void deleteKeyValue(String serviceId, String key) throws CassandraException {
        delete.from(SERVICE_CONTEXT_TBL)
                .where(SERVICE_ID.eq(serviceId))
                .and(KEY.eq(key))
                .exec();
    }
}
