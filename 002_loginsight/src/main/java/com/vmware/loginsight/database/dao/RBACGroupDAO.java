/*
 * Reads and creates RBAC group rows in the group table. A group_index table, defined with a bucket
 * column and a count of 20, lists every group id. getAllGroups scans the index and runs one point
 * query per id in parallel, while getGroups fetches a given collection with one IN query. Both
 * optionally add the users column and then pick the RBACGroupDO constructor that matches the
 * columns read. createGroup writes the group row and its index entry together.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.DataType;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class RBACGroupDAO extends RBACDAO {

    private static final int BUCKET_COUNT = 20;

    private static final CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataType.cint());
    public static final CassandraDSL.Column GROUP_ID = new CassandraDSL.Column("group_id", DataType.uuid());

    public static final CassandraDSL.Table GROUP_INDEX = new CassandraDSL.Table("group_index", BUCKET, BUCKET_COUNT, GROUP_ID);

    public RBACGroupDAO() {
        super();
    }

    public RBACGroupDAO(List<DirectoryProvider> directoryProviders) {
        super(directoryProviders);
    }

    public RBACGroupDAO(DirectoryProvider directoryProvider) {
        super(directoryProvider);
    }

    public RBACGroupDAO(RBACDAO rbacdao) {
        super(rbacdao);
    }

    public List<RBACGroup> getAllGroups() throws CassandraException {
        return getAllGroups(false);
    }

    public List<RBACGroup> getAllGroups(boolean includeUsers) throws CassandraException {
        final List<Statement> selectStatements = new LinkedList<>();
        // The column list is built up as a string. With includeUsers true it becomes "select id,
        // name, description, capabilities, data_sets, required, users from group where id = ?", so
        // users is column 6.
        String query = "select id, name, description, capabilities, data_sets, required";
        if (includeUsers) {
            query += ", users";
        }
        query += " from group where id = ?";
        for (Row row: select(GROUP_ID).from(GROUP_INDEX).exec()) {
            selectStatements.add(bindStatement(query, row.getUUID(0)));
        }
        // getUninterruptibly waits for all the parallel reads, and the combined rows are then read
        // in one pass.
        final ResultSet results = executeParallelAsync(selectStatements).getUninterruptibly();
        final List<RBACGroup> groups = new ArrayList<>();
        for (Row row: results) {
            if (includeUsers) {
                groups.add(new RBACGroupDO(this, row.getUUID(0), row.getString(1), row.getString(2), row.getSet(3, String.class), row.getSet(4, UUID.class), row.getBool(5), row.getSet(6, UUID.class)));
            } else {
                groups.add(new RBACGroupDO(this, row.getUUID(0), row.getString(1), row.getString(2), row.getSet(3, String.class), row.getSet(4, UUID.class), row.getBool(5)));
            }
        }
        return groups;
    }

    public RBACGroup getGroup(UUID uuid) throws CassandraException {
        // A single group is always fetched with its users, unlike the collection form, which
        // leaves them out by default.
        List<RBACGroup> groups = getGroups(new TinySet<>(uuid), true);
        if (groups.isEmpty())
            return null;
        return groups.get(0);
    }

    public List<RBACGroup> getGroups(Collection<UUID> uuids) throws CassandraException {
        return getGroups(uuids, false);
    }

    public List<RBACGroup> getGroups(Collection<UUID> uuids, boolean includeUsers) throws CassandraException {
        // An empty collection returns a new empty list without touching the store, which is what
        // lets RBACADGroupDO.getGroups with no links avoid a query.
        if (uuids.isEmpty()) {
            return new ArrayList<>();
        }
        String query = "select id, name, description, capabilities, data_sets, required";
        if (includeUsers) {
            query += ", users";
        }
        query += " from group where id in ?";
        // The ids are copied into a list to bind to the IN marker. Missing ids give no rows, so
        // the result can be shorter than uuids.
        final ResultSet results = executeRead(query, new ArrayList<>(uuids));
        final List<RBACGroup> groups = new ArrayList<>(uuids.size());
        for (Row row: results) {
            if (includeUsers) {
                groups.add(new RBACGroupDO(this, row.getUUID(0), row.getString(1), row.getString(2), row.getSet(3, String.class), row.getSet(4, UUID.class), row.getBool(5), row.getSet(6, UUID.class)));
            } else {
                groups.add(new RBACGroupDO(this, row.getUUID(0), row.getString(1), row.getString(2), row.getSet(3, String.class), row.getSet(4, UUID.class), row.getBool(5)));
            }
        }
        return groups;
    }

    /**
     * The new group's id comes from the RBACGroupDO it builds. The insert stores capabilities as
     * their id strings and data sets as their UUIDs. The group row and the index entry are sent in
     * one execute, and errors reach the caller as CassandraException.
     */
    public RBACGroup createGroup(final String name, final String description, final Set<Capability> capabilities, final Set<RBACDataSet> dataSets) throws CassandraException {
        final Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }
        final RBACGroup group = new RBACGroupDO(this, name, description, capabilities, dataSetIds);
        final Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        final List<Statement> statements = new ArrayList<>();
        statements.add(bindStatement("insert into group (id, name, description, capabilities, data_sets) values (?, ?, ?, ?, ?)", group.getId(), name, description, capabilityIds, dataSetIds));
        statements.add(insert.into(GROUP_INDEX, GROUP_ID).values(group.getId()).bind());
        execute(statements);
        return group;
    }

}
