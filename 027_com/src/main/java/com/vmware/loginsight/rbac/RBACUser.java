/*
 * Abstract base for a user in role-based access control. It keeps the user's identity and status
 * fields and works out their effective groups, capabilities and data sets by merging grants made
 * directly to the user with those from RBAC groups and directory groups. Storage is left to
 * subclasses through abstract save, load, add and remove methods, which the concrete getters and
 * setters here call. Directory groups are loaded once and cached, except for DEFAULT users, who
 * never have any. Equality and hashing depend on the id alone.
 */
package com.vmware.loginsight.rbac;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.UserAuthHistory;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.enums.UserUsageReportingStatus;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class RBACUser {

  /**
   * Number of random bytes behind each generated API key; 48 bytes encode to 64 Base64 characters
   * with no padding, because 48 is a multiple of 3.
   */
  public static final int RAW_API_KEY_SIZE = 48;

  private UUID id;
  private String apiId;
  private String userName;
  private AuthenticationMethod type;
  private String domain;
  private String upn;
  private String email;
  /**
   * Lazily filled cache for getDirectoryGroups; it stays null until the first call for a
   * non-DEFAULT user, and nothing in this class clears it afterwards.
   */
  private Set<AuthProviderUserGroup> directoryGroups;
  private UserAuthStatus authStatus;
  private UserUsageReportingStatus usageReportingStatus;

  protected RBACUser(String userName, AuthenticationMethod type) {
    this(userName, type, null, null, null);
  }

  /**
   * Creates a brand-new user: the id and apiId are both freshly generated random UUIDs, and the
   * status starts as PENDING_PASSWORD_CHANGE with usage reporting PENDING. The directory group
   * cache starts out null.
   */
  protected RBACUser(String userName, AuthenticationMethod type, String domain, String upn, String email) {
    this.id = UUID.randomUUID();
    this.userName = userName;
    this.apiId = UUID.randomUUID().toString();
    this.type = type;
    this.domain = domain;
    this.upn = upn;
    this.email = email;
    this.authStatus = UserAuthStatus.PENDING_PASSWORD_CHANGE;
    this.usageReportingStatus = UserUsageReportingStatus.PENDING;
  }

  protected RBACUser(UUID id, String apiId, String userName, AuthenticationMethod type) {
    this(id, apiId, userName, type, null, null, null, UserAuthStatus.PENDING_PASSWORD_CHANGE, UserUsageReportingStatus.PENDING);
  }

  /**
   * Rebuilds a user from values that already exist, such as stored ones, taking every value as
   * given instead of generating ids or default statuses.
   */
  protected RBACUser(UUID id,
                     String apiId,
                     String userName,
                     AuthenticationMethod type,
                     String domain,
                     String upn,
                     String email,
                     UserAuthStatus authStatus,
                     UserUsageReportingStatus usageReportingStatus
  ) {
    this.id = id;
    this.apiId = apiId;
    this.userName = userName;
    this.type = type;
    this.upn = upn;
    this.domain = domain;
    this.email = email;
    this.authStatus = authStatus;
    this.usageReportingStatus = usageReportingStatus;
  }

  public UUID getId() {
    return id;
  }

  public String getApiId() {
    return apiId;
  }

  public String getUserName() {
    return userName;
  }

  public AuthenticationMethod getType() {
    return type;
  }

  public String getDomain() {
    return this.domain;
  }

  public String getUpn() {
    return this.upn;
  }

  public String getEmail() {
    return this.email;
  }

  /**
   * The new value is persisted first; if saveUserData throws, the field keeps its old value, so
   * the object never gets ahead of what was saved.
   */
  public void setEmail(String email) throws RBACException {
    saveUserData(email);
    this.email = email;
  }

  public UserAuthStatus getAuthStatus() {
    return authStatus;
  }

  /**
   * As with setEmail, the field changes only after saveAuthStatus returns without throwing.
   */
  public void setAuthStatus(UserAuthStatus authStatus) throws RBACException {
    saveAuthStatus(authStatus);
    this.authStatus = authStatus;
  }

  public UserUsageReportingStatus getUsageReportingStatus() {
    return usageReportingStatus;
  }

  public void setUsageReportingStatus(UserUsageReportingStatus usageReportingStatus) throws RBACException {
    saveUsageReportingStatus(usageReportingStatus);
    this.usageReportingStatus = usageReportingStatus;
  }

  protected abstract void saveUserData(String email) throws RBACException;

  public abstract UserAuthHistory getAuthHistory() throws RBACException;

  public abstract void setAuthHistory(
      UserAuthHistory userAuthHistory
  ) throws RBACException;

  public String getRbacGroupsAsCsv() throws Exception {
      return getRbacGroupsAsCsv(true);
  }

  /**
   * Group names are joined with ", ". With userSpecific true only directly assigned groups are
   * listed; otherwise getGroups also adds those reached through directory groups. For example,
   * groups Admin and View give "Admin, View", in the set's iteration order. No groups gives "".
   */
  public String getRbacGroupsAsCsv(boolean userSpecific) throws Exception {
    String groupsAsCsv = "";
    for (RBACGroup group : userSpecific ? getUserSpecificGroups() : getGroups()) {
      if (StringUtils.notEmpty(groupsAsCsv)) {
        groupsAsCsv += ", ";
      }
      groupsAsCsv += group.getName();
    }

    return groupsAsCsv;
  }

  /**
   * IDs from getGroups and then any not yet listed from getUserSpecificGroups are joined with ","
   * and no spaces.
   */
  public String getRoleIDsAsCsv() throws Exception {
    String roleIDsAsCsv = "";
    final Set<RBACGroup> groups = getGroups();
    for (RBACGroup group : groups) {
      if (StringUtils.notEmpty(roleIDsAsCsv)) {
        roleIDsAsCsv += ",";
      }
      roleIDsAsCsv += group.getId();
    }
    for (RBACGroup group : getUserSpecificGroups()) {
      if (groups.contains(group)) {
        continue;
      }
      if (StringUtils.notEmpty(roleIDsAsCsv)) {
        roleIDsAsCsv += ",";
      }
      roleIDsAsCsv += group.getId();
    }
    return roleIDsAsCsv;
  }

  /**
   * Capability ids are joined with "," and no spaces, covering every source that getCapabilities
   * merges. No capabilities gives "".
   */
  public String getCapabilitiesAsCsv() throws Exception {
    String capabilitiesAsCsv = "";
    for (Capability capability : getCapabilities()) {
      if (StringUtils.notEmpty(capabilitiesAsCsv)) {
        capabilitiesAsCsv += ",";
      }
      capabilitiesAsCsv += capability.getId();
    }
    return capabilitiesAsCsv;
  }

  public abstract Set<UUID> getGroupIds() throws RBACException;

  /**
   * Starts from the user-specific groups and adds the RBAC groups mapped to each directory group.
   * The result therefore covers both direct and inherited membership.
   */
  public Set<RBACGroup> getGroups() throws RBACException {
    final Set<RBACGroup> groups = getUserSpecificGroups();
    for (AuthProviderUserGroup rbacDirectoryGroup : getDirectoryGroups()) {
      groups.addAll(rbacDirectoryGroup.getGroups());
    }
    return groups;
  }

  public Set<AuthProviderUserGroup> getDirectoryGroups() throws RBACException {
    // Default users have no directory groups, so loading is skipped
    if (type == AuthenticationMethod.DEFAULT) {
      return new TinySet<>();
    }
    // The subclass's loadDirectoryGroups is called only on the first request; later calls reuse
    // the cached set.
    if (directoryGroups == null) {
      directoryGroups = loadDirectoryGroups();
    }
    return directoryGroups;
  }

  protected abstract Set<AuthProviderUserGroup> loadDirectoryGroups() throws RBACException;

  public abstract boolean isDirectoryAvailable() throws RBACException;

  /**
   * The single-item add and remove helpers for groups, capabilities and data sets each wrap the
   * item in a one-element TinySet and pass it to the bulk abstract method.
   */
  public void addGroup(RBACGroup group) throws RBACException {
    addGroups(new TinySet<>(group));
  }

  public abstract void addGroups(Set<RBACGroup> groups) throws RBACException;

  public abstract void setGroups(Set<RBACGroup> groups) throws RBACException;

  public void removeGroup(RBACGroup group) throws RBACException {
    removeGroups(new TinySet<>(group));
  }

  public abstract void removeGroups(Set<RBACGroup> groups) throws RBACException;

  public abstract Set<RBACGroup> getUserSpecificGroups() throws RBACException;

  /**
   * Merges capabilities granted directly to the user, those of every group from getGroups, and
   * those attached to the directory groups themselves. Duplicates collapse in the HashSet.
   */
  public Set<Capability> getCapabilities() throws RBACException {
    final Set<Capability> capabilities = new HashSet<>(getUserSpecificCapabilities());
    for (RBACGroup group : getGroups()) {
      capabilities.addAll(group.getCapabilities());
    }
    for (AuthProviderUserGroup directoryGroup : getDirectoryGroups()) {
      capabilities.addAll(directoryGroup.getCapabilities());
    }
    return capabilities;
  }

  public boolean hasCapability(Capability capability) throws RBACException {
    // The direct check comes first, and because of short-circuiting, getGroups, and with it
    // possibly the directory group load, is not reached when the user holds the capability
    // directly.
    return hasUserSpecificCapability(capability) || hasGroupCapability(capability);
  }

  private boolean hasUserSpecificCapability(Capability capability) {
    return getUserSpecificCapabilities().contains(capability);
  }

  /**
   * Looks only at the RBAC groups from getGroups and stops at the first one that holds the
   * capability.
   */
  private boolean hasGroupCapability(Capability capability) throws RBACException {

    for (RBACGroup group : getGroups()) {
      if (group.getCapabilities().contains(capability)) {
        return true;
      }
    }

    return false;
  }

  public void assertCapability(Capability capability) throws RBACException {
    if (!hasCapability(capability)) {
      // The exception is built from the missing capability.
      throw new RBACException(capability);
    }
  }

  public void addCapability(Capability capability) throws RBACException {
    addCapabilities(new TinySet<>(capability));
  }

  public void removeCapability(Capability capability) throws RBACException {
    removeCapabilities(new TinySet<>(capability));
  }

  public abstract void addCapabilities(Set<Capability> capability) throws RBACException;

  public abstract void removeCapabilities(Set<Capability> capability) throws RBACException;

  public abstract void setCapabilities(Set<Capability> capabilities) throws RBACException;

  public abstract Set<Capability> getUserSpecificCapabilities();

  public Set<RBACDataSet> getDataSets() throws RBACException {
    // Plain union of the user's own data sets and those of every group and directory group, with
    // no OR filtering; getEffectiveDataSets applies that filtering.
    final Set<RBACDataSet> dataSets = new HashSet<>(getUserSpecificDataSets());

    for (RBACGroup group : getGroups()) {
      dataSets.addAll(group.getDataSets());
    }
    for (AuthProviderUserGroup rbacDirectoryGroup : getDirectoryGroups()) {
      dataSets.addAll(rbacDirectoryGroup.getDataSets());
    }

    return dataSets;
  }

  /**
   * The user's own data sets, group data sets and directory group data sets are unioned. If any
   * single group or directory group has an empty data set list, every data set of type OR is then
   * removed from the whole union, including the user's own. For example, group A with OR set d1
   * and group B with no data sets leave d1 out, while sets of any other type stay.
   */
  public Set<RBACDataSet> getEffectiveDataSets() throws RBACException {
    final Set<RBACDataSet> dataSets = new HashSet<>(getUserSpecificDataSets());

    final Set<RBACGroup> userGroups = getGroups();
    Set<RBACDataSet> userGroupDataSets = new HashSet<>();
    boolean clearAllORDataSets = false;
    for (RBACGroup userGroup : userGroups) {
      final Set<RBACDataSet> datasetsToAdd = userGroup.getDataSets();
      if (datasetsToAdd.isEmpty()) {
        clearAllORDataSets = true;
      }
      userGroupDataSets.addAll(datasetsToAdd);
    }

    final Set<AuthProviderUserGroup> userDirectoryGroups = getDirectoryGroups();
    Set<RBACDataSet> userDirectoryGroupDataSets = new HashSet<>();
    for (AuthProviderUserGroup userDirectoryGroup : userDirectoryGroups) {
      final Set<RBACDataSet> datasetsToAdd = userDirectoryGroup.getDataSets();
      if (datasetsToAdd.isEmpty()) {
        clearAllORDataSets = true;
      }
      userDirectoryGroupDataSets.addAll(datasetsToAdd);
    }

    dataSets.addAll(userGroupDataSets);
    dataSets.addAll(userDirectoryGroupDataSets);

    // A group without data sets grants unrestricted access, so OR data sets no longer apply
    if (clearAllORDataSets) {
      // Removing through the iterator is what allows deleting entries while walking the HashSet
      // without a ConcurrentModificationException.
      Iterator<RBACDataSet> iter = dataSets.iterator();
      while (iter.hasNext()) {
        if (iter.next().getType() == RBACDataSet.Type.OR) {
          iter.remove();
        }
      }
    }

    return dataSets;
  }

  public void addDataSet(RBACDataSet dataSet) throws RBACException {
    addDataSets(new TinySet<>(dataSet));
  }

  public void removeDataSet(RBACDataSet dataSet) throws RBACException {
    removeDataSets(new TinySet<>(dataSet));
  }

  public abstract void addDataSets(Set<RBACDataSet> dataSets) throws RBACException;

  public abstract void removeDataSets(Set<RBACDataSet> dataSets) throws RBACException;

  public abstract void setDataSets(Set<RBACDataSet> dataSets) throws RBACException;

  public abstract Set<RBACDataSet> getUserSpecificDataSets() throws RBACException;

  public abstract void setInternal(boolean internal) throws RBACException;

  public abstract boolean isInternal() throws RBACException;

  /**
   * A new SecureRandom fills 48 bytes, which are then Base64 encoded. The key is handed to
   * saveApiKey before it is returned, so a failed save throws and the caller never receives a key
   * that was not stored.
   */
  public String generateApiKey() throws RBACException {
    byte[] tmp = new byte[RAW_API_KEY_SIZE];
    new SecureRandom().nextBytes(tmp);
    String key = Base64.encodeBase64String(tmp);
    saveApiKey(key);
    return key;
  }

  protected abstract void saveApiKey(String apiKey) throws RBACException;

  public abstract String getApiKey() throws RBACException;

  public abstract void delete() throws RBACException;

  public abstract void checkPassword(String password, boolean devRestIsExempt, List<String> errors)
      throws RBACException;

  public abstract void setPassword(String password, boolean devRestIsExempt)
      throws RBACException;

  public abstract String resetPassword() throws RBACException;

  public abstract void saveAuthStatus(UserAuthStatus authStatus) throws RBACException;

  public abstract void saveUsageReportingStatus(UserUsageReportingStatus usageReportingStatus) throws RBACException;

  @Override
  public boolean equals(Object obj) {
    // Any RBACUser subclass can match, since the check is instanceof and not the exact class.
    if ((obj == null) || !(obj instanceof RBACUser)) {
      return false;
    } else if (obj == this) {
      return true;
    }

    RBACUser another = (RBACUser) obj;

    // Users are equal exactly when their ids are equal; names, statuses and grants play no part.
    return new EqualsBuilder()
        .append(this.id, another.id)
        .isEquals();
  }

  @Override
  public int hashCode() {
    // The hash comes only from id, so it stays consistent with equals.
    return new HashCodeBuilder(21, 31).append(this.id).toHashCode();
  }

  @Override
  public String toString() {
    // getClass() is formatted with its toString, so the output reads like "class <name><id
    // userName>".
    return String.format("%s<%s %s>", getClass(), getId(), getUserName());
  }
}
