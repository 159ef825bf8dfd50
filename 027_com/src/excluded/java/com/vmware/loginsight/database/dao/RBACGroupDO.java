/*
 * Represents one persisted RBAC group (role) and keeps its Cassandra rows and its in-memory fields
 * in step. Every mutator builds the stored form of its argument (ids or capability id strings) and
 * writes it first, then changes the fields only if the write did not throw, so a failed write
 * leaves the object unchanged. Members and directory groups load lazily in two stages: ids from
 * the group row, then objects through the user and directory-group DAOs. Membership changes write
 * both sides, the group's set and the reverse `groups` set on each user or directory_group row,
 * and doDelete clears those links before removing the group row and its index.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.BatchStatement;
import com.datastax.oss.driver.api.core.cql.BatchStatementBuilder;
import com.datastax.oss.driver.api.core.cql.BatchableStatement;
import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.DefaultBatchType;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.Statement;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Both constructors copy their input sets, so later changes to the caller's sets do not reach this
 * object. The one exception is setDataSets.
 */
class RBACGroupDO extends RBACGroup {

    /**
     * Shared gateway used for every read, write and statement binding in this class.
     */
    private final RBACDAO rbacDao;
    /**
     * Null means not yet loaded. It is filled from the group row's users column by the first
     * getUsers call, or up front by the constructor that takes userIds.
     */
    private Set<UUID> userIds;
    private Set<String> directoryGroupIds;
    /**
     * Built from userIds on the first getUsers call. It stays null until then, and add/remove skip
     * it while it is null.
     */
    private Set<RBACUser> users;
    private Set<AuthProviderUserGroup> directoryGroups;
    /**
     * Never null after construction. getCapabilities returns this same instance, and the mutators
     * change it in place rather than replacing it.
     */
    private Set<Capability> capabilities;
    /**
     * Always copied in the constructors, so it must be non-null there. The HashSet copy
     * constructor throws NullPointerException on null.
     */
    protected Set<UUID> dataSetIds = null;
    protected Set<RBACDataSet> dataSets = null;
    /**
     * Stays false for groups built with the first constructor. getRequired also treats default
     * roles as required.
     */
    private boolean required;

    /**
     * Used for a group that has no id yet. userIds and directoryGroupIds stay null, so the first
     * getUsers or getDirectoryGroups reads them from the group row.
     */
    protected RBACGroupDO(RBACDAO rbacDao, String name, String description, Set<Capability> capabilities, Set<UUID> dataSetIds) {
        super(name, description);
        this.rbacDao = rbacDao;
        this.capabilities = new HashSet<>(capabilities);
        this.dataSetIds = new HashSet<>(dataSetIds);
    }

    /**
     * Used for a loaded row. Capability id strings map back through Capability.fromId, the inverse
     * of the getId strings that the capability mutators store; duplicates collapse in the set.
     */
    protected RBACGroupDO(RBACDAO rbacDao, UUID id, String name, String description, Set<String> capabilityIds, Set<UUID> dataSetIds, boolean required) {
        super(id, name, description);
        this.rbacDao = rbacDao;
        Set<Capability> capabilities = new HashSet<Capability>(capabilityIds.size());
        for (String capabilityId : capabilityIds) {
            capabilities.add(Capability.fromId(capabilityId));
        }
        this.capabilities = new HashSet<Capability>(capabilities);
        this.required = required;
        this.dataSetIds = new HashSet<>(dataSetIds);
    }

    protected RBACGroupDO(RBACDAO rbacDao, UUID id, String name, String description, Set<String> capabilityIds, Set<UUID> dataSetIds, boolean required, Set<UUID> userIds) {
        this(rbacDao, id, name, description, capabilityIds, dataSetIds, required);
        // A null argument keeps loading lazy. A non-null one lets getUsers skip the users-column
        // query.
        if (userIds != null) {
            this.userIds = new HashSet<>(userIds);
        }
    }

