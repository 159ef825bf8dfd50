/*
 * Stores an RBAC group through RBACDAO and keeps an in-memory copy of its fields in step with the
 * database. Each mutator first writes to the database and changes the cached field only after that
 * write succeeds, so a CassandraException (rethrown as RBACException) leaves the cache as it was.
 * Users and directory groups load lazily in two stages: the id set comes from the group row, then
 * the full objects come from RBACUserDAO or RBACADGroupDAO. Membership changes are written to both
 * the group row and each member's row. doDelete clears memberships before deleting the group and
 * its index entry.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.Statement;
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

class RBACGroupDO extends RBACGroup {

    /**
     * Shared by every query here, and passed to the helper DAOs that are created on demand to
     * resolve ids into objects.
     */
    private final RBACDAO rbacDao;

    /**
     * Ids of the users in this group; loaded lazily when not supplied at construction.
     */
    private Set<UUID> userIds;
    /**
     * Stays null until getDirectoryGroups reads the directory_groups column; add and remove update
     * it only once it has been loaded.
     */
    private Set<String> directoryGroupIds;

    /**
     * Users of this group; loaded lazily on first access.
     */
    private Set<RBACUser> users;
    /**
     * Built from directoryGroupIds on first access and then reused; only addAdGroups and
     * removeAdGroups change it afterwards.
     */
    private Set<AuthProviderUserGroup> directoryGroups;
    /**
     * Every constructor fills this, so capabilities never load lazily; getCapabilities hands out
     * this same instance.
     */
    private Set<Capability> capabilities;
    /**
     * Every constructor sets this to a copy, so it is non-null from construction and data set
     * methods change it without a null check.
     */
    protected Set<UUID> dataSetIds = null;
    protected Set<RBACDataSet> dataSets = null;
    /**
     * Set only by the constructors that take an id; the name-only constructor leaves it false.
     */
    private boolean required;

    /**
     * Copies both sets so later changes to the caller's sets do not reach this group; both must be
     * non-null, because HashSet's copy constructor rejects null. userIds and directoryGroupIds
     * stay null, so the first getter call reads them from the database.
     */
    protected RBACGroupDO(RBACDAO rbacDao, String name, String description, Set<Capability> capabilities, Set<UUID> dataSetIds) {
        super(name, description);
        this.rbacDao = rbacDao;
        this.capabilities = new HashSet<>(capabilities);
        this.dataSetIds = new HashSet<>(dataSetIds);
    }

    /**
     * Turns stored capability id strings into Capability values with Capability.fromId; ids that
     * map to the same capability merge into one entry.
     */
    protected RBACGroupDO(RBACDAO rbacDao, UUID id, String name, String description, Set<String> capabilities, Set<UUID> dataSetIds, boolean required) {
        super(id, name, description);
        this.rbacDao = rbacDao;
        Set<Capability> iCapabilities = new HashSet<>(capabilities.size());
        for (String mCapability : capabilities) {
            iCapabilities.add(Capability.fromId(mCapability));
        }
        this.capabilities = new HashSet<>(iCapabilities);
        this.required = required;
        this.dataSetIds = new HashSet<>(dataSetIds);
    }

    /**
     * Passing userIds saves getUsers its first read of the group row; passing null keeps the lazy
     * load.
     */
    protected RBACGroupDO(RBACDAO rbacDao, UUID id, String name, String description, Set<String> capabilities, Set<UUID> dataSetIds, boolean required, Set<UUID> userIds) {
        this(rbacDao, id, name, description, capabilities, dataSetIds, required);
        if (userIds != null) {
            this.userIds = new HashSet<>(userIds);
        }
    }

    @Override
    public void setDescription(String description) throws RBACException {
        try {
            // The column is written before the superclass setter runs, so a failed write leaves
            // the in-memory description unchanged.
            rbacDao.executeWrite("update group set description = ? where id = ?", description, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        super.setDescription(description);
    }

    @Override
    public void setName(String name) throws RBACException {
        try {
            // Same order as setDescription: a failed write leaves the old name in memory.
            rbacDao.executeWrite("update group set name = ? where id = ?", name, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        super.setName(name);
    }

    public Set<RBACUser> getUsers() throws RBACException {
        // First stage: the id set is read from the group row only when it was neither given at
        // construction nor loaded earlier.
        if (userIds == null) {
            try {
                userIds = new HashSet<UUID>(
                        rbacDao.executeRead("select users from group where id = ?", getId())
                                .one().getSet(0, UUID.class));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        // Second stage: users are resolved once, and later calls return the same mutable set,
        // which only addUsers and removeUsers keep current.
        if (users == null) {
            try {
                users = new HashSet<RBACUser>(new RBACUserDAO(rbacDao).getUsers(userIds));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return users;
    }

    /**
     * Builds one statement that adds all ids to the group row and one per user that adds this
     * group's id to that user's groups, then sends them in a single execute call. For example,
     * adding two users gives three statements.
     */
    public void addUsers(Set<RBACUser> addedUsers) throws RBACException {
        Set<UUID> addedUserIds = new HashSet<UUID>(addedUsers.size());
        for (RBACUser user : addedUsers) {
            addedUserIds.add(user.getId());
        }
        try {
            List<Statement> statements = new ArrayList<>();
            statements.add(rbacDao.bindStatement("update group set users = users + ? where id = ?", 
                    addedUserIds,
                    getId()));
            String addUserStatement = "update user set groups = groups + ? where id = ?";
            // A one-element set holding this group's id, reused as the bound value for every user
            // row.
            Set<UUID> id = new TinySet<>(new UUID[]{getId()});
            for (RBACUser user : addedUsers) {
                statements.add(rbacDao.bindStatement(addUserStatement, id, user.getId()));
            }
            rbacDao.execute(statements.toArray(new Statement[0]));
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        // Caches that were never loaded stay null, so a later getter reads them fresh from the
        // database and already sees these users.
        if (userIds != null) {
            userIds.addAll(addedUserIds);
        }
        if (users != null) {
            users.addAll(addedUsers);
        }
    }

    /**
     * Mirrors addUsers with set subtraction on both the group row and each user row; ids that are
     * not present change nothing.
     */
    public void removeUsers(Set<RBACUser> removedUsers) throws RBACException {
        Set<UUID> removedUserIds = new HashSet<UUID>(removedUsers.size());
        for (RBACUser user : removedUsers) {
            removedUserIds.add(user.getId());
        }
        try {
            List<Statement> statements = new ArrayList<>();
            statements.add(rbacDao.bindStatement("update group set users = users - ? where id = ?", 
                    removedUserIds,
                    getId()));
            String addUserStatement = "update user set groups = groups - ? where id = ?";
            Set<UUID> id = new TinySet<>(new UUID[]{getId()});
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
     * Same two-stage lazy load as getUsers, but the ids are strings from the directory_groups
     * column.
     */
    public Set<AuthProviderUserGroup> getDirectoryGroups() throws RBACException {
        if (directoryGroupIds == null) {
            try {
                directoryGroupIds = new HashSet<String>(
                        rbacDao.executeRead("select directory_groups from group where id = ?", getId())
                                .one().getSet(0, String.class));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        if (directoryGroups == null) {
            try {
                directoryGroups = new HashSet<AuthProviderUserGroup>(
                        new RBACADGroupDAO(rbacDao).getGroupsById(new ArrayList<String>(directoryGroupIds)));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return directoryGroups;
    }

    /**
     * Links both sides. The group row gains the directory group ids, and each directory_group row,
     * keyed by its string id, gains this group's UUID.
     */
    public void addAdGroups(Set<AuthProviderUserGroup> addedAdGroups) throws RBACException {
        Set<String> addedAdGroupIds = new HashSet<String>(addedAdGroups.size());
        for (AuthProviderUserGroup adGroup : addedAdGroups) {
            addedAdGroupIds.add(adGroup.getId());
        }
        try {
            List<Statement> statements = new ArrayList<>();
            statements.add(rbacDao.bindStatement("update group set directory_groups = directory_groups + ? where id = ?", 
                    addedAdGroupIds,
                    getId()));
            String addAdGroupStatement = "update directory_group set groups = groups + ? where id = ?";
            Set<UUID> id = new TinySet<>(new UUID[]{getId()});
            for (AuthProviderUserGroup adGroup : addedAdGroups) {
                statements.add(rbacDao.bindStatement(addAdGroupStatement, id, adGroup.getId()));
            }
            rbacDao.execute(statements.toArray(new Statement[0]));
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
     * Reverses addAdGroups on both the group row and each directory_group row, then trims any
     * loaded caches.
     */
    public void removeAdGroups(Set<AuthProviderUserGroup> removedAdGroups) throws RBACException {
        Set<String> removedAdGroupIds = new HashSet<String>(removedAdGroups.size());
        for (AuthProviderUserGroup adGroup : removedAdGroups) {
            removedAdGroupIds.add(adGroup.getId());
        }
        try {
            List<Statement> statements = new ArrayList<>();
            statements.add(rbacDao.bindStatement("update group set directory_groups = directory_groups - ? where id = ?", 
                    removedAdGroupIds,
                    getId()));
            String addAdGroupStatement = "update directory_group set groups = groups - ? where id = ?";
            Set<UUID> id = new TinySet<>(new UUID[]{getId()});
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

    @Override
    public Set<Capability> getCapabilities() {
        return capabilities;
    }

    @Override
    public void addCapabilities(Set<Capability> addedCapabilities) throws RBACException {
        Set<String> addedCapabilityIds = new HashSet<String>(addedCapabilities.size());
        for (Capability mCapability : addedCapabilities) {
            addedCapabilityIds.add(mCapability.getId());
        }
        try {
            rbacDao.executeWrite("update group set capabilities = capabilities + ? where id = ?", addedCapabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        capabilities.addAll(addedCapabilities);
    }

    /**
     * Removes capability ids from the column with set subtraction; capabilities that are absent
     * are ignored.
     */
    public void removeCapabilities(Set<Capability> removedCapabilities) throws RBACException {
        Set<String> removedCapabilityIds = new HashSet<String>(removedCapabilities.size());
        for (Capability mCapability : removedCapabilities) {
            removedCapabilityIds.add(mCapability.getId());
        }
        try {
            rbacDao.executeWrite("update group set capabilities = capabilities - ? where id = ?", removedCapabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        capabilities.removeAll(removedCapabilities);
    }

    @Override
    public void setCapabilities(Set<Capability> setCapabilities) throws RBACException{
        Set<String> capablitiesSet = new HashSet<String>(setCapabilities.size());
        for (Capability mCapability : setCapabilities) {
            capablitiesSet.add(mCapability.getId());
        }
        try {
            rbacDao.executeWrite("update group set capabilities = ? where id = ?", capablitiesSet, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        // Clears and refills the existing set instead of replacing it, so a set returned earlier
        // by getCapabilities shows the new contents.
        capabilities.clear();
        capabilities.addAll(setCapabilities);
    }
    
    
    /**
     * Needs only one stage, because dataSetIds is always set at construction; the resolved set is
     * cached until setDataSets replaces it.
     */
    public Set<RBACDataSet> getDataSets() throws RBACException{
        if(dataSets == null){
            try{
                dataSets = new HashSet<RBACDataSet>(new RBACDataSetDAO(rbacDao).getDataSets(new ArrayList<>(dataSetIds)));
            } catch (CassandraException e){
                throw new RBACException(e);
            }
        }
        return dataSets;
    }
    
    public void addDataSets(Set<RBACDataSet> addedDataSets) throws RBACException{
        
        Set<UUID> addedDataSetIds = new HashSet<>(addedDataSets.size());
        for (RBACDataSet dataSet : addedDataSets){
            addedDataSetIds.add(dataSet.getId());
        }
        
        try{
            rbacDao.executeWrite("update group set data_sets = data_sets + ? where id = ?",  addedDataSetIds, getId());
        } catch (CassandraException e){
            throw new RBACException(e);
        }
        // Updated without a null check, since dataSetIds is never null after construction.
        dataSetIds.addAll(addedDataSetIds);
        if(dataSets!=null){
            dataSets.addAll(addedDataSets);
        }
    }
    
    public void removeDataSets(Set<RBACDataSet> removedDataSets) throws RBACException{
        Set<UUID> removedDataSetIds = new HashSet<>(removedDataSets.size());
        for (RBACDataSet mCapability : removedDataSets) {
            removedDataSetIds.add(mCapability.getId());
        }
        
        try{
            rbacDao.executeWrite("update group set data_sets = data_sets - ? where id = ?",  removedDataSetIds, getId());
        } catch(CassandraException e){
            throw new RBACException(e);
        }
        // The id set is trimmed unconditionally, and the resolved set only if it was already
        // loaded.
        dataSetIds.removeAll(removedDataSetIds);
        if(dataSets!=null){
            dataSets.removeAll(removedDataSets);
        }
    }
    
    public void setDataSets(Set<RBACDataSet> dataSets) throws RBACException{
        Set<UUID> setDataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet mDataSet : dataSets) {
            setDataSetIds.add(mDataSet.getId());
        }
        
        try{
            rbacDao.executeWrite("update group set data_sets = ? where id = ?",  setDataSetIds, getId());
        } catch(CassandraException e){
            throw new RBACException(e);
        }
        // The cache becomes the caller's own set instance, not a copy like the constructors make,
        // and the id set is swapped for the new one.
        this.dataSets = dataSets;
        this.dataSetIds = setDataSetIds;
    }
    
    /**
     * A group counts as required if its flag is set or it is the default role, whatever the flag
     * says.
     */
    public boolean getRequired() {
        return required || isDefaultRole();
    }

    /**
     * For the default role the result depends only on whether it is also the super admin role, so
     * that role is never editable. Any other group is editable exactly when its required flag is
     * false.
     */
    public boolean getEditable() {
        //special check for default and super admin role
        if(isDefaultRole()){
            return !isSuperAdminRole();
        }
        return !required;
    }

    /**
     * Loads users and directory groups (reading them if needed) and removes both sides of every
     * link, so no user or directory_group row keeps this group's id. These removals run as their
     * own executes before the final delete, so if that delete fails the links are already gone.
     */
    protected void doDelete() throws RBACException {
        try {
            removeUsers(getUsers());
            removeAdGroups(getDirectoryGroups());
            List<Statement> statements = new ArrayList<>();
            
            statements.add(rbacDao.bindStatement("delete from group where id = ?", getId()));
            // Also deletes the row in RBACGroupDAO.GROUP_INDEX whose GROUP_ID equals this group's
            // id; it is sent together with the group row delete.
            statements.add(
                    rbacDao.delete
                        .from(RBACGroupDAO.GROUP_INDEX)
                        .where(RBACGroupDAO.GROUP_ID.eq(getId()))
                        .bind());
            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

}
