/*
 * Keeps one directory group's RBAC links in memory and mirrors every change to Cassandra. Role
 * groups are linked both ways: the directory_group row's groups set and each group row's
 * directory_groups set are updated in the same execute call. Capabilities and data sets live only
 * on the directory_group row. Every mutator writes first and touches the in-memory sets only after
 * the write succeeds, so a CassandraException, rethrown as RBACException, leaves them unchanged.
 * Group and data set objects are loaded lazily from their id sets while the object caches are
 * null.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class RBACADGroupDO
        extends AuthProviderUserGroup
{
    /**
     * Shared helper that binds and runs every statement, and that is also handed to RBACGroupDAO
     * and RBACDataSetDAO for the lazy loads.
     */
    private final RBACDAO rbacDao;

    /**
     * The id sets are the source for lazy loads. The object caches groups and dataSets stay null
     * until loaded, and add and remove calls patch them only once they exist.
     */
    protected Set<UUID> groupIds = null;
    protected Set<RBACGroup> groups = null;
    protected Set<Capability> capabilities = null;
    protected Set<UUID> dataSetIds = null;
    protected Set<RBACDataSet> dataSets = null;

    /**
     * Constructor for a group with no stored links: every set starts empty, and groups is an empty
     * set rather than null, so getGroups returns it without querying. dataSets stays null and is
     * loaded on first request.
     */
    protected RBACADGroupDO(RBACDAO rbacDao, DirectoryType type, String domain, String name)
    {
        super(type, domain, name);
        this.rbacDao = rbacDao;
        groupIds = new TinySet<>();
        groups = new TinySet<>();
        capabilities = new TinySet<>();
        dataSetIds = new TinySet<>();
    }

    /**
     * Constructor for a stored row: copies the id sets and maps capability id strings through
     * Capability.fromId. It leaves groups and dataSets null so they are fetched on first use.
     */
    protected RBACADGroupDO(RBACDAO rbacDao, Integer type, String domain, String name, Set<UUID> groupIds, Set<String> capabilityIds, Set<UUID> dataSetIds)
    {
        super(type, domain, name);
        this.rbacDao = rbacDao;
        this.groupIds = new HashSet<>(groupIds);
        this.capabilities = capabilityIds.stream().map(Capability::fromId).collect(Collectors.toSet());
        this.dataSetIds = new HashSet<>(dataSetIds);
    }

    /**
     * Returns the field itself rather than a copy, so later add and remove calls show through;
     * setGroups, however, replaces the field.
     */
    public Set<UUID> getGroupIds()
    {
        return groupIds;
    }

    @Override
    public Set<RBACGroup> getGroups()
            throws RBACException
    {
        // Loaded once from groupIds. Later calls return the same cached set, which addGroups and
        // removeGroups keep in step.
        if (groups == null) {
            try {
                groups = new HashSet<>(new RBACGroupDAO(rbacDao).getGroups(groupIds));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return groups;
    }

    @Override
    public void addGroups(Set<RBACGroup> addedGroups)
            throws RBACException
    {
        // Ids are collected first because both tables store ids, not group objects.
        var addedGroupIds = new HashSet<UUID>(addedGroups.size());
        for (var group : addedGroups) {
            addedGroupIds.add(group.getId());
        }

        try {
            var batch = new ArrayList<BoundStatement>();
            // Forward link: all ids are appended to this directory group's groups set in one
            // statement.
            batch.add(rbacDao.bindStatement("update directory_group set groups = groups + ? where id = ?", addedGroupIds, getId()));
            var addGroupStatement = "update group set directory_groups = directory_groups + ? where id = ?";
            // Back link: each group row gets this directory group's id added. The id is wrapped in
            // a one-element set because the set-append expression binds a set.
            var id = new TinySet<>(getId());
            for (var group : addedGroups) {
                batch.add(rbacDao.bindStatement(addGroupStatement, id, group.getId()));
            }
            rbacDao.execute(batch);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        // Local state changes only after execute succeeds. The groups cache is patched only if
        // already loaded; otherwise the next getGroups reads the new ids.
        groupIds.addAll(addedGroupIds);
        if (groups != null) {
            groups.addAll(addedGroups);
        }
    }

    /**
     * Mirror of addGroups: removes the ids from both sides of the link, then from the local sets.
     */
    public void removeGroups(Set<RBACGroup> removedGroups)
            throws RBACException
    {
        var removedGroupIds = new HashSet<UUID>(removedGroups.size());
        for (var group : removedGroups) {
            removedGroupIds.add(group.getId());
        }

        try {
            var batch = new ArrayList<BoundStatement>();
            batch.add(rbacDao.bindStatement("update directory_group set groups = groups - ? where id = ?", removedGroupIds, getId()));
            var removeGroupStatement = "update group set directory_groups = directory_groups - ? where id = ?";
            var id = new TinySet<>(getId());
            for (var group : removedGroups) {
                batch.add(rbacDao.bindStatement(removeGroupStatement, id, group.getId()));
            }
            rbacDao.execute(batch);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        groupIds.removeAll(removedGroupIds);
        if (groups != null) {
            groups.removeAll(removedGroups);
        }
    }

    public void setGroups(Set<RBACGroup> groups)
            throws RBACException
    {
        // Works out the difference from the current links so only groups that change get a
        // back-link update. For example, existing {A, B} and new {B, C} give removed {A} and added
        // {C}: one overwrite of the directory_group row plus one remove and one add statement.
        var groupIds = transformToIds(groups);
        // getGroups may run a lazy load here before the difference is taken.
        Set<UUID> existingGroupsIds = transformToIds(getGroups());

        var removedGroupIds = new HashSet<>(existingGroupsIds);
        removedGroupIds.removeAll(groupIds);

        var addedGroupIds = new HashSet<>(groupIds);
        addedGroupIds.removeAll(existingGroupsIds);

        try {
            var batch = new ArrayList<BoundStatement>();
            // Unlike the group rows, the forward side is overwritten whole rather than patched.
            batch.add(rbacDao.bindStatement("update directory_group set groups = ? where id = ?", groupIds, getId()));
            var removeGroupStatement = "update group set directory_groups = directory_groups - ? where id = ?";
            for (var groupId : removedGroupIds) {
                batch.add(rbacDao.bindStatement(removeGroupStatement, new TinySet<>(getId()), groupId));
            }
            var addGroupStatement = "update group set directory_groups = directory_groups + ? where id = ?";
            for (var groupId : addedGroupIds) {
                batch.add(rbacDao.bindStatement(addGroupStatement, new TinySet<>(getId()), groupId));
            }
            rbacDao.execute(batch);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        // Both fields are replaced, with the new id set and with the caller's set itself.
        this.groupIds = groupIds;
        this.groups = groups;
    }

    @Override
    public void addCapabilities(Set<Capability> capabilities)
            throws RBACException
    {
        // Capabilities are stored on the row by their string id.
        var capabilityIds = new HashSet<String>(capabilities.size());
        for (var capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        try {
            rbacDao.executeWrite("update directory_group set capabilities = capabilities + ? where id = ?", capabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.capabilities.addAll(capabilities);
    }

    public void removeCapabilities(Set<Capability> capabilities)
            throws RBACException
    {
        var capabilityIds = new HashSet<String>(capabilities.size());
        for (var capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        try {
            rbacDao.executeWrite("update directory_group set capabilities = capabilities - ? where id = ?", capabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        this.capabilities.removeAll(capabilities);
    }

    public void setCapabilities(Set<Capability> capabilities)
            throws RBACException
    {
        var capabilityIds = new HashSet<String>(capabilities.size());
        for (var capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        try {
            rbacDao.executeWrite("update directory_group set capabilities = ? where id = ?", capabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        // Cleared and refilled in place rather than replaced.
        this.capabilities.clear();
        this.capabilities.addAll(capabilities);
    }

    /**
     * Returns a copy, so callers cannot change the cached set.
     */
    public Set<Capability> getAdGroupSpecificCapabilities()
    {
        return new HashSet<>(capabilities);
    }

    @Override
    public void addDataSets(Set<RBACDataSet> dataSets)
            throws RBACException
    {
        // Data sets are linked only from this row; nothing is written to the data_set table.
        var dataSetIds = new HashSet<UUID>(dataSets.size());
        for (var dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }

        try {
            rbacDao.executeWrite("update directory_group set data_sets = data_sets + ? where id = ?", dataSetIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.dataSetIds.addAll(dataSetIds);
        if (this.dataSets != null) {
            this.dataSets.addAll(dataSets);
        }
    }

    public void removeDataSets(Set<RBACDataSet> dataSets)
            throws RBACException
    {
        var dataSetIds = new HashSet<UUID>(dataSets.size());
        for (var dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }

        try {
            rbacDao.executeWrite("update directory_group set data_sets = data_sets - ? where id = ?", dataSetIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        this.dataSetIds.removeAll(dataSetIds);
        if (this.dataSets != null) {
            this.dataSets.removeAll(dataSets);
        }
    }

    public void setDataSets(Set<RBACDataSet> dataSets)
            throws RBACException
    {
        var dataSetIds = new HashSet<UUID>(dataSets.size());
        for (var dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }

        try {
            rbacDao.executeWrite("update directory_group set data_sets = ? where id = ?", dataSetIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        // Both caches are replaced, so dataSets now holds the caller's set and a later
        // getAdGroupSpecificDataSets copies it without a query.
        this.dataSets = dataSets;
        this.dataSetIds = dataSetIds;
    }

    public Set<RBACDataSet> getAdGroupSpecificDataSets()
            throws RBACException
    {
        // Loaded once from dataSetIds through RBACDataSetDAO.getDataSets, which runs one IN query.
        // The result is copied on every return.
        if (dataSets == null) {
            try {
                dataSets = new HashSet<>(new RBACDataSetDAO(rbacDao).getDataSets(new ArrayList<>(dataSetIds)));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return new HashSet<>(dataSets);
    }

    @Override
    public void delete()
            throws RBACException
    {
        try {
            var statements = new ArrayList<BoundStatement>();
            // Removes the directory_group row, its entry in RBACADGroupDAO's index table and its id
            // from each linked group row in one execute call.
            statements.add(rbacDao.bindStatement("delete from directory_group where id = ?", getId()));
            var removeGroupStatement = "update group set directory_groups = directory_groups - ? where id = ?";
            var id = new TinySet<>(getId());
            for (var groupId : groupIds) {
                statements.add(rbacDao.bindStatement(removeGroupStatement, id, groupId));
            }
            statements.add(rbacDao.delete.from(RBACADGroupDAO.DIRECTORY_GROUP_INDEX).where(RBACADGroupDAO.DIRECTORY_GROUP_INDEX_ID.eq(getId())).bind());
            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Maps groups to ids for the set difference in setGroups. Duplicate ids collapse in the
     * collected set.
     */
    private Set<UUID> transformToIds(Set<RBACGroup> groups)
    {
        return groups.stream().map(RBACGroup::getId).collect(Collectors.toSet());
    }
}
