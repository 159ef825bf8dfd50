/*
 * Holds one account's identity (authentication method, name, domain, UPN, email, password) and
 * answers permission questions by delegating to an attached RBACUser, which is kept out of
 * serialization. Capability, API credential and group lookups share one pattern: use rbacUser when
 * it is set, otherwise treat the built-in ADMIN_USER bootstrap account as fully privileged and log
 * an error for anyone else. Lookups swallow RBAC failures and return false or an empty value.
 * Instances are built by the validating constructor or from RBAC records via fromRBACUser, which
 * also attaches the RBACUser and copies its id into uuid.
 */
package com.vmware.loginsight.commons.db.data;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class User implements Serializable
{
  private static final long serialVersionUID = 1L;

  protected static final Logger logger = Logger.getLogger(User.class);

  /**
   * Starts at -1 in the constructors, which getUuid treats as having no identity.
   */
  private int id;
  private UUID uuid;
  private String userName;
  private AuthenticationMethod authMethod;
  private String domain;
  private String upn;
  private String password;
  private String email;
  private UserRole userRole;
  /**
   * Transient, so a deserialized User has a null rbacUser and every capability check falls into
   * the uninitialized branch.
   */
  private transient RBACUser rbacUser;
  /**
   * When non-empty, replaces the derived user@domain form returned by getLoginName.
   */
  private String nullableLoginName;

  /**
   * The only BootstrapUser instance: a DEFAULT-method "admin" account with empty domain and UPN,
   * used by isDefaultStartUser to grant access without an RBACUser.
   */
  public static final User ADMIN_USER = new BootstrapUser("admin", "");

  private static final String ALL_ROLES = "*";

  public User(AuthenticationMethod authMethod, String userName, String password, String email, String domain, String upn,
              UserRole userRole)
  {
    // Validation runs only for DEFAULT and ACTIVE_DIRECTORY; a null or other method such as VIDM
    // is accepted with any field values.
    if (authMethod != null) {
      switch (authMethod) {
        case DEFAULT:
          if (StringUtils.empty(userName))
            throw new IllegalArgumentException("Empty user name for local user");
          break;
        case ACTIVE_DIRECTORY:
          // Domain is checked before the account name, so an ACTIVE_DIRECTORY user missing both
          // reports the empty domain.
          if (StringUtils.empty(domain))
            throw new IllegalArgumentException("Empty domain for Active Directory user");
          if (StringUtils.empty(userName))
            throw new IllegalArgumentException("Empty SAM account name for Active Directory user");
      }
    }
    this.id = -1;
    this.authMethod = authMethod;
    this.userName = userName;
    this.password = password;
    this.email = email;
    this.domain = domain;
    // Normalizes a null or empty UPN to "", so UPN comparisons in equals see one value for both.
    if (StringUtils.empty(upn))
      this.upn = "";
    else
      this.upn = upn;
    this.userRole = userRole;

  }

  public User(User user)
  {
    this.id = user.id;
    this.authMethod = user.authMethod;
    this.userName = user.userName;
    this.password = user.password;
    this.email = user.email;
    this.domain = user.domain;
    this.upn = user.upn;
    this.userRole = user.userRole;
    this.uuid = user.uuid;
    // Shares the same RBACUser reference rather than copying it, so the copy sees the same
    // capability data.
    this.rbacUser = user.rbacUser;
    this.nullableLoginName = user.nullableLoginName;
  }

  public User()
  {
    this.id = -1;
    this.userName = "";
    this.domain = "";
    this.upn = "";
  }

  public boolean getHasCapabilityWithName(String capabilityName)
  {
    if (capabilityName == null) {
      return false;
    }

    // "ANY_CAP" is a pseudo-name meaning at least one capability; a BootstrapUser answers from its
    // overridden getCapabilities rather than rbacUser.
    if (capabilityName.equals("ANY_CAP")) {
      return !this.getCapabilities().isEmpty();
    }

    Capability capability = Capability.fromId(capabilityName);
    return this.getHasCapability(capability);
  }

  public boolean getCanEditShared()
  {
    return this.getHasCapability("EDIT_SHARED");
  }

  public boolean getCanViewAdmin()
  {
    return this.getHasCapability("VIEW_ADMIN");
  }

  public boolean getCanEditAdmin()
  {
    return this.getHasCapability("EDIT_ADMIN");
  }
  public boolean getCanViewAnalytics()
  {
    return this.getHasCapability("ANALYTICS");
  }

  public boolean getCanViewDashboards()
  {
    return this.getHasCapability("DASHBOARD");
  }

  /*
   * Use one of the typed getCanXXX methods above, when possible
   */
  public boolean getHasCapability(String capabilityName)
  {
    return getHasCapability(Capability.fromId(capabilityName));
  }

  public boolean getHasCapability(Capability capability) {
    // With no RBACUser, only the bootstrap admin passes, and it passes every capability; any other
    // user is denied.
    if(this.rbacUser == null){
      if(isDefaultStartUser()){
        logger.info("Allowing " + capability.getId() + " for default ADMIN_USER");
        return true;
      }
      logger.error("User has uninitialized rbacUser");
      return false;
    }
    try{
      return this.rbacUser.hasCapability(capability);
    } catch(Exception e){
      logger.error("Error checking RBAC capability", e);
      return false;
    }
  }

  @Deprecated
  public int getId()
  {
    return id;
  }

  public UUID getUuid()
  {
    if (uuid != null) {
      return uuid;
    }

    // A stored uuid wins; otherwise an id of -1 means no identity and yields null.
    if (getId() == -1) {
      return null;
    }

    // Packs the integer id into the low 64 bits, e.g. id 42 gives
    // 00000000-0000-0000-0000-00000000002a.
    return new UUID(0, getId());
  }

  public void setUuid(UUID uuid)
  {
    this.uuid = uuid;
  }

  @Deprecated
  public void setId(int id)
  {
    this.id = id;
  }

  public String getUserName()
  {
    return userName;
  }

  public void setUserName(String userName)
  {
    this.userName = userName;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getEmail()
  {
    return email;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  @Deprecated
  public UserRole getUserRole()
  {
    return userRole;
  }

  @Deprecated
  public void setUserRole(UserRole userRole)
  {
    this.userRole = userRole;
  }

  public AuthenticationMethod getAuthMethod()
  {
    return authMethod;
  }

  public void setAuthMethod(AuthenticationMethod authMethod)
  {
    this.authMethod = authMethod;
  }

  public boolean getIsLocalUser()
  {
    return this.authMethod == AuthenticationMethod.DEFAULT;
  }

  public boolean getIsAdUser()
  {
    return this.authMethod == AuthenticationMethod.ACTIVE_DIRECTORY;
  }

  public boolean getIsVIDMUser() {
    return authMethod == AuthenticationMethod.VIDM;
  }

  public String getDomain()
  {
    return domain;
  }

  public void setDomain(String domain)
  {
    this.domain = domain;
  }

  public String getUpn()
  {
    return upn;
  }

  public void setUpn(String upn)
  {
    this.upn = upn;
  }

  public RBACUser getRbacUser() {
    return rbacUser;
  }

  public void setRbacUser(RBACUser rbacUser) {
    this.rbacUser = rbacUser;
  }

  /**
   * Returns "" when the RBAC lookup throws or no RBACUser is attached.
   */
  public String getCapabilitiesAsCsv(){
    String csv = "";
    if(this.rbacUser != null){
      try {
        csv = this.rbacUser.getCapabilitiesAsCsv();
      } catch (Exception e){
        logger.error("Error getting user capabilities", e);
      }
    }
    else{
      if(isDefaultStartUser()){
        logger.info("Allowing Edit Admin for default ADMIN_USER");
        // The bootstrap admin reports only these two capabilities here, even though
        // getHasCapability allows it every capability.
        csv = ("EDIT_ADMIN" + "," + "VIEW_ADMIN");
      }
      else{
        logger.error("Uninitialized RBAC user when getting capabilities");
      }
    }
    return csv;
  }

  public String getApiId(){
    String apiId = "";
    if(this.rbacUser != null){
      // Unlike getApiKey, this call has no try block, so exceptions from the RBAC layer propagate.
      apiId = this.rbacUser.getApiId();
    }
    else{
      // The bootstrap admin gets "" silently; other users without an RBACUser also get "" but log
      // an error.
      if(!isDefaultStartUser()){
        logger.error("Uninitialized RBAC user when getting apiId");
      }
    }
    return apiId;
  }

  public String getApiKey(){
    String apiKey = "";
    if(this.rbacUser != null){
      try {
        apiKey = this.rbacUser.getApiKey();
      } catch (RBACException e) {
        logger.error("Error getting user API Key", e);
      }
    }
    else{
      if(!isDefaultStartUser()){
        logger.error("Uninitialized RBAC user when getting apiKey");
      }
    }
    return apiKey;
  }

  /**
   * Has no bootstrap-admin case, so the built-in admin always logs an error and gets "".
   */
  public String getRbacGroupsAsCsv(){
    String csv = "";
    if(this.rbacUser != null){
      try {
        csv = this.rbacUser.getRbacGroupsAsCsv();
      } catch (Exception e){
        logger.error("Error getting user RbacGroups", e);
      }
    }
    else{
      logger.error("Uninitialized RBAC user when getting RbacGroups");
    }
    return csv;
  }

  public Set<Capability> getCapabilities(){
    // The empty set is the fallback result when there is no RBACUser or the lookup throws;
    // BootstrapUser overrides this method.
    Set<Capability> caps = new TinySet<>();
    if(this.rbacUser != null){
      try {
        caps = this.rbacUser.getCapabilities();
      } catch (Exception e){
        logger.error("Error getting user Capabilities array", e);
      }
    }
    else{
      logger.error("Uninitialized RBAC user when getting Capabilities array");
    }
    return caps;
  }

  public String getLoginName()
  {
    // The explicit login name wins; otherwise the name is user@domain, e.g. "user1" and "dom1"
    // give "user1@dom1", or just "user1" when the domain is empty or null.
    if (!StringUtils.empty(nullableLoginName))
      return nullableLoginName;
    String name = getUserName();
    if (StringUtils.notEmpty(domain))
      name += "@" + domain;
    return name;
  }

  public void setLoginName(String loginName)
  {
    nullableLoginName = loginName;
  }

  private boolean isDefaultStartUser()
  {
    // BootstrapUser.equals rejects any plain User, so a copy made with the copy constructor never
    // counts as the bootstrap admin even with identical fields.
    return ADMIN_USER.equals(this);
  }

  @Override
  public String toString()
  {
    if (authMethod == AuthenticationMethod.DEFAULT) {
      return "Local User: Name=" + userName;
    }
    else if (authMethod == AuthenticationMethod.ACTIVE_DIRECTORY) {
      return String.format("Active Directory User: SAM=%s, Domain=%s, UPN=%s", StringUtils.safeString(userName),
                           StringUtils.safeString(domain), StringUtils.safeString(upn));
    } else if (authMethod == AuthenticationMethod.VIDM) {
        return String.format("vIDM: SAM=%s, Domain=%s, UPN=%s", StringUtils.safeString(userName),
                StringUtils.safeString(domain), StringUtils.safeString(upn));
    }
    // Reached when authMethod is null or a method without its own format.
    return "Unknown Authentication: Name=" + userName;
  }


  @Override
  public int hashCode()
  {
    // Hashes exactly the five fields equals compares, keeping the two consistent; uuid, email,
    // password, role and rbacUser are ignored.
    return
      new HashCodeBuilder(11, 31).
        append(id).
        append(authMethod).
        append(userName).
        append(domain).
        append(upn).
        toHashCode();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == null || !(obj instanceof User))
      return false;
    User that = (User) obj;
    // Two users built by fromRBACUser both keep id -1, so they compare equal whenever method,
    // name, domain and UPN match, whatever their uuids.
    return new EqualsBuilder().
      append(this.id, that.id).
      append(this.authMethod, that.authMethod).
      append(this.userName, that.userName).
      append(this.domain, that.domain).
      append(this.upn, that.upn).
      isEquals();
  }

  /**
   * Runs the validating constructor, so an RBAC record whose type requires a missing name or
   * domain throws IllegalArgumentException; password and role are left null.
   */
  public static User fromRBACUser(RBACUser rbacUser){
    if(rbacUser == null)
      return null;
    User user = new User(
        rbacUser.getType(),
        rbacUser.getUserName(),
        null,
        rbacUser.getEmail(),
        rbacUser.getDomain(),
        rbacUser.getUpn(),
        null);
    user.setRbacUser(rbacUser);
    user.setUuid(rbacUser.getId());
    return user;
  }

  public static List<User> fromRBACUsers(Collection<RBACUser> rbacUsers){
    // A null element in the collection becomes a null entry, so the list always has the input's
    // size.
    List<User> users = new ArrayList<>(rbacUsers.size());
    for(RBACUser user : rbacUsers){
      users.add(fromRBACUser(user));
    }
    return users;
  }

  /**
   * Marks the built-in admin: its type, not its field values alone, is what isDefaultStartUser
   * keys on.
   */
  private static class BootstrapUser extends User
  {
    public BootstrapUser(String username, String password)
    {
      super(AuthenticationMethod.DEFAULT, username, password, null, "", "",null);
    }

    @Override
    public Set<Capability> getCapabilities()
    {
      // Returns a fresh mutable set of every known capability, so callers cannot alter a shared
      // set.
      return new HashSet<Capability>(Capability.getAllCapabilities());
    }

    @Override
    public boolean equals(Object obj)
    {
      // Requires the other object to be a BootstrapUser before comparing the usual five fields.
      if (obj == null || !(obj instanceof BootstrapUser))
        return false;
      return super.equals(obj);
    }
  }
}
