/*
 * Reads and creates RBAC group rows in Cassandra. A group_index table lists every group id:
 * getAllGroups scans it and fetches each row in parallel, while getGroups fetches known ids with
 * one IN query. Both build RBACGroupDO objects. They pick the constructor that takes a users set
 * only when includeUsers adds the users column to the select. createGroup writes the row and its
 * index entry in one execute call.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.datastax.oss.driver.api.core.type.DataTypes;
import com.datastax.oss.driver.internal.core.cql.ResultSets;
import com.datastax.oss.driver.internal.core.util.concurrent.CompletableFutures;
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

public class RBACGroupDAO
        extends RBACDAO
{
    /**
     * The index table is declared with an int bucket column and this count, beside the group id
     * column.
     */
    private final static int BUCKET_COUNT = 20;
    private final static CassandraDSL.Column BUCKET = new CassandraDSL.Column("bucket", DataTypes.INT);

    public final static CassandraDSL.Column GROUP_ID = new CassandraDSL.Column("group_id", DataTypes.UUID);
    public final static CassandraDSL.Table GROUP_INDEX = new CassandraDSL.Table("group_index", BUCKET, BUCKET_COUNT, GROUP_ID);

    public RBACGroupDAO()
    {
        super();
    }

    public RBACGroupDAO(List<DirectoryProvider> directoryProviders)
    {
        super(directoryProviders);
    }

    public RBACGroupDAO(DirectoryProvider directoryProvider)
    {
        super(directoryProvider);
    }

    /**
     * Lets RBACADGroupDO build a group DAO from its own RBACDAO for lazy group loads.
     */
    public RBACGroupDAO(RBACDAO daoHelper)
    {
        super(daoHelper);
    }

    /**
     * By default the users column is left out.
     */
    public List<RBACGroup> getAllGroups() throws CassandraException
    {
        return getAllGroups(false);
    }

    public List<RBACGroup> getAllGroups(boolean includeUsers) throws CassandraException
    {
        var ids = new LinkedList<Statement<?>>();
        // Column order matters because the record getters below read by position; users, when
        // requested, is appended last at index 6.
        String preparedStatement = "select id, name, description, capabilities, data_sets, required";
        if (includeUsers) {
            preparedStatement += ", users";
        }
        preparedStatement += " from group where id = ?";
        // One bound select per id found in the index. An id whose group row is gone gives no row.
        for (var row : select(GROUP_ID).from(GROUP_INDEX).exec()) {
            ids.add(bindStatement(preparedStatement, row.getUuid(0)));
        }

        // Waits for all parallel selects, then walks their rows as one result set.
        var resultSet = CompletableFutures.getUninterruptibly(executeParallelAsync(ids));
        List<RBACGroup> groups = new ArrayList<>();
        for (var record : ResultSets.newInstance(resultSet)) {
            // With users, the longer constructor takes the users set from column 6; otherwise no
            // users are passed.
            if (includeUsers) {
                groups.add(new RBACGroupDO(this,
                                           record.getUuid(0),
                                           record.getString(1),
                                           record.getString(2),
                                           record.getSet(3, String.class),
                                           record.getSet(4, UUID.class),
                                           record.getBoolean(5),
                                           record.getSet(6, UUID.class)));
            } else {
                groups.add(new RBACGroupDO(this,
                                           record.getUuid(0),
                                           record.getString(1),
                                           record.getString(2),
                                           record.getSet(3, String.class),
                                           record.getSet(4, UUID.class),
                                           record.getBoolean(5)));
            }
        }
        return groups;
    }

    public RBACGroup getGroup(UUID uuid) throws CassandraException
    {
        // A single lookup always includes users, unlike getGroups(Collection). Returns null when
        // no row matches.
        var groups = getGroups(new TinySet<>(uuid), true);
        if (groups.isEmpty()) {
            return null;
        }
        return groups.get(0);
    }

    public List<RBACGroup> getGroups(Collection<UUID> uuids) throws CassandraException
    {
        // Default without users, as used by RBACADGroupDO.getGroups.
        return getGroups(uuids, false);
    }

    public List<RBACGroup> getGroups(Collection<UUID> uuids, boolean includeUsers) throws CassandraException
    {
        // Returns early so an IN query is never run with an empty list, as happens for a directory
        // group with no linked groups.
        if (uuids.isEmpty()) {
            return new ArrayList<>();
        }
        String preparedStatement = "select id, name, description, capabilities, data_sets, required";
        if (includeUsers) {
            preparedStatement += ", users";
        }
        preparedStatement += " from group where id in ?";

        // The collection is copied into a list for binding. Missing ids drop out, so the result
        // can be shorter than uuids.
        var resultSet = executeRead(preparedStatement, new ArrayList<>(uuids));
        List<RBACGroup> groups = new ArrayList<>(uuids.size());
        for (var record : resultSet) {
            if (includeUsers) {
                groups.add(new RBACGroupDO(this,
                                           record.getUuid(0),
                                           record.getString(1),
                                           record.getString(2),
                                           record.getSet(3, String.class),
                                           record.getSet(4, UUID.class),
                                           record.getBoolean(5),
                                           record.getSet(6, UUID.class)));
            } else {
                groups.add(new RBACGroupDO(this,
                                           record.getUuid(0),
                                           record.getString(1),
                                           record.getString(2),
                                           record.getSet(3, String.class),
                                           record.getSet(4, UUID.class),
                                           record.getBoolean(5)));
            }
        }
        return groups;
    }

    public RBACGroup createGroup(String name, String description, Set<Capability> capabilities, Set<RBACDataSet> dataSets)
            throws CassandraException
    {
        // Data sets are kept on the group by id only.
        var dataSetIds = new HashSet<UUID>(dataSets.size());
        for (var dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }

        // The new group object supplies the id used in both inserts below.
        var group = new RBACGroupDO(this, name, description, capabilities, dataSetIds);

        var capabilityIds = new HashSet<String>(capabilities.size());
        for (var capability : capabilities) {
            capabilityIds.add(capability.getId());
        }

        var statements = new ArrayList<BoundStatement>();
        // Capabilities are written as their string ids, matching how getGroups reads them back
        // with getSet(3, String.class).
        statements.add(bindStatement("insert into group (id, name, description, capabilities, data_sets) values (?, ?, ?, ?, ?)",
                                     group.getId(),
                                     name,
                                     description,
                                     capabilityIds,
                                     dataSetIds));
        // Index entry for getAllGroups, written in the same execute call as the row.
        statements.add(insert.into(GROUP_INDEX, GROUP_ID).values(group.getId()).bind());
        execute(statements);
        // The group is returned only after execute succeeds; a CassandraException propagates
        // unchanged.
        return group;
    }
}
