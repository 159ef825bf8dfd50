/*
 * Represents a Cassandra-backed role-based-access user and keeps its group ids, capabilities, data
 * set ids, API key and internal flag in memory, mirroring every change as CQL through the shared
 * RBACUserDAO. Methods that keep in-memory state write to the database first and touch their
 * fields only after the write returns, so a CassandraException (rethrown as RBACException) leaves
 * the object as it was. Group and data set objects are resolved lazily from their ids and cached
 * in fields, while directory groups are cached in a table row with a time-to-live. For local
 * (DEFAULT) users, password methods store a PBKDF2 hash with a comma-joined history in user_auth
 * and keep timestamps and a reset token in user_auth_history. Deletion unlinks groups, removes
 * user-owned content through other DAOs, then deletes the user's rows in one execute call.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.Pbkdf2Exception;
import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserAuthHistory;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.enums.UserUsageReportingStatus;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * The RBACUser implementation of {@link RBACUser}.
 *
 */
public class RBACUserDO extends RBACUser {

    private static final Logger logger = CustomLogger.getLogger(RBACUserDO.class);

    /**
     * Fifteen minutes is 900 seconds, used as the CQL TTL in cacheAdGroups so a cached
     * directory-group row expires and the next cached load falls back to a real-time directory
     * query.
     */
    public static final long AD_GROUP_CACHE_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(15);
    /**
     * Maximum number of hashes setPassword keeps in the history: with h1..h5 stored, h5 (the last,
     * oldest) is dropped and the new hash is put first, giving new,h1..h4.
     */
    private static final int NUM_PASSWORD_HISTORY = 5;
    /**
     * One day in milliseconds (86,400,000), the minimum gap checkPassword enforces between
     * password changes for ACTIVE users under the strict policy.
     */
    private static final long MIN_PASSWORD_CHANGE_DURATION =  TimeUnit.DAYS.toMillis(1);

    /**
     * Source of every read and write here, and also of the directoryProviders map and the delete
     * query builder used in delete().
     */
    private final RBACUserDAO rbacDao;

    /**
     * Persisted group ids; add, remove and set keep it in step with the user row.
     */
    protected Set<UUID> groupIds = null;
    /**
     * Resolved groups, null until getUserSpecificGroups loads them; add and remove update it only
     * when it has been loaded.
     */
    protected Set<RBACGroup> groups = null;
    protected Set<Capability> capabilities = null;
    protected Set<UUID> dataSetIds = null;
    /**
     * Resolved data sets, null until getUserSpecificDataSets loads them from dataSetIds.
     */
    protected Set<RBACDataSet> dataSets = null;
    /**
     * Null means the key has not been read yet, which makes getApiKey query api_user.
     */
    protected String apiKey = null;
    protected String password = null;
    protected String salt = null;
    protected boolean internal = false;


    /**
     * Builds a user that has no stored state yet: the id sets start empty, and groups starts as an
     * empty set rather than null, so getUserSpecificGroups returns it without a database query;
     * dataSets stays null and is loaded lazily.
     */
    protected RBACUserDO(RBACUserDAO rbacDao, String userName, int type, String domain, String upn, String email) {
        super(userName, AuthenticationMethod.fromValue(type), domain, upn, email);
        this.rbacDao = rbacDao;

        groupIds = new TinySet<>();
        groups = new TinySet<>();
        capabilities = new TinySet<>();
        dataSetIds = new TinySet<>();

        internal = false;
    }

    protected RBACUserDO(RBACUserDAO rbacDao, UUID uuid, String apiId, String userName, int type,
                         Set<UUID> groupIds, Set<String> capabilityIds, Set<UUID> dataSetIds, String domain, String upn, String email, boolean internal,
                         int authStatus, int usageReportingStatus) {
        // Passes a null API key so the first getApiKey call reads it from api_user.
        this(rbacDao, uuid, apiId, userName, type, groupIds, capabilityIds, dataSetIds, domain, upn, email, internal,
             null, authStatus, usageReportingStatus);
    }

