/*
 * Represents a user stored in Cassandra tables and reads and writes that user's own rows through
 * the shared RBACUserDAO. Local copies of group, capability and data set membership are kept in
 * step with each write. Every mutator writes first and changes local fields only after the write
 * returns, so a CassandraException leaves in-memory state untouched and reaches callers as an
 * RBACException. Group and data set objects are loaded lazily from their stored ids and then
 * cached in fields. Directory groups come from a per-user cache row with a time-to-live, or else
 * from the directory provider registered for the user's authentication type. Password changes go
 * through checkPassword for history and rate rules, then store a PBKDF2 hash plus a comma-joined
 * list of recent hashes.
 */
package com.vmware.loginsight.database.dao;

import com.datastax.oss.driver.api.core.cql.BoundStatement;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.cql.Statement;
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

public class RBACUserDO extends RBACUser {

  /**
   * 15 minutes, which is 900 seconds. It is inlined as the CQL TTL of the user_directory_groups
   * insert, so a cached row disappears after that and loadDirectoryGroups falls through to the
   * directory provider.
   */
  private static final long AD_GROUP_CACHE_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(15);

  /**
   * Upper bound on kept password hashes: when setPassword finds exactly five, it drops the last
   * one before prepending the new hash, so the stored list stays at five.
   */
  private static final int NUM_PASSWORD_HISTORY = 5;
  // last password change timestamp is valid for 24 hours
  // after which the user would be allowed to change his password
  private static final long MIN_PASSWORD_CHANGE_DURATION = TimeUnit.DAYS.toMillis(1);

  /**
   * Supplies executeRead, executeWrite, bindStatement, execute, the delete builder and the
   * directoryProviders map. It is also handed to the group, directory group and data set DAOs
   * created here.
   */
  private final RBACUserDAO rbacDao;
  /**
   * Stored group ids of the user row. Add, remove and set keep it equal to what was last written.
   */
  protected Set<UUID> groupIds;
  /**
   * Lazily loaded group objects; null means not yet loaded. The new-user constructor sets an empty
   * set instead, so no lookup ever runs for that instance.
   */
  protected Set<RBACGroup> groups = null;
  protected Set<Capability> capabilities;
  protected Set<UUID> dataSetIds;
  /**
   * Null until getUserSpecificDataSets loads it. Add and remove only touch it once it has been
   * loaded.
   */
  protected Set<RBACDataSet> dataSets = null;
  /**
   * Cached API key. null makes getApiKey query api_user again.
   */
  protected String apiKey = null;
  protected String password = null;
  protected String salt = null;
  protected boolean internal;

  /**
   * Builds a user that has no stored membership yet. The empty sets mean later add calls start
   * from nothing, and getUserSpecificGroups returns the empty set without querying.
   */
  protected RBACUserDO(
      RBACUserDAO rbacDao,
      String userName,
      int type,
      String domain,
      String upn,
      String email) {
    super(userName, AuthenticationMethod.fromValue(type), domain, upn, email);

    this.rbacDao = rbacDao;
    groupIds = new TinySet<>();
    groups = new TinySet<>();
    capabilities = new TinySet<>();
    dataSetIds = new TinySet<>();
    internal = false;
  }

  /**
   * Passes a null apiKey, so the key is fetched on first getApiKey call.
   */
  protected RBACUserDO(
      RBACUserDAO rbacDao,
      UUID uuid,
      String apiId,
      String userName,
      int type,
      Set<UUID> groupIds,
      Set<String> capabilityIds,
      Set<UUID> dataSetIds,
      String domain,
      String upn,
      String email,
      boolean internal,
      int authStatus) {
    this(
        rbacDao,
        uuid,
        apiId,
        userName,
        type,
        groupIds,
        capabilityIds,
        dataSetIds,
        domain,
        upn,
        email,
        internal,
        null,
        authStatus);
  }

