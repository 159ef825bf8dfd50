/*
 * Abstract base for a group from an external user directory, identified by directory type, domain
 * and name, that can be mapped onto internal RBACGroups. Subclasses store the mappings and the
 * capabilities and data sets granted directly to the directory group. This class combines them:
 * the effective capabilities and data sets are the direct grants plus whatever each mapped
 * RBACGroup grants. Single-item add and remove methods wrap the item in a TinySet and call the
 * set-based abstract methods, so subclasses implement only the set forms. Identity, equality,
 * hashing and JSON output all derive from the type/domain/name triple.
 */
package com.vmware.loginsight.rbac;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Base abstract class for all kinds of groups mapped from external user directory services, like Active Directory groups.
 *
 */
public abstract class AuthProviderUserGroup {
    /**
     * Fixed at construction and part of the id, so two groups with equal domain and name but
     * different directory types never compare equal.
     */
    private final DirectoryType type;
    private final String name; // human readable group name, ex: "IT Administrators"
    private final String domain; // groups of the same name, but with different domains, are considered different groups

    /**
     * The resulting id equals createId(DirectoryType.AD, domain, name).
     */
    public AuthProviderUserGroup(String domain, String name) {
        super();
        this.domain = domain;
        this.name = name;
        this.type = DirectoryType.AD;   // Defaults to Active Directory
    }

    /**
     * Takes the numeric directory type code and converts it through DirectoryType.fromValue.
     */
    public AuthProviderUserGroup(Integer type, String domain, String name) {
        super();
        this.type = DirectoryType.fromValue(type);
        this.domain = domain;
        this.name = name;
    }

    public AuthProviderUserGroup(DirectoryType type, String domain, String name) {
        super();
        this.type = type;
        this.domain = domain;
        this.name = name;
    }

    /**
     * Builds a group id without constructing an AuthProviderUserGroup object.
     */
    public static String createId(DirectoryType type, String domain, String name) {
        // Joins the type's name, domain and name with slashes; for a type named T, domain
        // corp.local and name Admins the id is T/corp.local/Admins, and a null domain or name
        // appears as the text null.
        return type.getName() + "/" + domain + "/" + name;
    }

    /**
     * Builds a group id in the legacy domain/name format.
     */
    public static String createOldId(String domain, String name) {
        // Same joining without the type part, so corp.local and Admins give corp.local/Admins.
        return domain + "/" + name;
    }

    /**
     * External user directory groups are uniquely identified by the type/domain/name tuple.
     * 
     * @return {@link String} representing unique group id in Loginsight.
     */
    public final String getId() {
        // Final, so subclasses cannot change how identity is derived; equals and toString rely on
        // it.
        return createId(type, domain, name);
    }

    /**
     * @return human-readable group name, ex: "IT Administrators"
     */
    public String getName() {
        return this.name;
    }

    /**
     * @return the external user directory type
     */
    public DirectoryType getType() {
        return this.type;
    }

    /**
     * @return the external user directory domain, for which this group is maintained
     */
    public String getDomain() {
        return this.domain;
    }

    /**
     * Obtains comma-separated list of {@link RBACGroup}-s names and returns it.
     * 
     * @return {@link String} representing comma-separated list of {@link RBACGroup}-s names.
     * @throws Exception
     *             on any error
     */
    public String getRbacGroupsAsCsv() throws Exception {
        // The separator is added only once the text is non-empty, so groups Admins and Viewers
        // give "Admins, Viewers", no groups give an empty string, and the order follows getGroups
        // iteration.
        String groupsAsCsv = "";
        for (RBACGroup group : getGroups()) {
            if (StringUtils.notEmpty(groupsAsCsv)) {
                groupsAsCsv += ", ";
            }
            groupsAsCsv += group.getName();
        }
        return groupsAsCsv;
    }

    public ObjectNode toJsonObject() throws RBACException {

        // The "uuid" key holds the type/domain/name id string, not a UUID, while "type" holds the
        // numeric directory type value.
        ObjectNode groupObj = JsonUtils.newObject();
        groupObj.put("uuid", getId());
        groupObj.put("name", getName());
        groupObj.put("type", getType().getValue());

        // Lists the ids of the mapped RBACGroups as strings; an unmapped group yields an empty
        // array.
        ArrayNode rbacGroupIds = JsonUtils.newArray();
        for (RBACGroup group : getGroups()) {
            rbacGroupIds.add(group.getId().toString());
        }
        groupObj.set("rbacGroups", rbacGroupIds);

        return groupObj;
    }
    /**
     * @return internal group ids of {@link RBACGroup}s to which this {@link AuthProviderUserGroup} is mapped. Empty if not mapped.
     */
    public abstract Set<UUID> getGroupIds();

    /**
     * @return {@link RBACGroup}s, to which this {@link AuthProviderUserGroup} is mapped. Empty if not mapped.
     * @throws RBACException on any error.
     */
    public abstract Set<RBACGroup> getGroups() throws RBACException;

    /**
     * Maps this {@link AuthProviderUserGroup} with the {@link RBACGroup}s
     * specified by {@code rbacGroup}.
     * @throws RBACException on any error.
     */
    public abstract void setGroups(Set<RBACGroup> rbacGroup) throws RBACException;

    /**
     * Maps this {@link AuthProviderUserGroup} with the {@link RBACGroup} specified by {@code group}
     * (without removing existing {@link RBACGroup} mappings).
     * 
     * @throws RBACException on any error.
     */
    public void addGroup(RBACGroup group) throws RBACException {
        // Wraps the single group so subclasses only implement addGroups.
        addGroups(new TinySet<RBACGroup>(group));
    }
    public abstract void addGroups(Set<RBACGroup> rbacGroupsToAdd) throws RBACException;