    /**
     * Builds a user from stored values: the id sets are copied into new HashSets so later changes
     * do not reach the caller's sets, and capability id strings are turned into Capability values
     * with Capability.fromId. groups and dataSets stay null for lazy loading.
     */
    protected RBACUserDO(RBACUserDAO rbacDao, UUID uuid, String apiId, String userName, int type,
                         Set<UUID> groupIds, Set<String> capabilityIds, Set<UUID> dataSetIds, String domain, String upn, String email, boolean internal,
                         String apiKey, int authStatus, int usageReportingStatus) {
        super(uuid, apiId, userName, AuthenticationMethod.fromValue(type), domain, upn, email, UserAuthStatus.fromValue(authStatus),
              UserUsageReportingStatus.fromValue(usageReportingStatus));
        this.rbacDao = rbacDao;

        this.groupIds = new HashSet<>(groupIds);
        Set<Capability> capabilities = new HashSet<>(capabilityIds.size());
        for (String id : capabilityIds) {
            capabilities.add(Capability.fromId(id));
        }
        this.capabilities = new HashSet<>(capabilities);
        this.dataSetIds = new HashSet<>(dataSetIds);
        this.apiKey = apiKey;
        this.internal = internal;
    }

    /**
     * Writes only the email column of the user row; no field of this class changes.
     */
    protected void saveUserData(final String email) throws RBACException{
        try {
            rbacDao.executeWrite("update user set email = ? where id = ?",
                                 email, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Reads at most one row; the select's column order matches the UserAuthHistory constructor
     * arguments, and a user with no row gets a default-constructed history instead of null.
     */
    @Override
    public UserAuthHistory getAuthHistory() throws RBACException {
        try {
            Row row = rbacDao.executeRead("select user_id, num_unsuccessful_logins,last_unsuccessful_login_timestamp, " +
                                          "last_password_change_timestamp,last_login_timestamp from user_auth_history where user_id = ?", getId()).one();
            if (row != null) {
                return new UserAuthHistory(row.getUUID(0), row.getInt(1), row.getLong(2), row.getLong(3), row.getLong(4));
            } else {
                return new UserAuthHistory();
            }
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * All four counters and timestamps are written together, so a caller changing one must pass a
     * history holding the current values of the others; a write the driver reports as not applied
     * becomes an RBACException.
     */
    @Override
    public void setAuthHistory(UserAuthHistory history) throws RBACException {
        try {
            if (!rbacDao.executeWrite("update user_auth_history set num_unsuccessful_logins = ?,  last_unsuccessful_login_timestamp = ?, " +
                                      "last_password_change_timestamp = ?, last_login_timestamp = ? where user_id = ?",
                                      history.getNumUnsuccessfulLogins(), history.getLastUnsuccessfulLoginTimestamp(),
                                      history.getLastPasswordChangeTimestamp(), history.getLastLoginTimestamp(), getId()).wasApplied()) {
                throw new RBACException("Failed to update user auth history");
            }
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Returns the live set, not a copy, so changes made by a caller alter this object's state
     * without any database write.
     */
    public Set<UUID> getGroupIds() throws RBACException {
        return groupIds;
    }

    /**
     * Loads the groups once through RBACGroupDAO and caches them; every later call returns the
     * same set instance.
     */
    public Set<RBACGroup> getUserSpecificGroups() throws RBACException {
        if (groups == null) {
            try {
                groups = new HashSet<>(new RBACGroupDAO(rbacDao).getGroups(groupIds));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }
        return groups;
    }

    /**
     * Uses the cached directory groups when a cache row exists.
     */
    public Set<AuthProviderUserGroup> loadDirectoryGroups() throws RBACException {
        return loadDirectoryGroups(true);
    }

    /**
     * Checks if the directory is responding
     * @return false if there are no configured DP or none of the configured DP has a responsive, otherwise true.
     */
    public boolean isDirectoryAvailable() {
        // Short-circuits: with no providers configured it returns false without querying,
        // otherwise it stops at the first provider that reports itself available.
        return !rbacDao.directoryProviders.isEmpty() &&
                rbacDao.directoryProviders.values().stream().anyMatch(DirectoryProvider::isDirectoryAvailable);
    }

    /**
     * The cached path returns whatever ids the user_directory_groups row holds, resolved through
     * RBACADGroupDAO, even if that set is empty. The real-time path picks the provider keyed by
     * this user's authentication type; an empty directory result returns an empty set without
     * writing the cache, so the next cached call queries the directory again. Non-empty results
     * are converted, cached, then returned.
     */
    public Set<AuthProviderUserGroup> loadDirectoryGroups(boolean useCache) throws RBACException {
        // If the cache is not requested, skip to the end of the method and call the AD for a real time load.
        if (useCache) {
            try {
                Row row = rbacDao.executeRead(
                        "select directory_groups, cached from user_directory_groups where id = ?",
                        getId()).one();
                if (row != null) {
                    Set<String> adGroupIds = row.getSet(0, String.class);
                    return new HashSet<>(new RBACADGroupDAO(rbacDao).getGroupsById(new ArrayList<>(adGroupIds)));
                }
                // If the cache entry is not found, the real-time load will be performed.
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }

        if (!rbacDao.directoryProviders.containsKey(getType())) {
            throw new RBACException("Cannot load Directory groups without configuration.");
        }

        Collection<Group> groups = rbacDao.directoryProviders.get(getType()).queryUserGroups(getUserName(), getDomain());
        if (groups.isEmpty()) return new TinySet<>();

        try {
            Set<AuthProviderUserGroup> apGroups = new HashSet<>(new RBACADGroupDAO(rbacDao).convertGroups(groups, false));

            cacheAdGroups(apGroups);
            return apGroups;
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Stores only the group ids, keyed by user id; an insert replaces the user's previous row, and
     * the TTL of AD_GROUP_CACHE_TIMEOUT_SECONDS makes the row disappear after 15 minutes. Throws
     * CassandraException unwrapped, so callers wrap it.
     */
    public void cacheAdGroups(Collection<AuthProviderUserGroup> groups) throws CassandraException {
        Set<String> newAdGroupIds = new HashSet<>(groups.size());
        for (AuthProviderUserGroup group: groups) {
            newAdGroupIds.add(group.getId());
        }

        rbacDao.executeWrite(
            String.format("insert into user_directory_groups (id, cached, directory_groups) values (?, ?, ?) using ttl %d",
                AD_GROUP_CACHE_TIMEOUT_SECONDS),
            getId(), true, newAdGroupIds
        );
    }

    /**
     * Builds one statement adding the ids to the user row's groups set plus one per group adding
     * this user's id to that group's users set, then runs them in a single execute call so both
     * sides of the link are written together.
     */
    public void addGroups(Set<RBACGroup> addedGroups) throws RBACException {
        Set<UUID> addedGroupIds = new HashSet<>(addedGroups.size());
        for (RBACGroup group : addedGroups) {
            addedGroupIds.add(group.getId());
        }

        try {
            List<Statement> statements = new ArrayList<>();

            // Set addition in CQL, so ids already present are not duplicated.
            statements.add(rbacDao.bindStatement("update user set groups = groups + ? where id = ?", addedGroupIds, getId()));

            String addGroupStatement = "update group set users = users + ? where id = ?";
            Set<UUID> id = new TinySet<>(getId());
            for (RBACGroup group : addedGroups) {
                statements.add(rbacDao.bindStatement(addGroupStatement, id, group.getId()));
            }

            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        // Local state changes only after execute succeeds.
        groupIds.addAll(addedGroupIds);
        if (groups != null) {
            groups.addAll(addedGroups);
        }
    }

    /**
     * Mirror of addGroups: subtracts the ids from the user row and this user's id from each
     * group's users set, then updates local state after success.
     */
    public void removeGroups(Set<RBACGroup> removedGroups) throws RBACException {
        Set<UUID> removedGroupIds = new HashSet<>(removedGroups.size());
        for (RBACGroup group : removedGroups) {
            removedGroupIds.add(group.getId());
        }

        try {
            List<Statement> statements = new ArrayList<>();

            statements.add(rbacDao.bindStatement("update user set groups = groups - ? where id = ?", removedGroupIds, getId()));

            String removeGroupStatement = "update group set users = users - ? where id = ?";
            Set<UUID> id = new TinySet<>(getId());
            for (RBACGroup group : removedGroups) {
                statements.add(rbacDao.bindStatement(removeGroupStatement, id, group.getId()));
            }

            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        groupIds.removeAll(removedGroupIds);
        if (groups != null) {
            groups.removeAll(removedGroups);
        }
    }

    /**
     * Computes the difference against the current groups: with existing {A,B} and new {B,C},
     * removed is {A} and added is {C}, so the user row is set to {B,C}, this user is taken out of
     * A's users and put into C's, and B is not written. Afterwards the fields hold the caller's
     * set itself, not a copy.
     */
    public void setGroups(Set<RBACGroup> groups) throws RBACException {
        Set<UUID> groupIds = transformToIds(groups);
        Set<UUID> existingGroupsIds = transformToIds(getGroups());

        Set<UUID> removedGroupIds = new HashSet<>();
        removedGroupIds.addAll(existingGroupsIds);
        removedGroupIds.removeAll(groupIds);

        Set<UUID> addedGroupIds = new HashSet<>();
        addedGroupIds.addAll(groupIds);
        addedGroupIds.removeAll(existingGroupsIds);

        try {
            List<Statement> statements = new ArrayList<>();

            // Overwrites the whole groups column rather than adding or subtracting.
            statements.add(rbacDao.bindStatement("update user set groups = ? where id = ?", groupIds, getId()));

            String removeGroupStatement = "update group set users = users - ? where id = ?";
            Set<UUID> id = new TinySet<>(getId());
            for (UUID groupId : removedGroupIds) {
                statements.add(rbacDao.bindStatement(removeGroupStatement, id, groupId));
            }

            String addGroupStatement = "update group set users = users + ? where id = ?";
            for (UUID groupId : addedGroupIds) {
                statements.add(rbacDao.bindStatement(addGroupStatement, id, groupId));
            }

            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        this.groupIds = groupIds;
        this.groups = groups;
    }

    /**
     * Converts capabilities to their string ids for the CQL set column, adds them to the user row,
     * then to the in-memory set.
     */
    public void addCapabilities(Set<Capability> capabilities) throws RBACException {
        Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }

        try {
            rbacDao.executeWrite("update user set capabilities = capabilities + ? where id = ?", capabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        this.capabilities.addAll(capabilities);
    }

    /**
     * Subtracts the capability ids from the user row, then removes the same capabilities from
     * memory.
     */
    public void removeCapabilities(Set<Capability> capabilities) throws RBACException {
        Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }

        try {
            rbacDao.executeWrite("update user set capabilities = capabilities - ? where id = ?", capabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        this.capabilities.removeAll(capabilities);
    }

    /**
     * Replaces the whole capabilities column; the in-memory set is cleared and refilled, so it
     * keeps the same instance.
     */
    public void setCapabilities(Set<Capability> capabilities) throws RBACException {
        Set<String> capabilityIds = new HashSet<>(capabilities.size());
        for (Capability capability : capabilities) {
            capabilityIds.add(capability.getId());
        }

        try {
            rbacDao.executeWrite("update user set capabilities = ? where id = ?", capabilityIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        this.capabilities.clear();
        this.capabilities.addAll(capabilities);
    }

    /**
     * Inserts the api_user row keyed by this user's API id, then caches the key in memory.
     */
    protected void saveApiKey(String key) throws RBACException {
        try {
            rbacDao.executeWrite("insert into api_user (api_id, user_id, api_key) values (?, ?, ?)", getApiId(), getId(), key);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        apiKey = key;
    }

    /**
     * A missing api_user row leaves apiKey null, so each call then repeats the query.
     */
    @Override
    public String getApiKey() throws RBACException {
        if (apiKey != null) {
            return apiKey;
        }

        try {
            apiKey = null;
            Row row = rbacDao.executeRead("select api_key from api_user where api_id = ?", getApiId()).one();
            if (row != null) {
                apiKey = row.getString(0);
            }
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        return apiKey;
    }

    /**
     * Returns a copy, so callers cannot change this user's capabilities through it.
     */
    @Override
    public Set<Capability> getUserSpecificCapabilities() {
        return new HashSet<>(capabilities);
    }

    /**
     * Adds the ids to the user row's data_sets column, then to dataSetIds, and to dataSets only if
     * it has already been loaded.
     */
    public void addDataSets(Set<RBACDataSet> dataSets) throws RBACException {
        Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }

        try {
            rbacDao.executeWrite("update user set data_sets = data_sets + ? where id = ?", dataSetIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        this.dataSetIds.addAll(dataSetIds);
        if (this.dataSets != null) {
            this.dataSets.addAll(dataSets);
        }
    }

    /**
     * Subtracts the ids from the user row, then from dataSetIds and from dataSets only if it has
     * been loaded.
     */
    public void removeDataSets(Set<RBACDataSet> dataSets) throws RBACException {
        Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }

        try {
            rbacDao.executeWrite("update user set data_sets = data_sets - ? where id = ?", dataSetIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        this.dataSetIds.removeAll(dataSetIds);
        if (this.dataSets != null) {
            this.dataSets.removeAll(dataSets);
        }
    }

    /**
     * Overwrites the data_sets column, then makes the fields hold the caller's set itself and the
     * new id set.
     */
    public void setDataSets(Set<RBACDataSet> dataSets) throws RBACException {
        Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
        for (RBACDataSet dataSet : dataSets) {
            dataSetIds.add(dataSet.getId());
        }

        try {
            rbacDao.executeWrite("update user set data_sets = ? where id = ?", dataSetIds, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }

        this.dataSets = dataSets;
        this.dataSetIds = dataSetIds;
    }

    /**
     * Loads the data sets once from dataSetIds and caches them, but returns a fresh copy on each
     * call, unlike getUserSpecificGroups.
     */
    public Set<RBACDataSet> getUserSpecificDataSets() throws RBACException {
        if (dataSets == null) {
            try {
                dataSets = new HashSet<>(new RBACDataSetDAO(rbacDao).getDataSets(new ArrayList<>(dataSetIds)));
            } catch (CassandraException e) {
                throw new RBACException(e);
            }
        }

        return new HashSet<>(dataSets);
    }

    /**
     * Writes the internal column first; the field changes only if the write succeeds.
     */
    @Override
    public void setInternal(boolean internal) throws RBACException {
        try {
            rbacDao.executeWrite("update user set internal = ? where id = ?", internal, getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
        this.internal = internal;
    }

    public boolean isInternal() throws RBACException {
        return internal;
    }

    /**
     * Order matters: removeGroups runs first (loading groups if needed) so no group row still
     * lists this user, then each content DAO deletes what the user owns, and finally the user,
     * API, auth-history, login and index rows are deleted in one execute call. A failure partway
     * leaves earlier steps done.
     */
    public void delete() throws RBACException {
        try {
            removeGroups(getUserSpecificGroups());

            User user = User.fromRBACUser(this);
            new DashboardGroupDAO().deleteDashboardGroup(user);
            new AlertDAO().deleteAlerts(user);
            new ScheduledReportDAO().deleteReports(user);
            new BookmarkedQueryDAO().deleteBookmarkedQueries(user);
            new ExtractedFieldDAO().deleteExtractedFields(user);
            new SharedDashboardUrlDAO().deleteSharedDashboardUrls(user);

            List<Statement> statements = new ArrayList<>();

            statements.add(rbacDao.bindStatement("delete from user where id = ?", getId()));
            statements.add(rbacDao.bindStatement("delete from api_user where api_id = ?", getApiId()));
            statements.add(rbacDao.bindStatement("delete from user_auth_history where user_id = ?", getId()));
            // The auth rows as created: VIDM one name-and-upn row, others a name row and a upn-only row.
            boolean vidm = getType() == AuthenticationMethod.VIDM;
            // For a non-VIDM user with upn "a@b" this deletes the (name, type, domain, "") row,
            // and the next statement deletes ("", type, domain, "a@b"); a VIDM user with a null
            // upn is matched with "".
            statements.add(rbacDao.bindStatement("delete from user_auth where user_name = ? and type = ? and domain = ? and upn = ?",
                                                 getUserName(), getType().getValue(), getDomain(), vidm && getUpn() != null ? getUpn() : ""));
            if (!vidm && !StringUtils.empty(getUpn())) {
                statements.add(rbacDao.bindStatement("delete from user_auth where user_name = ? and type = ? and domain = ? and upn = ?",
                                                     "", getType().getValue(), getDomain(), getUpn()));
            }

            UUID id = getId();
            // Removes this user's entry from the USER_INDEX table through the DAO's query builder.
            statements.add(rbacDao.delete.from(RBACUserDAO.USER_INDEX).where(RBACUserDAO.USER_ID.eq(id)).bind());

            rbacDao.execute(statements);
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Reads the stored history from the local login row (upn "") and appends the parsed hashes to
     * the caller's list; setPassword depends on this list being filled in. With a null list the
     * collected history is discarded. Without the strict policy nothing is rejected.
     */
    public void checkPassword(String password,
                              boolean strictPasswordPolicy,
                              List<String> nullableOldPasswords) throws RBACException {
        try {
            List<String> oldPasswords = nullableOldPasswords != null ? nullableOldPasswords : new ArrayList<>();
            Statement statement = rbacDao.bindStatement("select history from user_auth where user_name = ? and type = ? and domain = ? and upn = ?",
                    getUserName(), getType().getValue(), getDomain(), "");
            Row row = rbacDao.executeRead(statement).one();
            if (row != null) {
                String oldPasswordsString = row.getString(0);
                if (StringUtils.notEmpty(oldPasswordsString)) {
                    oldPasswords.addAll(Arrays.asList(oldPasswordsString.split(",")));
                }
            }

            if (strictPasswordPolicy) {
                UserAuthHistory history = getAuthHistory();
                if (getAuthStatus().equals(UserAuthStatus.ACTIVE) &&
                        (System.currentTimeMillis() - history.getLastPasswordChangeTimestamp() < MIN_PASSWORD_CHANGE_DURATION)) {
                    throw new RBACException("Password change is allowed only once per day");
                }

                for (String oldPassword: oldPasswords) {
                    // Compares the new plaintext against each stored hash, since the stored hashes
                    // cannot be compared with each other directly.
                    if (SecurityUtil.validatePasswordWithPbkdf2Hash(password, oldPassword)) {
                        throw new RBACException("Attempt to set password which was used before.");
                    }
                }
            }
        } catch (CassandraException | Pbkdf2Exception e) {
            throw new RBACException(e);
        }
    }

    /**
     * Only local DEFAULT users may set a password. The hash is created, checkPassword fills and
     * validates the history, the oldest entry is trimmed, the new hash is put first, and the whole
     * user_auth row is written; then the change timestamp is recorded, the status is set to ACTIVE
     * and any reset token is cleared.
     */
    public void setPassword(String password, boolean strictPasswordPolicy) throws RBACException {
        try {
            if (getType() != AuthenticationMethod.DEFAULT) {
                throw new RBACException("Attempt to set password on non-local user.");
            }

            String passwordHash = SecurityUtil.createPbkdf2Hash(password);
            List<String> oldPasswords = new ArrayList<>();
            checkPassword(password, strictPasswordPolicy, oldPasswords);
            if (oldPasswords.size() == NUM_PASSWORD_HISTORY) {
                oldPasswords.remove(NUM_PASSWORD_HISTORY - 1);
            }
            oldPasswords.add(0, passwordHash);

            // The insert replaces the existing local login row, so password and history change
            // together.
            rbacDao.executeWrite("insert into user_auth (user_name, type, domain, upn, id, password, history) values (?, ?, ?, ?, ?, ?, ?)",
                                 getUserName(), getType().getValue(), getDomain(), "", getId(), passwordHash,
                                 String.join(",", oldPasswords));

            registerPasswordChange();
            setAuthStatus(UserAuthStatus.ACTIVE);
            nullifyPasswordResetToken();
        } catch(CassandraException | Pbkdf2Exception e) {
            throw new RBACException(e);
        }
    }

    /**
     * Clears the token by writing null with a zero timestamp; only DEFAULT users are allowed.
     */
    public void nullifyPasswordResetToken() throws RBACException {
        try {
            if (getType() != AuthenticationMethod.DEFAULT) {
                throw new RBACException("Attempt to nullify password reset token on non-local user.");
            }
            rbacDao.executeWrite("update user_auth_history set reset_token = ?, token_timestamp = ? where user_id = ?",
                                 null, 0L, getId());
        } catch(CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Stores a 25-character random token with the current time in the user's auth-history row and
     * returns it to the caller; a later call replaces the earlier token.
     */
    public String resetPassword() throws RBACException {
        try {
            if (getType() != AuthenticationMethod.DEFAULT) {
                throw new RBACException("Attempt to reset password on non-local user.");
            }

            String resetToken = SecurityUtil.generateRandomString(25);
            rbacDao.executeWrite("update user_auth_history set reset_token = ?, token_timestamp = ? where user_id = ?",
                                 resetToken, System.currentTimeMillis(), getId());
            return resetToken;
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Updates only the password-change timestamp that checkPassword reads; throws
     * CassandraException unwrapped, which setPassword catches.
     */
    void registerPasswordChange() throws CassandraException, RBACException {
        rbacDao.executeWrite(
                "UPDATE user_auth_history SET last_password_change_timestamp = ? WHERE user_id = ?",
                System.currentTimeMillis(), getId());
    }

    /**
     * Persists the status value only; the status held in memory is not changed here.
     */
    public void saveAuthStatus(UserAuthStatus authStatus) throws RBACException {
        try {
            rbacDao.executeWrite(
                "update user set status = ? where id = ?",
                authStatus.getValue(), getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Writes the status to a separate table keyed by user id, not to the user row.
     */
    public void saveUsageReportingStatus(UserUsageReportingStatus usageReportingStatus) throws RBACException {
        try {
            rbacDao.executeWrite(
                "update user_usage_reporting_config set status = ? where user_id = ?",
                usageReportingStatus.getValue(), getId());
        } catch (CassandraException e) {
            throw new RBACException(e);
        }
    }

    /**
     * Collects group ids into a new set, used by setGroups to compute the difference.
     */
    private Set<UUID> transformToIds(Set<RBACGroup> groups) {
        Set<UUID> ids = new HashSet<>(groups.size());
        for (RBACGroup group : groups) {
            ids.add(group.getId());
        }
        return ids;
    }
}