    @Override
    public void setDescription(String description) throws RBACException {
        try {
            rbacDao.executeWrite("update group set description = ? where id = ?", description, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        super.setDescription(description);
    }

    @Override
    public void setName(String name) throws RBACException {
        try {
            rbacDao.executeWrite("update group set name = ? where id = ?", name, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        super.setName(name);
    }

    /**
     * Returns the cached set itself, not a copy. After the first call, later changes to the stored
     * row made by other objects are not seen; this object's own add/remove keep it current.
     */
    public Set<RBACUser> getUsers() throws RBACException {
        if (userIds == null) {
            try {
                userIds = new HashSet<>(((Row) rbacDao.executeRead("select users from group where id = ?", getId()).one()).getSet(0, UUID.class));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        if (users == null) {
            try {
                users = new HashSet<>(new RBACUserDAO(rbacDao).getUsers(userIds));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return users;
    }

    /**
     * Sends a LOGGED batch, which Cassandra guarantees will apply all its statements even if it
     * fails partway. That keeps the group's users set and each user's groups set consistent.
     */
    public void addUsers(Set<RBACUser> addedUsers) throws RBACException {
        Set<UUID> addedUserIds = new HashSet<>(addedUsers.size());
        for (RBACUser user : addedUsers) {
            addedUserIds.add(user.getId());
        }
        try {
            BatchStatementBuilder batch = BatchStatement.builder(DefaultBatchType.LOGGED);
            batch.addStatement((BatchableStatement) rbacDao.bindStatement("update group set users = users + ? where id = ?", addedUserIds, getId()));
            // One-element set holding this group's id. The same instance is bound as the value
            // added to every user's groups set.
            Set<UUID> id = new TinySet<>(getId());
            for (RBACUser user : addedUsers) {
                batch.addStatements((BatchableStatement) rbacDao.bindStatement("update user set groups = groups + ? where id = ?", id, user.getId()));
            }
            rbacDao.execute((Statement) batch.build());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        // Caches are only patched when they are already loaded. If they are unloaded, the next
        // getUsers reads the stored row, which already holds the addition.
        if (userIds != null) {
            userIds.addAll(addedUserIds);
        }
        if (users != null) {
            users.addAll(addedUsers);
        }
    }

    /**
     * Unlike addUsers, this hands a plain list of statements to rbacDao.execute instead of a
     * logged batch. How the list runs is up to RBACDAO.
     */
    public void removeUsers(Set<RBACUser> removedUsers) throws RBACException {
        Set<UUID> removedUserIds = new HashSet<>(removedUsers.size());
        for (RBACUser user : removedUsers) {
            removedUserIds.add(user.getId());
        }
        try {
            List<BoundStatement> statements = new ArrayList<>();
            statements.add(rbacDao.bindStatement("update group set users = users - ? where id = ?", removedUserIds, getId()));
            // Despite its name, this statement subtracts the group id from each user's groups set.
            String addUserStatement = "update user set groups = groups - ? where id = ?";
            Set<UUID> id = new TinySet<>(getId());
            for (RBACUser user : removedUsers) {
                statements.add(rbacDao.bindStatement(addUserStatement, id, user.getId()));
            }
            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        if (userIds != null) {
            userIds.removeAll(removedUserIds);
        }
        if (users != null) {
            users.removeAll(removedUsers);
        }
    }

    /**
     * Same two-stage lazy load as getUsers. Directory group ids are strings, and they are handed
     * to RBACADGroupDAO as a list.
     */
    public Set<AuthProviderUserGroup> getDirectoryGroups() throws RBACException {
        if (directoryGroupIds == null) {
            try {
                directoryGroupIds = new HashSet<>(((Row) rbacDao.executeRead("select directory_groups from group where id = ?", getId()).one()).getSet(0, String.class));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        if (directoryGroups == null) {
            try {
                directoryGroups = new HashSet<>(new RBACADGroupDAO(rbacDao).getGroupsById(new ArrayList<>(directoryGroupIds)));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return directoryGroups;
    }

    /**
     * Writes the group's directory_groups column and each directory_group row's groups column. The
     * cached sets are patched only when they are already loaded.
     */
    public void addAdGroups(Set<AuthProviderUserGroup> addedAdGroups) throws RBACException {
        Set<String> addedAdGroupIds = new HashSet<>(addedAdGroups.size());
        for (AuthProviderUserGroup adGroup : addedAdGroups) {
            addedAdGroupIds.add(adGroup.getId());
        }
        try {
            List<BoundStatement> statements = new ArrayList<>();
            statements.add(rbacDao.bindStatement("update group set directory_groups = directory_groups + ? where id = ?", addedAdGroupIds, getId()));
            // Despite its name, this statement adds the group id to each directory group's groups
            // set.
            String addAdGroupStatement = "update directory_group set groups = groups + ? where id = ?";
            Set<UUID> id = new TinySet<>(getId());
            for (AuthProviderUserGroup adGroup : addedAdGroups) {
                statements.add(rbacDao.bindStatement(addAdGroupStatement, id, adGroup.getId()));
            }
            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        if (directoryGroupIds != null) {
            directoryGroupIds.addAll(addedAdGroupIds);
        }
        if (directoryGroups != null) {
            directoryGroups.addAll(addedAdGroups);
        }
    }

    /**
     * Mirror of addAdGroups, using set subtraction on both tables.
     */
    public void removeAdGroups(Set<AuthProviderUserGroup> removedAdGroups) throws RBACException {
        Set<String> removedAdGroupIds = new HashSet<>(removedAdGroups.size());
        for (AuthProviderUserGroup adGroup : removedAdGroups) {
            removedAdGroupIds.add(adGroup.getId());
        }
        try {
            List<BoundStatement> statements = new ArrayList<>();
            statements.add(rbacDao.bindStatement("update group set directory_groups = directory_groups - ? where id = ?", removedAdGroupIds, getId()));
            String addAdGroupStatement = "update directory_group set groups = groups - ? where id = ?";
            Set<UUID> id = new TinySet<>(getId());
            for (AuthProviderUserGroup adGroup : removedAdGroups) {
                statements.add(rbacDao.bindStatement(addAdGroupStatement, id, adGroup.getId()));
            }
            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        if (directoryGroupIds != null) {
            directoryGroupIds.removeAll(removedAdGroupIds);
        }
        if (directoryGroups != null) {
            directoryGroups.removeAll(removedAdGroups);
        }
    }

    /**
     * Returns the live field. Changing the returned set alters this object without any database
     * write.
     */
    public Set<Capability> getCapabilities() {
        return capabilities;
    }

    @Override
    public void addCapabilities(Set<Capability> capabilities) throws RBACException {
        Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        try {
            rbacDao.executeWrite("update group set capabilities = capabilities + ? where id = ?", capabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.capabilities.addAll(capabilities);
    }

    /**
     * Removing ids that are not present is a no-op in the set column and in the in-memory set.
     */
    public void removeCapabilities(Set<Capability> capabilities) throws RBACException {
        Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        try {
            rbacDao.executeWrite("update group set capabilities = capabilities - ? where id = ?", capabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.capabilities.removeAll(capabilities);
    }

    /**
     * Overwrites the whole column. Clearing and refilling the field keeps the same set instance,
     * so references obtained from getCapabilities see the new contents.
     */
    public void setCapabilities(Set<Capability> capabilities) throws RBACException {
        Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }
        try {
            rbacDao.executeWrite("update group set capabilities = ? where id = ?", capabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.capabilities.clear();
        this.capabilities.addAll(capabilities);
    }

    /**
     * Needs only one stage, because dataSetIds is always filled by the constructors. The result is
     * cached until setDataSets replaces it.
     */
    public Set<RBACDataSet> getDataSets() throws RBACException {
        if (dataSets == null) {
            try {
                dataSets = new HashSet<>(new RBACDataSetDAO(rbacDao).getDataSets(new ArrayList<>(dataSetIds)));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return dataSets;
    }

    /**
     * The parameter shadows the fields, so `this.` is needed to reach them. dataSetIds is always
     * updated, while the object cache is updated only when it is loaded.
     */
    public void addDataSets(Set<RBACDataSet> dataSets) throws RBACException {
        Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }
        try {
            rbacDao.executeWrite("update group set data_sets = data_sets + ? where id = ?", dataSetIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.dataSetIds.addAll(dataSetIds);
        if (this.dataSets != null) {
            this.dataSets.addAll(dataSets);
        }
    }

    /**
     * Mirror of addDataSets, using set subtraction in both the column and the fields.
     */
    public void removeDataSets(Set<RBACDataSet> dataSets) throws RBACException {
        Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }
        try {
            rbacDao.executeWrite("update group set data_sets = data_sets - ? where id = ?", dataSetIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.dataSetIds.removeAll(dataSetIds);
        if (this.dataSets != null) {
            this.dataSets.removeAll(dataSets);
        }
    }

    /**
     * Replaces the column, then stores the caller's set itself as the cache. Later addDataSets or
     * removeDataSets calls therefore mutate the caller's set.
     */
    public void setDataSets(Set<RBACDataSet> dataSets) throws RBACException {
        Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }
        try {
            rbacDao.executeWrite("update group set data_sets = ? where id = ?", dataSetIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.dataSets = dataSets;
        this.dataSetIds = dataSetIds;
    }

    /**
     * Example: a default role whose required flag is false still returns true.
     */
    public boolean getRequired() {
        return required || isDefaultRole();
    }

    /**
     * Examples: the default Super Admin role returns false, any other default role returns true
     * even when required, and a non-default required group returns false.
     */
    public boolean getEditable() {
        // Default roles are editable, except the Super Admin role
        if (isDefaultRole()) {
            return !isSuperAdminRole();
        }
        return !required;
    }

    /**
     * Links are removed first, while the id is still in the group row, so no user or
     * directory_group row keeps a pointer to a deleted group. getUsers and getDirectoryGroups load
     * the current members for this.
     */
    protected void doDelete() throws RBACException {
        try {
            // Remove user group binding
            removeUsers(getUsers());
            // Remove directory group binding
            removeAdGroups(getDirectoryGroups());
            // The group row and its index entry are deleted together in one execute call, after
            // both unlink steps have succeeded.
            List<BoundStatement> statements = new ArrayList<>();
            // Delete row in group table.
            statements.add(rbacDao.bindStatement("delete from group where id = ?", getId()));
            // Delete group index
            statements.add(rbacDao.delete.from(RBACGroupDAO.GROUP_INDEX).where(RBACGroupDAO.GROUP_ID.eq(getId())).bind());
            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }
}