    /**
     * Removes a mapping between this {@link AuthProviderUserGroup} and the {@link RBACGroup}
     * specified by {@code group}.
     * @throws RBACException on any error.
     */
    public void removeGroup(RBACGroup group) throws RBACException {
        removeGroups(new TinySet<RBACGroup>(group));
    }
    public abstract void removeGroups(Set<RBACGroup> rbacGroupsToRemove) throws RBACException;

    /**
     * @return {@link Capability}s which have been granted (implicitly or explicitly) to this group. Empty if none.
     * @throws RBACException on any error.
     */
    public Set<Capability> getCapabilities() throws RBACException {
        // Copies the direct grants into a new HashSet first, so adding the mapped groups'
        // capabilities never alters the set the subclass returned.
        Set<Capability> capabilities = new HashSet<>(getAdGroupSpecificCapabilities());
        for(RBACGroup group : getGroups()) {
            capabilities.addAll(group.getCapabilities());
        }
        return capabilities;
    }

    /**
     * Explicitly grants specified {@code capabilities} to the group.
     * @throws RBACException on any error.
     */
    public abstract void setCapabilities(Set<Capability> capabilities) throws RBACException;

    /**
     * Checks if this group has specified capability or not.
     * @throws RBACException on any error.
     */
    public boolean hasCapability(Capability capability) throws RBACException {
        // Short-circuits: mapped groups are queried only when the capability is not granted
        // directly.
        return hasADGroupSpecificCapability(capability) || hasGroupCapability(capability);
    }

    /**
     * Returns if this group has been explicitly granted this capability or not.
     */
    private boolean hasADGroupSpecificCapability(Capability capability) {
        return getAdGroupSpecificCapabilities().contains(capability);
    }

    /**
     * Returns if this group has this capability through its mapped {@link RBACGroup}s.
     * @throws RBACException on any error.
     */
    private boolean hasGroupCapability(Capability capability) throws RBACException {
        // Returns on the first mapped group granting the capability, so the remaining groups are
        // not queried.
        for(RBACGroup group : getGroups()) {
            if ( group.getCapabilities().contains( capability )){
                return true;
            }
        }
        return false;
    }

    /**
     * Explicitly grants specified {@code capability} to the group.
     * @throws RBACException on any error.
     */
    public void addCapability(Capability capability) throws RBACException {
        addCapabilities(new TinySet<Capability>(capability));
    }
    public abstract void addCapabilities(Set<Capability> capabilities)  throws RBACException;

    /**
     * Explicitly removes specified {@code capabilityToRemove} from the group.
     * @throws RBACException on any error.
     */
    public void removeCapability(Capability capabilityToRemove) throws RBACException {
        removeCapabilities(new TinySet<Capability>(capabilityToRemove));
    }
    public abstract void removeCapabilities(Set<Capability> capabilities)  throws RBACException;

    public abstract Set<Capability> getAdGroupSpecificCapabilities();

    /**
     * @return data sets which have been granted (implicitly or explicitly) to this group. Empty if none.
     * @throws RBACException on any error.
     */
    public Set<RBACDataSet> getDataSets() throws RBACException {
        // The mapped groups' data sets are added into the very set object returned by
        // getAdGroupSpecificDataSets, not into a new copy as getCapabilities does.
        Set<RBACDataSet> dataSets = getAdGroupSpecificDataSets();
        for(RBACGroup group : getGroups()) {
            dataSets.addAll(group.getDataSets());
        }
        return dataSets;
    }

    /**
     * Explicitly grants specified {@code dataSets} to the group.
     * @throws RBACException on any error.
     */
    public abstract void setDataSets(Set<RBACDataSet> dataSets) throws RBACException;

    /**
     * Explicitly grants specified {@code dataSet} to the group.
     * @throws RBACException on any error.
     */
    public void addDataSet(RBACDataSet dataSet) throws RBACException {
        addDataSets(new TinySet<RBACDataSet>(dataSet));
    }
    public abstract void addDataSets(Set<RBACDataSet> dataSets)  throws RBACException;

    /**
     * Explicitly removes specified {@code dataSet} from the group.
     * @throws RBACException on any error.
     */
    public void removeDataSet(RBACDataSet dataSet) throws RBACException {
        removeDataSets(new TinySet<RBACDataSet>(dataSet));
    }
    public abstract void removeDataSets(Set<RBACDataSet> dataSets)  throws RBACException;

    /**
     * @return {@link RBACDataSet}s which have been granted explicitly to this group. Empty if none.
     * @throws RBACException on any error.
     */
    public abstract Set<RBACDataSet> getAdGroupSpecificDataSets()  throws RBACException;

    public abstract void delete() throws RBACException;

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also returns false for null before any cast.
        if (!(obj instanceof AuthProviderUserGroup)) {
            return false;
        }
        if (obj == this) { // Fast reference check
            return true;
        }
        AuthProviderUserGroup another = (AuthProviderUserGroup) obj;
        // Any two subclasses with the same type, domain and name are equal, because the runtime
        // class is not compared.
        return new EqualsBuilder()
            .append(getId(), another.getId())
            .append(getType(), another.getType())
            .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields the id is built from, so objects that equals treats as
        // equal get equal hash codes.
        return new HashCodeBuilder(25, 31).append(type).append(name).append(domain).toHashCode();
    }

    @Override
    public String toString() {
        // Prints the runtime class and the id, e.g. "class pkg.SomeGroup<T/corp.local/Admins>".
        return String.format("%s<%s>", this.getClass(), getId());
    }
}
