/*
 * Base for a directory group, identified by type, domain and name. Such a group links to RBAC
 * groups and can hold its own capabilities and data sets. Subclasses store the links and the
 * group's own entries through the abstract methods. The base class merges the group's own entries
 * with those of every linked RBACGroup to give the effective capabilities and data sets. It also
 * builds single-item add and remove methods on top of the set-based abstract ones.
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

public abstract class RBACAuthProviderGroup {

	private DirectoryType type;
	private String name;
	private String domain;

	/**
	 * Type defaults to AD when none is given.
	 */
	public RBACAuthProviderGroup(String domain, String name) {
		this.domain = domain;
		this.name = name;
		this.type = DirectoryType.AD;
	}

	/**
	 * The numeric type is converted with DirectoryType.fromValue.
	 */
	public RBACAuthProviderGroup(Integer type, String domain, String name) {
		this.type = DirectoryType.fromValue(type);
		this.domain = domain;
		this.name = name;
	}

	public RBACAuthProviderGroup(DirectoryType type, String domain, String name) {
		this.type = type;
		this.domain = domain;
		this.name = name;
	}

	/**
	 * A type whose getName() is "AD", with domain "corp" and name "admins", gives
	 * "AD/corp/admins". A null part appears as "null".
	 */
	public static String createId(DirectoryType type, String domain, String name) {
		return type.getName() + "/" + domain + "/" + name;
	}

	/**
	 * Same form without the type prefix; for example, "corp/admins".
	 */
	public static String createOldId(String domain, String name) {
		return domain + "/" + name;
	}

	/**
	 * Final, so every subclass shares the same id format. The id is rebuilt on each call from the
	 * current fields.
	 */
	public final String getId() {
		return createId(type, domain, name);
	}

	public String getName() {
		return name;
	}

	public DirectoryType getType() {
		return this.type;
	}

	public String getDomain() {
		return domain;
	}

	/**
	 * Joins the linked group names with ", " in getGroups iteration order. Returns "" when there
	 * are no groups.
	 */
	public String getRbacGroupsAsCsv() throws Exception {
		String groupsAsCsv = "";
		for (RBACGroup group: getGroups()) {
			if (StringUtils.notEmpty(groupsAsCsv)) {
				groupsAsCsv = groupsAsCsv + ", " ;
			}
			groupsAsCsv = groupsAsCsv + group.getName();
		}
		return groupsAsCsv;
	}

    public ObjectNode toJsonObject() throws RBACException {
        ObjectNode groupObj = JsonUtils.newObject();
        // "uuid" holds the type/domain/name string id, not a UUID.
        groupObj.put("uuid", getId().toString());
        groupObj.put("name", getName());
        groupObj.put("type", getType().getValue());
        ArrayNode rbacGroupIds = JsonUtils.newArray();
        for (RBACGroup group : this.getGroups()) {
            rbacGroupIds.add(group.getId().toString());
        }
        groupObj.put("rbacGroups", rbacGroupIds);
        return groupObj;
    }


    public abstract Set<UUID> getGroupIds() throws RBACException;
	public abstract Set<RBACGroup> getGroups() throws RBACException;
	public abstract void setGroups(Set<RBACGroup> groups) throws RBACException;
	public void addGroup(RBACGroup group) throws RBACException {
		addGroups(new TinySet<RBACGroup>(group));
	}
	public abstract void addGroups(Set<RBACGroup> groups) throws RBACException;
	public void removeGroup(RBACGroup group) throws RBACException {
		removeGroups(new TinySet<RBACGroup>(group));
	}
	public abstract void removeGroups(Set<RBACGroup> groups) throws RBACException;


	/**
	 * The group's own capabilities are copied into a new set first, so the set returned by
	 * getAdGroupSpecificCapabilities is not modified. Duplicates collapse by capability id.
	 */
	public Set<Capability> getCapabilities() throws RBACException {
		Set<Capability> capabilities = new HashSet<Capability>(getAdGroupSpecificCapabilities());
		for (RBACGroup group : getGroups()) {
			capabilities.addAll(group.getCapabilities());
		}
		return capabilities;
	}
	public abstract void setCapabilities(Set<Capability> capabilities) throws RBACException;
	/**
	 * The group's own capabilities are checked first. Linked groups, which can throw
	 * RBACException, are consulted only when the capability is not found there.
	 */
	public boolean hasCapability(Capability capability) throws RBACException {
		return
			hasADGroupSpecificCapability(capability) ||
			hasGroupCapability(capability);
	}
	private boolean hasADGroupSpecificCapability(Capability capability) {
		return getAdGroupSpecificCapabilities().contains(capability);
	}
	private boolean hasGroupCapability(Capability capability) throws RBACException {
		for (RBACGroup group : getGroups()) {
			if (group.getCapabilities().contains(capability)) {
				return true;
			}
		}
		return false;
	}

	public void addCapability(Capability capability) throws RBACException {
		addCapabilities(new TinySet<Capability>(capability));
	}
	public void removeCapability(Capability capability) throws RBACException {
		removeCapabilities(new TinySet<Capability>(capability));
	}
	public abstract void addCapabilities(Set<Capability> capabilities) throws RBACException;
	public abstract void removeCapabilities(Set<Capability> capabilities) throws RBACException;
	public abstract Set<Capability> getAdGroupSpecificCapabilities();

	public Set<RBACDataSet> getDataSets() throws RBACException {
        // Adds each linked group's data sets straight into the set returned by
        // getAdGroupSpecificDataSets and returns that same set, so that set must be mutable.
        Set<RBACDataSet> dataSets = getAdGroupSpecificDataSets();
        for (RBACGroup group : getGroups()) {
            dataSets.addAll(group.getDataSets());
        }
        return dataSets;
	}
	public abstract void setDataSets(Set<RBACDataSet> dataSets) throws RBACException;
	public void addDataSet(RBACDataSet dataSet) throws RBACException {
		addDataSets(new TinySet<RBACDataSet>(dataSet));
	}
	public void removeDataSet(RBACDataSet dataSet) throws RBACException {
		removeDataSets(new TinySet<RBACDataSet>(dataSet));
	}
	public abstract void addDataSets(Set<RBACDataSet> dataSets) throws RBACException;
	public abstract void removeDataSets(Set<RBACDataSet> dataSets) throws RBACException;
	public abstract Set<RBACDataSet> getAdGroupSpecificDataSets() throws RBACException;

	public abstract void delete() throws RBACException;

	// ********** Dumb bean stuff **********

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof, so two different subclasses are equal when their id and type match.
		if (obj == null || ! (obj instanceof RBACAuthProviderGroup)) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		RBACAuthProviderGroup another = (RBACAuthProviderGroup) obj;
		return new EqualsBuilder()
				.append(this.getId(), another.getId())
				.append(this.getType(), another.getType())
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Hashes the three fields that make up the id.
		return new HashCodeBuilder(25, 31).
				append(this.type).
				append(this.name).
				append(this.domain).
				toHashCode();
	}

	@Override
	public String toString() {
		return String.format("%s<%s>", this.getClass(), this.getId());
	}

}
