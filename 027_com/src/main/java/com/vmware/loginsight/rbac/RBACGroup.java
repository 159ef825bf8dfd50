package com.vmware.loginsight.rbac;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.logging.log4j.Logger;

/**
 * An RBAC group encapsulates a set of users and provides permissions over certain capabilities and data sets.
 * Any user that is a member of this group will gain the capabilities and have the set of data sets specified here.
 */
public abstract class RBACGroup {

    /**
     * The name key of the built-in super admin role.
     */
    public static String DEFAULT_ROLE_NAME_SUPER_ADMIN = "com.vmware.loginsight.database.superAdmin";

    /**
     * The name key of the built-in view-only admin role.
     */
    public static String DEFAULT_ROLE_NAME_VIEW_ADMIN = "com.vmware.loginsight.database.viewOnlyAdmin";

    /**
     * The name key of the built-in user role.
     */
    public static String DEFAULT_ROLE_NAME_USER = "com.vmware.loginsight.database.user";

    /**
     * The name key of the built-in dashboard user role.
     */
    public static String DEFAULT_ROLE_NAME_DASHBOARD_USER = "com.vmware.loginsight.database.dashboardUser";

    /**
     * The logger.
     */
    protected static final Logger logger = CustomLogger.getLogger(RBACGroup.class);

    /**
     * The UUID of this group.
     */
    private UUID id;

    /**
     * The name of this group.
     */
    private String name; // This is the key of the default groups (DEFAULT_ROLE_NAME_*), otherwise it's just a free-form text.

    /**
     * The description of this group. For default roles this field is translated.
     */
    private String description;

    /////////////////////////////////////
    ///  Creation APIs             //////
    /////////////////////////////////////

    /**
     * Create an RBAC group object instance with group name and description specified.
     *
     * @param name        The name of the RBAC group.
     * @param description The description of the RBAC group.
     */
    protected RBACGroup(String name, String description) {
        // Every call draws a new random UUID. Two groups built from the same name and description
        // are therefore not equal.
        this(UUID.randomUUID(), name, description);
    }

    /**
     * Create an RBAC group object instance with group ID, group name and description specified.
     *
     * @param id          The unique ID of the RBAC group.
     * @param name        The name of the RBAC group.
     * @param description The description of the RBAC group.
     */
    protected RBACGroup(UUID id, String name, String description) {
        // The id must be assigned before the name. setNameNullSafe logs the id when the name is
        // null.
        this.id = id;
        this.setNameNullSafe(name);
        this.description = description;
    }

    /**
     * Keeps name non-null. isDefaultRole, isSuperAdminRole and isViewAdminRole call name.equals
     * and rely on this.
     */
    private void setNameNullSafe(String name) {
        if (name == null) {
            logger.error("Role name cannot be null. Falling back to empty name for role with id: " + this.getId());
            this.name = "";
        }
        else
            this.name = name;
    }
    /////////////////////////////////////
    ///  Property getters/setters  //////
    /////////////////////////////////////

    /**
     * Get the ID of the RBAC group, the only identifier of an RBAC group object instance throughout the update operations.
     *
     * @return The ID of the RBAC group.
     * @see RBACGroup#equals(java.lang.Object)
     */
    public UUID getId() {
        return this.id;
    }

    /**
     * Get the name of the RBAC group.
     *
     * @return The name of the RBAC group.
     */
    public String getName() {
        // For built-in roles the stored name is a message key, and the translated text is returned
        // here. Use getInternalName to get the raw key.
        if(isDefaultRole()) {
            return I18nUtil.getMessage(this.name);
        }
        return this.name;
    }

    /**
     * Set the name of this RBAC group.
     *
     * @param name The name of the RBAC group.
     * @throws RBACException
     */
    public void setName(String name) throws RBACException {
        // A null name is logged and stored as "" rather than rejected.
        setNameNullSafe(name);
    }

