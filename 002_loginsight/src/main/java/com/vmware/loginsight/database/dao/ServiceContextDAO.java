/*
 * Keeps string values keyed by a service id and a key in a Cassandra table whose keyspace and
 * table name the caller picks, with lookup, expiring write and delete.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;

public class ServiceContextDAO extends CassandraClient {

    private static final CassandraDSL.Column SERVICE_ID = new CassandraDSL.Column("id");
    private static final CassandraDSL.Column KEY = new CassandraDSL.Column("key");
    private static final CassandraDSL.Column VALUE = new CassandraDSL.Column("value");
    private final CassandraDSL.Table SERVICE_CONTEXT_TBL;
    /**
     * 604800 seconds: seven days of 86400 seconds each.
     */
    private static int TIME_TO_LIVE_SECS = 24*60*60*7; // 1 week

    public ServiceContextDAO(String keyspace, String tableName) {
        super(
                keyspace,
                ConsistencyLevel.QUORUM,
                ConsistencyLevel.QUORUM,
                ConsistencyLevel.QUORUM,
                Policies.defaultRetryPolicy(),
                new TimedDowngradingConsistencyRetryPolicy(),
                Policies.defaultRetryPolicy()
        );
        // The table is per instance because its name comes from the constructor, while every
        // instance shares the three columns.
        SERVICE_CONTEXT_TBL = new CassandraDSL.Table(tableName, new CassandraDSL.Column[]{SERVICE_ID, KEY, VALUE});
    }

    /**
     * Returns the value of the first row found, or an empty string when none matches, so a caller
     * cannot tell a missing key from a stored empty value.
     */
    public String getKeyValue(String serviceId, String key) throws CassandraException {
        ResultSet resultSet = select(VALUE).from(SERVICE_CONTEXT_TBL).where(SERVICE_ID.eq(serviceId)).and(KEY.eq(key)).exec();
        for (Row row: resultSet) {
            return row.getString(VALUE.getName());
        }
        return "";
    }

    public void setKeyValue(String serviceId, String key, String value) throws CassandraException {
        // Every write, including a rewrite of an existing key, carries the one-week TTL, so a
        // value expires a week after its most recent set.
        insert.into(SERVICE_CONTEXT_TBL, SERVICE_ID, KEY, VALUE)
                .values(serviceId, key, value)
                .usingTtl(TIME_TO_LIVE_SECS).exec();
    }

    public void deleteKeyValue(String serviceId, String key) throws CassandraException {
        delete.from(SERVICE_CONTEXT_TBL).where(SERVICE_ID.eq(serviceId)).and(KEY.eq(key)).exec();
    }

}