  /**
   * Builds a user from stored column values. Incoming id sets are copied into new HashSets, so
   * later add and remove calls change only this object's sets. Capability ids are mapped through
   * Capability.fromId. groups and dataSets stay null here, so they load lazily.
   */
  protected RBACUserDO(
      RBACUserDAO rbacDao,
      UUID uuid,
      String apiId,
      String userName,
      int type,
      Set<UUID> groupIds,
      Set<String> capabilityIds,
      Set<UUID> dataSetIds,
      String domain,
      String upn,
      String email,
      boolean internal,
      String apiKey,
      int authStatus) {
    super(uuid, apiId, userName, AuthenticationMethod.fromValue(type), domain, upn, email,
        UserAuthStatus.fromValue(authStatus));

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
   * Writes only the email column; no local field changes here.
   */
  protected void saveUserData(String email) throws RBACException {

    try {
      rbacDao.executeWrite("update user set email = ? where id = ?", email, getId());
    } catch (CassandraException e) {
      throw new RBACException(e);
    }
  }

  @Override
  public UserAuthHistory getAuthHistory() throws RBACException {
    try {
      // Columns are read by position in select order: 0 user_id, 1 failure count, then the
      // last-failure, last-password-change and last-login timestamps. Reordering the select list
      // requires reordering the getters.
      Row row = rbacDao.executeRead(
          "select user_id, num_unsuccessful_logins,"
              + "last_unsuccessful_login_timestamp, last_password_change_timestamp,"
              + "last_login_timestamp from user_auth_history where user_id = ?", getId()).one();
      if (row != null) {
        return new UserAuthHistory(
            row.getUuid(0),
            row.getInt(1),
            row.getLong(2),
            row.getLong(3),
            row.getLong(4));
      } else {
        // With no history row, callers get a no-argument UserAuthHistory instead of null.
        return new UserAuthHistory();
      }
    } catch (CassandraException e) {
      throw new RBACException(e);
    }
  }

  @Override
  public void setAuthHistory(UserAuthHistory history) throws RBACException {
    try {
      // A write that the driver reports as not applied becomes an RBACException instead of passing
      // silently.
      if (!rbacDao.executeWrite("update user_auth_history set"
              + " num_unsuccessful_logins = ?,  last_unsuccessful_login_timestamp = ?,"
              + " last_password_change_timestamp = ?, last_login_timestamp = ? where user_id = ?",
          history.getNumUnsuccessfulLogins(),
          history.getLastUnsuccessfulLoginTimestamp(),
          history.getLastPasswordChangeTimestamp(),
          history.getLastLoginTimestamp(),
          getId()).wasApplied()) {
        throw new RBACException("Failed to update user auth history");
      }
    } catch (CassandraException e) {
      throw new RBACException(e);
    }
  }

  public Set<UUID> getGroupIds() throws RBACException {
    return groupIds;
  }

  /**
   * Queries the group table once from groupIds. After that, addGroups and removeGroups keep the
   * cache current. The cached set itself is returned, not a copy, so changes made by the caller
   * alter this object's cache.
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

  public Set<AuthProviderUserGroup> loadDirectoryGroups() throws RBACException {
    return loadDirectoryGroups(true);
  }

  /**
   * True only when at least one configured provider reports that its directory is reachable.
   */
  public boolean isDirectoryAvailable() {
    return !rbacDao.directoryProviders.isEmpty() &&
        rbacDao.directoryProviders.values().stream()
            .anyMatch(DirectoryProvider::isDirectoryAvailable);
  }

  /**
   * With useCache and a cache row present, the stored ids are resolved through RBACADGroupDAO and
   * the directory is never contacted. Otherwise a provider for getType() is required. Its result
   * is converted, written to the cache with the 15-minute TTL, and returned. An empty directory
   * result returns early without writing the cache, so the next call asks the directory again.
   */
  public Set<AuthProviderUserGroup> loadDirectoryGroups(boolean useCache) throws RBACException {

    if (useCache) {
      try {
        Row row = rbacDao.executeRead(
            "select directory_groups, cached from user_directory_groups where id = ?", getId())
            .one();
        if (row != null) {
          // Column 0 is the set of directory group ids. The cached flag in column 1 is not read.
          Set<String> adGroupIds = row.getSet(0, String.class);
          return new HashSet<>(new RBACADGroupDAO(rbacDao).getGroupsById(new ArrayList<>(adGroupIds)));
        }
      } catch (CassandraException e) {
        throw new RBACException(e);
      }
    }

    if (!rbacDao.directoryProviders.containsKey(getType())) {
      throw new RBACException("Cannot load Directory groups without configuration.");
    }

    Collection<Group> groups = rbacDao.directoryProviders.get(getType())
        .queryUserGroups(getUserName(), getDomain());
    if (groups.isEmpty()) {
      return new TinySet<>();
    }

    try {
      Set<AuthProviderUserGroup> apGroups =
          new HashSet<>(new RBACADGroupDAO(rbacDao).convertGroups(groups, false));

      cacheAdGroups(apGroups);

      return apGroups;
    } catch (CassandraException e) {
      throw new RBACException(e);
    }
  }

  /**
   * Collects the group ids and inserts the row, replacing any earlier cache for this user. For
   * example, three groups give a set of three ids, and the row expires 900 seconds later.
   */
  public void cacheAdGroups(Collection<AuthProviderUserGroup> groups) throws CassandraException {
    Set<String> newAdGroupIds = new HashSet<>(groups.size());
    for (AuthProviderUserGroup group : groups) {
      newAdGroupIds.add(group.getId());
    }

    rbacDao.executeWrite(String.format(
        "insert into user_directory_groups (id, cached, directory_groups) values (?, ?, ?) "
            + "using ttl %d", AD_GROUP_CACHE_TIMEOUT_SECONDS), getId(), true, newAdGroupIds);
  }

  /**
   * Updates both sides of the membership: the user's groups set, plus each group's users set gets
   * this user's id. All statements run in one execute call. Only after it succeeds are groupIds
   * and, if loaded, groups extended.
   */
  public void addGroups(Set<RBACGroup> addedGroups) throws RBACException {
    Set<UUID> addedGroupIds = new HashSet<>(addedGroups.size());
    for (RBACGroup group : addedGroups) {
      addedGroupIds.add(group.getId());
    }

    try {
      final List<BoundStatement> statements = new ArrayList<>();
      statements.add(rbacDao.bindStatement("update user set groups = groups + ? where id = ?",
          addedGroupIds,
          getId()));

      final String addGroupStatement = "update group set users = users + ? where id = ?";
      // Single-element set holding this user's id, reused as the bound value for every group
      // statement.
      final Set<UUID> id = new TinySet<>(getId());
      for (RBACGroup group : addedGroups) {
        statements.add(rbacDao.bindStatement(addGroupStatement, id, group.getId()));
      }
      rbacDao.execute(statements);
    } catch (CassandraException e) {
      throw new RBACException(e);
    }

    groupIds.addAll(addedGroupIds);
    if (groups != null) {
      groups.addAll(addedGroups);
    }
  }

  /**
   * Mirror of addGroups. It removes group ids from the user row and this user's id from each
   * group's users set, then shrinks the local sets only after success.
   */
  public void removeGroups(Set<RBACGroup> removedGroups) throws RBACException {
    Set<UUID> removedGroupIds = new HashSet<>(removedGroups.size());
    for (RBACGroup group : removedGroups) {
      removedGroupIds.add(group.getId());
    }

    try {
      final List<BoundStatement> statements = new ArrayList<>();
      statements.add(rbacDao.bindStatement("update user set groups = groups - ? where id = ?",
          removedGroupIds,
          getId()));

      final String removeGroupStatement = "update group set users = users - ? where id = ?";
      final Set<UUID> id = new TinySet<>(getId());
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
   * Computes a diff so that only changed groups are touched. Existing {A,B} and new {B,C} give
   * removed {A} and added {C}. The user row is overwritten with {B,C}, A loses this user, C gains
   * it, and B's row is not written.
   */
  public void setGroups(Set<RBACGroup> groups) throws RBACException {
    // This local shadows the field; the field is replaced only at the end, after the writes
    // succeed.
    final Set<UUID> groupIds = transformToIds(groups);
    final Set<UUID> existingGroupsIds = transformToIds(getGroups());
    final Set<UUID> removedGroupIds = new HashSet<>(existingGroupsIds);
    removedGroupIds.removeAll(groupIds);

    final Set<UUID> addedGroupIds = new HashSet<>(groupIds);
    addedGroupIds.removeAll(existingGroupsIds);

    try {
      final List<BoundStatement> statements = new ArrayList<>();
      statements.add(rbacDao.bindStatement("update user set groups = ? where id = ?",
          groupIds,
          getId()));

      final String removeGroupStatement = "update group set users = users - ? where id = ?";
      final Set<UUID> id = new TinySet<>(getId());
      for (UUID groupId : removedGroupIds) {
        statements.add(rbacDao.bindStatement(removeGroupStatement, id, groupId));
      }

      final String addGroupStatement = "update group set users = users + ? where id = ?";
      for (UUID groupId : addedGroupIds) {
        statements.add(rbacDao.bindStatement(addGroupStatement, id, groupId));
      }

      rbacDao.execute(statements);
    } catch (CassandraException e) {
      throw new RBACException(e);
    }

    // Both fields now refer to the new id set and to the caller's own set object.
    this.groupIds = groupIds;
    this.groups = groups;
  }

  /**
   * CQL set addition, so capabilities already present are left as they are. The local set grows
   * only after the write.
   */
  public void addCapabilities(Set<Capability> capabilities) throws RBACException {
    Set<String> capabilityIds = new HashSet<>(capabilities.size());
    for (Capability capability : capabilities) {
      capabilityIds.add(capability.getId());
    }

    try {
      rbacDao.executeWrite(
          "update user set capabilities = capabilities + ? where id = ?",
          capabilityIds,
          getId());
    } catch (CassandraException e) {
      throw new RBACException(e);
    }

    this.capabilities.addAll(capabilities);
  }

  public void removeCapabilities(Set<Capability> capabilities) throws RBACException {
    Set<String> capabilityIds = new HashSet<>(capabilities.size());
    for (Capability capability : capabilities) {
      capabilityIds.add(capability.getId());
    }

    try {
      rbacDao.executeWrite(
          "update user set capabilities = capabilities - ? where id = ?",
          capabilityIds,
          getId());
    } catch (CassandraException e) {
      throw new RBACException(e);
    }

    this.capabilities.removeAll(capabilities);
  }

  /**
   * Overwrites the stored set. clear plus addAll keeps the same local set instance instead of
   * replacing it.
   */
  public void setCapabilities(Set<Capability> capabilities) throws RBACException {
    Set<String> capabilityIds = new HashSet<>(capabilities.size());
    for (Capability capability : capabilities) {
      capabilityIds.add(capability.getId());
    }

    try {
      rbacDao.executeWrite(
          "update user set capabilities = ? where id = ?",
          capabilityIds,
          getId());
    } catch (CassandraException e) {
      throw new RBACException(e);
    }

    this.capabilities.clear();
    this.capabilities.addAll(capabilities);
  }

  /**
   * Writes the api_user row keyed by this user's api id, then caches the key locally.
   */
  protected void saveApiKey(String key) throws RBACException {
    try {
      rbacDao.executeWrite(
          "insert into api_user (api_id, user_id, api_key) values (?, ?, ?)",
          getApiId(),
          getId(),
          key);
    } catch (CassandraException e) {
      throw new RBACException(e);
    }

    apiKey = key;
  }

  /**
   * Returns the cached key if present. Otherwise it reads api_user. With no row it returns null
   * and leaves the cache empty, so the next call queries again.
   */
  public String getApiKey() throws RBACException {
    if (apiKey != null) {
      return apiKey;
    }

    try {
      Row row = rbacDao.executeRead("select api_key from api_user where api_id = ?", getApiId())
          .one();
      if (row != null) {
        apiKey = row.getString(0);
      }
    } catch (CassandraException e) {
      throw new RBACException(e);
    }

    return apiKey;
  }

  /**
   * Returns a copy, so callers cannot change this object's capability set.
   */
  public Set<Capability> getUserSpecificCapabilities() {
    return new HashSet<>(capabilities);
  }

  /**
   * Same write-then-update pattern as groups, but only the user row is written. The loaded
   * dataSets are extended only if they have already been loaded.
   */
  public void addDataSets(Set<RBACDataSet> dataSets) throws RBACException {
    Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
    for (RBACDataSet dataSet : dataSets) {
      dataSetIds.add(dataSet.getId());
    }

    try {
      rbacDao.executeWrite("update user set data_sets = data_sets + ? where id = ?", dataSetIds,
          getId());
    } catch (CassandraException e) {
      throw new RBACException(e);
    }

    this.dataSetIds.addAll(dataSetIds);
    if (this.dataSets != null) {
      this.dataSets.addAll(dataSets);
    }
  }

  public void removeDataSets(Set<RBACDataSet> dataSets) throws RBACException {
    Set<UUID> dataSetIds = new HashSet<>(dataSets.size());
    for (RBACDataSet dataSet : dataSets) {
      dataSetIds.add(dataSet.getId());
    }

    try {
      rbacDao.executeWrite("update user set data_sets = data_sets - ? where id = ?", dataSetIds,
          getId());
    } catch (CassandraException e) {
      throw new RBACException(e);
    }

    this.dataSetIds.removeAll(dataSetIds);
    if (this.dataSets != null) {
      this.dataSets.removeAll(dataSets);
    }
  }

  /**
   * Overwrites the stored set, then stores the new id set and the caller's set object in the
   * fields.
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
   * Loads data set objects once from dataSetIds. Unlike getUserSpecificGroups, it returns a copy
   * each time.
   */
  public Set<RBACDataSet> getUserSpecificDataSets() throws RBACException {
    if (dataSets == null) {
      try {
        dataSets = new HashSet<>(new RBACDataSetDAO(rbacDao).
            getDataSets(new ArrayList<>(dataSetIds)));
      } catch (CassandraException e) {
        throw new RBACException(e);
      }
    }

    return new HashSet<>(dataSets);
  }

  /**
   * Persists the flag before changing the field, so a failed write leaves the old value.
   */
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
   * Removes group membership first, so no group row still lists this user. Then each owning DAO
   * deletes the user's dashboards, alerts, reports, bookmarked queries, extracted fields and
   * shared URLs. Finally the user rows go in one batch. Each step runs on its own, so a failure
   * partway leaves earlier deletions in place.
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

      final List<BoundStatement> statements = new ArrayList<>();
      statements.add(rbacDao.bindStatement("delete from user where id = ?", getId()));
      statements.add(rbacDao.bindStatement("delete from api_user where api_id = ?", getApiId()));
      statements
          .add(rbacDao.bindStatement("delete from user_auth_history where user_id = ?", getId()));
      // A null upn is bound as an empty string, which matches the upn value setPassword writes
      // into user_auth.
      statements.add(rbacDao.bindStatement(
          "delete from user_auth where user_name = ? and type = ? and domain = ? and upn = ?",
          getUserName(), getType().getValue(), getDomain(),
          getUpn() != null ? getUpn() : ""));
      // Removes this user's entry from the USER_INDEX table, built with the query builder and
      // matched on USER_ID.
      statements.add(rbacDao.delete.from(RBACUserDAO.USER_INDEX).
          where(RBACUserDAO.USER_ID.eq(getId())).bind());
      rbacDao.execute(statements);
    } catch (CassandraException e) {
      throw new RBACException(e);
    }
  }

  /**
   * Loads the stored comma-separated hash history and appends it to the caller's list. setPassword
   * relies on that list being filled, while a null list means the hashes go into a throwaway list.
   * Without the strict policy this is all it does. With it, an ACTIVE user who changed the
   * password less than a day ago is rejected, and so is any password matching a stored hash.
   */
  public void checkPassword(String password, boolean strictPasswordPolicy,
      List<String> nullableOldPasswords)
      throws RBACException {
    try {
      List<String> oldPasswords;
      if (nullableOldPasswords != null) {
        oldPasswords = nullableOldPasswords;
      } else {
        oldPasswords = new ArrayList<>();
      }

      @SuppressWarnings("unchecked")
      Statement<BoundStatement> statement = (Statement<BoundStatement>) rbacDao
          .bindStatement(
              "select history from user_auth where user_name = ? and type = ? and domain = ? and upn = ?",
              getUserName(), getType().getValue(), getDomain(), "");
      Row row = rbacDao.executeRead(statement).one();
      if (row != null) {
        String oldPasswordsString = row.getString(0);
        if (StringUtils.notEmpty(oldPasswordsString)) {
          // For example, "h1,h2" adds h1 and h2 after whatever the caller's list already held. An
          // empty or null column adds nothing.
          oldPasswords.addAll(Arrays.asList(oldPasswordsString.split(",")));
        }
      }

      if (strictPasswordPolicy) {
        UserAuthHistory history = getAuthHistory();
        // Example: a change at time T and a retry at T plus 3 hours gives 10,800,000 ms, which is
        // under 86,400,000, so it is refused. Users whose status is not ACTIVE skip this check.
        if (getAuthStatus().equals(UserAuthStatus.ACTIVE) &&
            (System.currentTimeMillis() - history.getLastPasswordChangeTimestamp()
                < MIN_PASSWORD_CHANGE_DURATION)) {
          throw new RBACException("Password change is allowed only once per day");
        }

        for (String oldPassword : oldPasswords) {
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
   * Allowed only for DEFAULT-type users. checkPassword must run before the insert, both to enforce
   * the policy and to collect the current history. The insert then overwrites the user_auth row
   * with the new hash and history. After that it records the change time, sets status ACTIVE and
   * clears any reset token.
   */
  public void setPassword(String password, boolean strictPasswordPolicy)
      throws RBACException {
    try {
      if (getType() != AuthenticationMethod.DEFAULT) {
        throw new RBACException("Attempt to set password on non-local user.");
      }
      String passwordHash = SecurityUtil.createPbkdf2Hash(password);

      List<String> oldPasswords = new ArrayList<>();
      checkPassword(password, strictPasswordPolicy, oldPasswords);
      // Example: a history of [h1..h5] loses h5, then the new hash is prepended, giving [new, h1,
      // h2, h3, h4].
      if (oldPasswords.size() == NUM_PASSWORD_HISTORY) {
        oldPasswords.remove(NUM_PASSWORD_HISTORY-1);
      }
      oldPasswords.add(0, passwordHash);

      // upn is written as an empty string regardless of getUpn().
      rbacDao.executeWrite(
          "insert into user_auth (user_name, type, domain, upn, id, password, history)"
              + " values (?, ?, ?, ?, ?, ?, ?)", getUserName(),
          getType().getValue(), getDomain(), "", getId(), passwordHash,
          String.join(",", oldPasswords));
      registerPasswordChange();
      setAuthStatus(UserAuthStatus.ACTIVE);
      nullifyPasswordResetToken();
    } catch (CassandraException | Pbkdf2Exception e) {
      throw new RBACException(e);
    }
  }

  /**
   * Clears the token by storing null and a zero timestamp. Non-DEFAULT users are rejected.
   */
  public void nullifyPasswordResetToken() throws RBACException {
    try {
      if (getType() != AuthenticationMethod.DEFAULT) {
        throw new RBACException("Attempt to nullify password reset token on non-local user.");
      }

      rbacDao.executeWrite(
          "update user_auth_history set reset_token = ?, token_timestamp = ? where user_id = ?",
          null, 0L, getId());
    } catch (CassandraException e) {
      throw new RBACException(e);
    }
  }

  /**
   * Stores a 25-character random token with the current time and returns it to the caller. A later
   * successful setPassword clears it again through nullifyPasswordResetToken.
   */
  public String resetPassword() throws RBACException {
    try {
      if (getType() != AuthenticationMethod.DEFAULT) {
        throw new RBACException("Attempt to reset password on non-local user.");
      }

      String resetToken = SecurityUtil.generateRandomString(25);

      rbacDao.executeWrite(
          "update user_auth_history set reset_token = ?, token_timestamp = ? where user_id = ?",
          resetToken, System.currentTimeMillis(), getId());

      return resetToken;
    } catch (CassandraException e) {
      throw new RBACException(e);
    }
  }

  /**
   * Package-private, and lets CassandraException propagate to the caller. checkPassword reads this
   * timestamp for the once-per-day rule.
   */
  void registerPasswordChange() throws CassandraException {
    rbacDao.executeWrite(
        "UPDATE user_auth_history SET last_password_change_timestamp = ? WHERE user_id = ?",
        System.currentTimeMillis(), getId());
  }

  /**
   * Writes only the stored status value; the in-memory status is not changed here.
   */
  public void saveAuthStatus(UserAuthStatus authStatus) throws RBACException {
    try {
      rbacDao.executeWrite("update user set status = ? where id = ?", authStatus.getValue(),
          getId());
    } catch (CassandraException e) {
      throw new RBACException(e);
    }
  }

  /**
   * Maps groups to their ids. setGroups uses it for both the new and the existing set before
   * taking the differences.
   */
  private Set<UUID> transformToIds(Set<RBACGroup> groups) {
    final Set<UUID> ids = new HashSet<>(groups.size());
    for (RBACGroup group : groups) {
      ids.add(group.getId());
    }
    return ids;
  }


}