    /**
     * Gets the description of this group.
     *
     * @return the description of this group.
     */
    public String getDescription() {
        // Built-in roles return translated text. Other groups return "" in place of a null
        // description.
        if (isDefaultRole()) {
            return I18nUtil.getMessage(description);
        }
        return null == description ? "" : description;
    }

    /**
     * Sets the description of this group.
     *
     * @param description the description of this group
     * @throws RBACException
     */
    public void setDescription(String description) throws RBACException {
        this.description = description;
    }

    /**
     * returns true if this group is a built-in pre-defined role of Log Insight
     *
     * @return whether the current RBAC role is Log Insight's built-in pre-defined role.
     */
    public boolean isDefaultRole() {
        // Compares the raw stored key, so a custom group whose name equals one of the keys counts
        // as a built-in role.
        return this.name.equals(DEFAULT_ROLE_NAME_SUPER_ADMIN) ||
                this.name.equals(DEFAULT_ROLE_NAME_VIEW_ADMIN) ||
                this.name.equals(DEFAULT_ROLE_NAME_USER) ||
                this.name.equals(DEFAULT_ROLE_NAME_DASHBOARD_USER);
    }

    /**
     * returns true if this group is a built-in pre-defined super admin role of Log Insight
     *
     * @return whether the current RBAC role is Log Insight's built-in pre-defined super admin role.
     */
    public boolean isSuperAdminRole() {
        return this.name.equals(DEFAULT_ROLE_NAME_SUPER_ADMIN);
    }

    /**
     * returns true if this group is a built-in pre-defined view admin role of Log Insight
     *
     * @return whether the current RBAC role is Log Insight's built-in pre-defined view admin role.
     */
    public boolean isViewAdminRole() {
        return this.name.equals(DEFAULT_ROLE_NAME_VIEW_ADMIN);
    }

    /**
     * returns default name of system role
     *
     * @return the default name of role
     */
    public String getInternalName() {
        return this.name;
    }

    /**
     * returns capabilities, separated by comma.
     *
     * @return Retrives and returns capabilities in comma separated format. 
     */
    public String getCapabilitiesAsCsv()  {
        // Collects capability ids, e.g. ids "a" and "b" are joined by StringUtils.joinCsv. Null
        // entries are logged and skipped rather than failing the whole list.
        List<String> capIds = new ArrayList<>();
        for (Capability cap : this.getCapabilities()) {
            if ( cap == null ) {
                logger.error( "Found Null capability in role: " + getName());
                continue;
            }
            capIds.add(cap.getId());
        }
        return StringUtils.joinCsv(capIds);
    }

    /////////////////////////////////////
    ///  User operations           //////
    /////////////////////////////////////

    /**
     * Get all the users assigned to this RBAC group.
     *
     * @return All the users assigned to this RBAC group.
     * @throws RBACException
     */
    public abstract Set<RBACUser> getUsers() throws RBACException;

    /**
     * Add a user to this RBAC group.
     *
     * @param user The user to add to this RBAC group.
     */
    public void addUser(RBACUser user) throws RBACException {
        this.addUsers(new TinySet<RBACUser>(user));
    }

    /**
     * Removes a user from this RBAC group.
     *
     * @param user The user to remove from this RBAC group.
     */
    public void removeUser(RBACUser user) throws RBACException {
        this.removeUsers(new TinySet<RBACUser>(user));
    }

    /**
     * Add users to this RBAC group.
     *
     * @param users The users to add to this RBAC group.
     */
    public abstract void addUsers(Set<RBACUser> users) throws RBACException;

    /**
     * Removes user from this RBAC group.
     *
     * @param users The user to remove from this RBAC groups.
     */
    public abstract void removeUsers(Set<RBACUser> users) throws RBACException;

    /////////////////////////////////////
    /// AD group operations          ////
    /////////////////////////////////////

