/*
 * Persists disabled-check records in a Cassandra table looked up by check name, each holding who
 * disabled the check and a time value. Writes reject an empty name or who and then insert one row;
 * removal deletes by name; reads select one row and turn it into a who/time pair, or an empty
 * Optional when no row matches. Every CassandraException is rethrown as
 * DisabledCheckStoreException.
 */
package com.vmware.loginsight.prodcheck.service;

import com.datastax.driver.core.ConsistencyLevel;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.policies.Policies;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.cassandra.TimedDowngradingConsistencyRetryPolicy;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;

import java.util.Optional;

public class DisabledChecksDatabase extends CassandraClient
        implements DisabledCheckStore {
    private static final CassandraDSL.Column CHECK_NAME = new CassandraDSL.Column("check_name");
    private static final CassandraDSL.Column WHO_DISABLED = new CassandraDSL.Column("who_disabled");
    private static final CassandraDSL.Column TIME = new CassandraDSL.Column("time");

    /**
     * Column order here must match the value order that writeDisable passes to insert: name, who,
     * time.
     */
    private static final CassandraDSL.Column[] ALL = { CHECK_NAME, WHO_DISABLED, TIME };

    private static final CassandraDSL.Table DISABLED_CHECKS_TABLE = new CassandraDSL.Table(
            "disabled_checks", ALL);

    /**
     * QUORUM is used for all three consistency levels; the middle retry policy is the timed
     * downgrading one, the other two are driver defaults.
     */
    public DisabledChecksDatabase() {
        super(null, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM, ConsistencyLevel.QUORUM,
            Policies.defaultRetryPolicy(), new TimedDowngradingConsistencyRetryPolicy(),
            Policies.defaultRetryPolicy());
    }

    public void writeDisable(String name, String who, long time)
            throws DisabledCheckStoreException {
        // Validation runs before any database call, so a rejected name or who never reaches
        // Cassandra.
        if (StringUtils.empty(name)) {
            throw new DisabledCheckStoreException(
                    "Cannot write empty check name");
        }
        if (StringUtils.empty(who)) {
            throw new DisabledCheckStoreException(
                    "Cannot write empty check who_disabled");
        }
        try {
            // The time is stored exactly as the caller passes it; no clock is read here.
            insert.into(DISABLED_CHECKS_TABLE, ALL)
                    .values(name, who, time).exec();
        } catch (CassandraException e) {
            throw new DisabledCheckStoreException(e);
        }
    }

    @Override
    public void removeDisable(String checkName)
            throws DisabledCheckStoreException {
        try {
            // There is no existence check, so removing a name with no record still issues the
            // delete.
            delete.from(DISABLED_CHECKS_TABLE)
                    .where(CHECK_NAME.eq(checkName)).exec();
        } catch (CassandraException e) {
            throw new DisabledCheckStoreException(e);
        }
    }

    public Optional<Pair<String, Long>> readDisabled(String checkName)
            throws DisabledCheckStoreException {
        // Only one matching row is taken; when nothing matches, the row stays null and the method
        // returns an empty Optional.
        Row row = null;
        try {
            row = select(ALL).from(DISABLED_CHECKS_TABLE)
                    .where(CHECK_NAME.eq(checkName)).one();
        } catch (CassandraException e) {
            throw new DisabledCheckStoreException(e);
        }
        if (row == null) {
            return Optional.empty();
        } else {
            // who_disabled becomes the pair's first element and time becomes its second.
            return Optional.of(new Pair<>(row.getString(WHO_DISABLED.getName()),
                    row.getLong(TIME.getName())));
        }
    }
}
