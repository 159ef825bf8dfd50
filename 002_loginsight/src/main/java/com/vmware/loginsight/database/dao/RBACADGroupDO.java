/*
 * Represents a directory group stored as a row in directory_group, holding the ids of its linked
 * RBAC groups, its own capabilities and its data set ids. It keeps that row in step with the
 * directory_groups set on each linked group row. Each mutator builds Cassandra statements through
 * the shared RBACDAO, runs them, and wraps any CassandraException in RBACException. Only after the
 * write succeeds does it change the in-memory sets, so a failed write leaves the object as it was.
 * Group and data set objects are loaded from their ids on first request and cached; later add or
 * remove calls patch a cache only if it is already loaded.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.Statement;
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

public class RBACADGroupDO extends AuthProviderUserGroup {

    /**
     * Shared client used for every statement, and handed to RBACGroupDAO and RBACDataSetDAO when
     * the linked objects are loaded lazily.
     */
    private final RBACDAO rbacDao;

    /**
     * groupIds is what the write methods and delete work from; groups is a cache built from it,
     * null until getGroups loads it, except after the first constructor sets it to an empty set.
     */
    protected Set<UUID> groupIds = null;
    protected Set<RBACGroup> groups = null;
    protected Set<Capability> capabilities = null;
    /**
     * dataSetIds is kept up to date by every data set mutator; dataSets stays null in both
     * constructors until getAdGroupSpecificDataSets fills it.
     */
    protected Set<UUID> dataSetIds = null;
    protected Set<RBACDataSet> dataSets = null;

    /**
     * Builds a directory group with no links yet: all id and capability sets start empty. groups
     * starts as an empty set, so getGroups returns it without a read.
     */
    protected RBACADGroupDO(final RBACDAO rbacDao, final DirectoryType type, final String domain, final String name) {
        super(type, domain, name);
        this.rbacDao = rbacDao;
        groupIds = new TinySet<>();
        groups = new TinySet<>();
        capabilities = new TinySet<>();
        dataSetIds = new TinySet<>();
    }

    /**
     * Builds an object from stored column values. Each id set is copied into a new HashSet, so
     * later mutations here never touch the caller's sets. Each capability id string is turned into
     * a Capability with Capability.fromId. groups and dataSets stay null so they load on first
     * access.
     */
    protected RBACADGroupDO(final RBACDAO rbacDao, final Integer type, final String domain, final String name, final Set<UUID> groupIds, final Set<String> capabilityIds, final Set<UUID> dataSetIds) {
        super(type, domain, name);
        this.rbacDao = rbacDao;
        this.groupIds = new HashSet<>(groupIds);
        final Set<Capability> capabilities = new HashSet<>(capabilityIds.size());
        for (String id : capabilityIds) {
            capabilities.add(Capability.fromId(id));
        }
        this.capabilities = new HashSet<>(capabilities);
        this.dataSetIds = new HashSet<>(dataSetIds);
    }

    @Override
    public Set<UUID> getGroupIds() {
        return groupIds;
    }

    @Override
    public Set<RBACGroup> getGroups() throws RBACException {
        // Loads once and then serves the cached set. With an empty groupIds,
        // RBACGroupDAO.getGroups returns an empty list without querying.
        if (groups == null) {
            try {
                this.groups = new HashSet<>(new RBACGroupDAO(rbacDao).getGroups(groupIds));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return groups;
    }

    @Override
    public void addGroups(final Set<RBACGroup> addedGroups) throws RBACException {
        final Set<UUID> addedGroupIds = new HashSet<>(addedGroups.size());
        for (RBACGroup group : addedGroups) {
            addedGroupIds.add(group.getId());
        }
        try {
            final List<Statement> batch = new ArrayList<>();
            batch.add(rbacDao.bindStatement("update directory_group set groups = groups + ? where id = ?", addedGroupIds, getId()));
            final String addGroupStatement = "update group set directory_groups = directory_groups + ? where id = ?";
            // The id is wrapped in a one-element set because the collection + and - operators in
            // the statements take a set operand; the same set is bound into every per-group
            // statement.
            final Set<String> id = new TinySet<>(getId());
            for (RBACGroup group : addedGroups) {
                batch.add(rbacDao.bindStatement(addGroupStatement, id, group.getId()));
            }
            rbacDao.execute(batch);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        // The local state changes only after execute returns. The groups cache is patched only if
        // already loaded; otherwise the next getGroups builds it from the updated ids.
        groupIds.addAll(addedGroupIds);
        if (groups != null) {
            groups.addAll(addedGroups);
        }
    }

    /**
     * Mirror of addGroups: removes the ids from this row and removes this id from each given
     * group's directory_groups in one batch, then drops them locally.
     */
    public void removeGroups(final Set<RBACGroup> removedGroups) throws RBACException {
        final Set<UUID> removedGroupIds = new HashSet<>(removedGroups.size());
        for (RBACGroup group : removedGroups) {
            removedGroupIds.add(group.getId());
        }
        try {
            final List<Statement> batch = new ArrayList<>();
            batch.add(rbacDao.bindStatement("update directory_group set groups = groups - ? where id = ?", removedGroupIds, getId()));
            final String removeGroupStatement = "update group set directory_groups = directory_groups - ? where id = ?";
            final Set<String> id = new TinySet<>(getId());
            for (RBACGroup group : removedGroups) {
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

    /**
     * Works out the difference from the current links. For example, current {A, B} and new {B, C}
     * give removed {A} and added {C}. This row's set is then overwritten with {B, C}, A loses this
     * id and C gains it, while B is not touched. getGroups may first load the current groups from
     * the store.
     */
    public void setGroups(final Set<RBACGroup> groups) throws RBACException {
        final Set<UUID> groupIds = transformToIds(groups);
        final Set<UUID> existingGroupsIds = transformToIds(getGroups());
        final Set<UUID> removedGroupIds = new HashSet<>();
        removedGroupIds.addAll(existingGroupsIds);
        removedGroupIds.removeAll(groupIds);
        final Set<UUID> addedGroupIds = new HashSet<>();
        addedGroupIds.addAll(groupIds);
        addedGroupIds.removeAll(existingGroupsIds);
        try {
            final List<Statement> batch = new ArrayList<>();
            // The directory_group row is overwritten with the whole new id set, while the group
            // rows get only the changes computed above.
            batch.add(rbacDao.bindStatement("update directory_group set groups = ? where id = ?", groupIds, getId()));
            final String removeGroupStatement = "update group set directory_groups = directory_groups - ? where id = ?";
            for (UUID groupId : removedGroupIds) {
                batch.add(rbacDao.bindStatement(removeGroupStatement, new TinySet<>(getId()), groupId));
            }
            final String addGroupStatement = "update group set directory_groups = directory_groups + ? where id = ?";
            for (UUID groupId : addedGroupIds) {
                batch.add(rbacDao.bindStatement(addGroupStatement, new TinySet<>(getId()), groupId));
            }
            rbacDao.execute(batch);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        // Both fields are replaced: groupIds with the freshly built id set and groups with the
        // caller's own set object.
        this.groupIds = groupIds;
        this.groups = groups;
    }

    @Override
    public void addCapabilities(final Set<Capability> capabilities) throws RBACException {
        final Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        try {
            rbacDao.executeWrite("update directory_group set capabilities = capabilities + ? where id = ?", capabilityIds, this.getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.capabilities.addAll(capabilities);
    }

    public void removeCapabilities(final Set<Capability> capabilities) throws RBACException {
        final Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        try {
            rbacDao.executeWrite("update directory_group set capabilities = capabilities - ? where id = ?", capabilityIds, this.getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.capabilities.removeAll(capabilities);
    }

    /**
     * Overwrites the stored capability set with exactly the given ids. The local set is then
     * cleared and refilled in place rather than replaced.
     */
    public void setCapabilities(final Set<Capability> capabilities) throws RBACException {
        final Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        try {
            rbacDao.executeWrite("update directory_group set capabilities = ? where id = ?", capabilityIds, this.getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.capabilities.clear();
        this.capabilities.addAll(capabilities);
    }

    @Override
    public Set<Capability> getAdGroupSpecificCapabilities() {
        return new HashSet<>(capabilities);
    }

    @Override
    public void addDataSets(final Set<RBACDataSet> dataSets) throws RBACException {
        final Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }
        try {
            rbacDao.executeWrite("update directory_group set data_sets = data_sets + ? where id = ?", dataSetIds, this.getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.dataSetIds.addAll(dataSetIds);
        if (this.dataSets != null) {
            this.dataSets.addAll(dataSets);
        }
    }

    /**
     * Removes the given data set ids from the stored set, then from dataSetIds and any loaded
     * cache.
     */
    public void removeDataSets(final Set<RBACDataSet> dataSets) throws RBACException {
        final Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }
        try {
            rbacDao.executeWrite("update directory_group set data_sets = data_sets - ? where id = ?", dataSetIds, this.getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.dataSetIds.removeAll(dataSetIds);
        if (this.dataSets != null) {
            this.dataSets.removeAll(dataSets);
        }
    }

    /**
     * Overwrites data_sets with the given ids, then replaces dataSetIds with the new id set and
     * dataSets with the caller's set object.
     */
    public void setDataSets(final Set<RBACDataSet> dataSets) throws RBACException {
        final Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }
        try {
            rbacDao.executeWrite("update directory_group set data_sets = ? where id = ?", dataSetIds, this.getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.dataSets = dataSets;
        this.dataSetIds = dataSetIds;
    }

    @Override
    public Set<RBACDataSet> getAdGroupSpecificDataSets() throws RBACException {
        if (dataSets == null) {
            try {
                this.dataSets = new HashSet<>(new RBACDataSetDAO(rbacDao).getDataSets(new ArrayList<>(dataSetIds)));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return new HashSet<>(dataSets);
    }

    /**
     * Removes the row, its directory_group_index entry and this id from the directory_groups of
     * each linked group in one call.
     */
    @Override
    public void delete() throws RBACException {
        try {
            final List<Statement> statements = new ArrayList<>();
            statements.add(rbacDao.bindStatement("delete from directory_group where id = ?", getId()));
            final String removeGroupStatement = "update group set directory_groups = directory_groups - ? where id = ?";
            final Set<String> id = new TinySet<>(getId());
            // Works from groupIds rather than the groups cache, so deletion never needs to load
            // group objects.
            for (UUID groupId : groupIds) {
                statements.add(rbacDao.bindStatement(removeGroupStatement, id, groupId));
            }
            statements.add(
                    rbacDao.delete
                            .from(RBACADGroupDAO.DIRECTORY_GROUP_INDEX)
                            .where(RBACADGroupDAO.DIRECTORY_GROUP_INDEX_ID.eq(getId())).bind()
            );
            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Collects the ids of the given groups into a new HashSet; duplicate ids collapse into one
     * entry.
     */
    private Set<UUID> transformToIds(Set<RBACGroup> groups) {
        final Set<UUID> ids = new HashSet<>();
        for (final RBACGroup group : groups) {
            ids.add(group.getId());
        }
        return ids;
    }
}