    /**
     * Get all AD groups to this RBAC group.
     *
     * @return All AD groups to this RBAC group.
     * @throws RBACException
     */
    public abstract Set<AuthProviderUserGroup> getDirectoryGroups() throws RBACException;

    /**
     * Add an AD group to this RBAC groups.
     *
     * @param adGroup The AD group to add.
     * @throws RBACException
     */
    public void addAdGroup(AuthProviderUserGroup adGroup) throws RBACException {
        this.addAdGroups(new TinySet<AuthProviderUserGroup>(adGroup));
    }

    /**
     * Remove an AD group from this RBAC group.
     *
     * @param adGroup The AD group to remove.
     * @throws RBACException
     */
    public void removeAdGroup(AuthProviderUserGroup adGroup) throws RBACException {
        this.removeAdGroups(new TinySet<AuthProviderUserGroup>(adGroup));
    }

    /**
     * Add AD groups to this RBAC group.
     *
     * @param adGroups The AD groups to add.
     * @throws RBACException
     */
    public abstract void addAdGroups(Set<AuthProviderUserGroup> adGroups) throws RBACException;

    /**
     * Remove AD groups from this RBAC group.
     *
     * @param adGroups The AD groups to remove.
     * @throws RBACException
     */
    public abstract void removeAdGroups(Set<AuthProviderUserGroup> adGroups) throws RBACException;

    /////////////////////////////////////
    ///  Capability operations     //////
    /////////////////////////////////////

    /**
     * Get all the capabilities of this RBAC group.
     *
     * @return All the capabilities of this RBAC group.
     */
    public abstract Set<Capability> getCapabilities();

    /**
     * Add a capability to this RBAC group.
     *
     * @param capability The capability to add.
     */
    public void addCapability(Capability capability) throws RBACException {
        this.addCapabilities(new TinySet<Capability>(capability));
    }

    /**
     * Remove a capability from this RBAC group.
     *
     * @param capability The capability to remove.
     */
    public void removeCapability(Capability capability) throws RBACException {
        this.removeCapabilities(new TinySet<Capability>(capability));
    }

    /**
     * Add capabilities to this RBAC group.
     *
     * @param capabilities The capabilities to add.
     */
    public abstract void addCapabilities(Set<Capability> capabilities) throws RBACException;

    /**
     * Remove capabilities from this RBAC group.
     *
     * @param capabilities The capabilities to remove.
     */
    public abstract void removeCapabilities(Set<Capability> capabilities) throws RBACException;

    /**
     * Set the complete set of capabilities of this RBAC group.
     *
     * @param capabilities The complete set of capabilities.
     */
    public abstract void setCapabilities(Set<Capability> capabilities) throws RBACException;

    /////////////////////////////////////
    ///  DataSet operations        //////
    /////////////////////////////////////

    /**
     * Get all the data sets of this RBAC group.
     *
     * @return All the data sets of this RBAC group.
     */
    public abstract Set<RBACDataSet> getDataSets() throws RBACException;

    /**
     * Add a data set to this RBAC group.
     *
     * @param dataSet The data set to add.
     */
    public void addDataSet(RBACDataSet dataSet) throws RBACException {
        this.addDataSets(new TinySet<RBACDataSet>(dataSet));
    }

    /**
     * Remove a data set from this RBAC group.
     *
     * @param dataSet The data set to remove.
     */
    public void removeDataSet(RBACDataSet dataSet) throws RBACException {
        this.removeDataSets(new TinySet<RBACDataSet>(dataSet));
    }

    /**
     * Add data sets to this RBAC group.
     *
     * @param dataSets The data sets to add.
     */
    public abstract void addDataSets(Set<RBACDataSet> dataSets) throws RBACException;

    /**
     * Remove data sets from this RBAC group.
     *
     * @param dataSet The data sets to remove.
     */
    public abstract void removeDataSets(Set<RBACDataSet> dataSet) throws RBACException;

    /**
     * Set the complete set of data sets of this RBAC group.
     *
     * @param dataSets The complete set of data sets.
     */
    public abstract void setDataSets(Set<RBACDataSet> dataSets) throws RBACException;

    /////////////////////////////////////
    ///  Delete operations         //////
    /////////////////////////////////////

   /**
    * Is the group required for runtime of VRLI.
    * A required group cannot be deleted
    */
   public abstract boolean getRequired() ;

   public abstract boolean getEditable();

    /**
     * Deletes this RBAC group.
     */
    public void delete() throws RBACException {
        // A required group throws here, before doDelete runs. Calling doDelete directly skips this
        // check.
        if (this.getRequired()) {
            throw new RBACException("Attempt to delete required group: " + this.toString());
        }

        this.doDelete();
    }

    /**
     * Deletes this RBAC group without checking required field.
     */
    protected abstract void doDelete() throws RBACException;

    /**
     * Converts this group to a JSON object serializable to Web client.
     *
     * @return The JSON object serializable to Web client representing this user group.
     * @throws RBACException
     */
    public ObjectNode toJsonObject() throws RBACException {
        ObjectNode toReturn = JsonUtils.newObject();
        toReturn.put("uuid", this.getId().toString());
        toReturn.put("name", this.getName());
        toReturn.put("description", this.getDescription());
        toReturn.put("required", this.getRequired());
        toReturn.put("editable", this.getEditable());
        final ArrayNode users = JsonUtils.newArray();
        for (RBACUser user : this.getUsers()) {
            users.add(user.getUserName());
        }

        // A new AuthenticationConfig is built on every call, so the current configured super admin
        // group id is read each time.
        final AuthenticationConfig authenticationConfig = new AuthenticationConfig();
        // it ensures that the user "admin" appears in the ui in the regular
        // administrators role
        if ( authenticationConfig.getADAuthConfig().getSuperAdminGroupId().equals(this.getId()) ) {
            // The admin user is added to the listed users even though it does not come from
            // getUsers.
            users.add( User.ADMIN_USER.getUserName() );
        }
        toReturn.set("users", users);
        final ArrayNode capabilityIds = JsonUtils.newArray();
        for (Capability capability : this.getCapabilities()) {
            // Null capabilities are left out of the JSON array.
            if (null != capability) {
                capabilityIds.add(capability.getId());
            }
        }
        toReturn.set("capabilities", capabilityIds);
        final ArrayNode dataSetIds = JsonUtils.newArray();
        for (RBACDataSet dataSet : this.getDataSets()) {
            // Data sets are listed by their UUID strings.
            dataSetIds.add(dataSet.getId().toString());
        }
        toReturn.set("dataSets", dataSetIds);
        return toReturn;
    }

    /////////////////////////////////////
    ///  Lifecycle operations      //////
    /////////////////////////////////////

    /**
     * Two groups are equal iff their UUIDs and descriptions are equal.
     *
     * @param obj Another group (represented by an RBACGroup object).
     * @return Whether or not the other group equals this group.
     */
    @Override
    public boolean equals(Object obj) {
        if ((obj == null) || !(obj instanceof RBACGroup)) {
            return false;
        } else if (obj == this) {
            return true;
        } else {
            RBACGroup another = (RBACGroup) obj;
            // Compares id and description but not name. Renaming a group keeps it equal, while
            // changing its description does not.
            return (new EqualsBuilder())
                    .append(this.id, another.id)
                    .append(this.description, another.description)
                    .isEquals();
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. Changing the description of a group that sits in a
        // hash set changes its hash.
        return new HashCodeBuilder(23, 31)
                .append(this.id)
                .append(this.description)
                .toHashCode();
    }

    @Override
    public String toString() {
        // Uses getDescription, so built-in roles show the translated description.
        return String.format("%s<%s %s>", this.getClass(), this.getId(), this.getDescription());
    }
}
