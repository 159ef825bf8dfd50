/*
 * Abstract access-control group that owns its identity (id, name, description) and leaves storage
 * of users, directory groups, capabilities and data sets to subclasses. Each single-item add or
 * remove method wraps its argument in a one-element TinySet and forwards to the matching abstract
 * bulk method, so subclasses implement only the set forms. Name and description are passed through
 * I18nUtil.getMessage on every read, so callers see the looked-up text and not the stored string.
 * delete checks getRequired before calling the subclass's doDelete, and toJsonObject builds its
 * view from the public getters.
 */
package com.vmware.loginsight.rbac;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public abstract class RBACGroup {

    protected static final Logger logger = Logger.getLogger(RBACGroup.class);

    private UUID id;
    private String name;
    private String description;

    protected RBACGroup(String name, String description) {
        // Each group built this way gets a new random id, and since equals compares id, two such
        // groups with the same name and description are not equal.
        this(UUID.randomUUID(), name, description);
    }

    protected RBACGroup(UUID id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        // A null name is logged with the id and read as an empty string, so I18nUtil.getMessage is
        // never called with null from here.
        if (name == null) {
            logger.error("RBACGroup name is null. id=" + id);
            return "";
        }
        return I18nUtil.getMessage(name);
    }

    public void setName(String name) throws RBACException{
        this.name = name;
    }

    public String getDescription() {
        return I18nUtil.getMessage(description);
    }

    public void setDescription(String description) throws RBACException{
        this.description = description;
    }

    /**
     * @return A comma-separated list of capability IDs belonging to this group.
     */
    public String getCapabilitiesAsCsv() {
        // Ids are collected in the iteration order of getCapabilities, so the CSV order depends on
        // the subclass's set.
        List<String> capIds = new ArrayList<String>();
        for (Capability cap : getCapabilities()) {
            capIds.add(cap.getId());
        }
        return StringUtils.joinCsv(capIds);
    }

    public abstract Set<RBACUser> getUsers() throws RBACException;

    public void addUser(RBACUser user) throws RBACException {
        // The single user is wrapped in a one-element set, so a subclass's addUsers handles both
        // the single and the bulk case.
        addUsers(new TinySet<>(user));
    }

    public void removeUser(RBACUser user) throws RBACException {
        removeUsers(new TinySet<>(user));
    }

    public abstract void addUsers(Set<RBACUser> users) throws RBACException;
    public abstract void removeUsers(Set<RBACUser> users) throws RBACException;

    public abstract Set<RBACAuthProviderGroup> getDirectoryGroups() throws RBACException;

    public void addAdGroup(RBACAuthProviderGroup adGroup) throws RBACException {
        addAdGroups(new TinySet<>(adGroup));
    }

    public void removeAdGroup(RBACAuthProviderGroup adGroup) throws RBACException {
        removeAdGroups(new TinySet<>(adGroup));
    }

    public abstract void addAdGroups(Set<RBACAuthProviderGroup> adGroups) throws RBACException;
    public abstract void removeAdGroups(Set<RBACAuthProviderGroup> adGroups) throws RBACException;

    public abstract Set<Capability> getCapabilities();

    public void addCapability(Capability capability) throws RBACException {
        addCapabilities(new TinySet<>(capability));
    }

    public void removeCapability(Capability capability) throws RBACException {
        removeCapabilities(new TinySet<>(capability));
    }

    public abstract void addCapabilities(Set<Capability> capabilities) throws RBACException;
    public abstract void removeCapabilities(Set<Capability> capabilities) throws RBACException;
    public abstract void setCapabilities(Set<Capability> capabilities) throws RBACException;

    public abstract Set<RBACDataSet> getDataSets() throws RBACException;

    public void addDataSet(RBACDataSet dataSet) throws RBACException {
        addDataSets(new TinySet<>(dataSet));
    }

    public void removeDataSet(RBACDataSet dataSet) throws RBACException {
        removeDataSets(new TinySet<>(dataSet));
    }

    public abstract void addDataSets(Set<RBACDataSet> dataSets) throws RBACException;
    public abstract void removeDataSets(Set<RBACDataSet> dataSets) throws RBACException;
    public abstract void setDataSets(Set<RBACDataSet> dataSets) throws RBACException;

    public abstract boolean getRequired();

    public abstract boolean getEditable();

    public void delete() throws RBACException{
        // Required groups are refused with an exception that includes toString; doDelete runs only
        // when getRequired is false.
        if (getRequired()) {throw new RBACException("Attempt to delete required group: " + toString());}
        doDelete();
    }

    protected abstract void doDelete() throws RBACException;

    public ObjectNode toJsonObject() throws RBACException {
        ObjectNode groupObj = JsonUtils.newObject();
        // The name and description written here are the looked-up values from the getters, not the
        // stored fields.
        groupObj.put("uuid", getId().toString());
        groupObj.put("name", getName());
        groupObj.put("description", getDescription());
        groupObj.put("required", getRequired());
        groupObj.put("editable", getEditable());
        ArrayNode capabilityIds = JsonUtils.newArray();
        for (Capability capability : getCapabilities()) {
            // Capabilities are written as their id strings, and data sets below as UUID strings;
            // an RBACException from getDataSets propagates and no object is returned.
            capabilityIds.add(capability.getId());
        }
        groupObj.put("capabilities", capabilityIds);
        ArrayNode dataSetIds = JsonUtils.newArray();
        for (RBACDataSet dataSet : getDataSets()) {
            dataSetIds.add(dataSet.getId().toString());
        }
        groupObj.put("dataSets", dataSetIds);
        return groupObj;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only id and the raw description field, so two groups that differ only in
        // name are equal.
        if (obj == null || !(obj instanceof RBACGroup)) {
            return false;
        } else if (obj == this) {
            return true;
        } else {
            RBACGroup another = (RBACGroup) obj;
            return new EqualsBuilder()
                    .append(id, another.id)
                    .append(description, another.description)
                    .isEquals();
        }
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal groups always share a hash code.
        return new HashCodeBuilder(23, 31) // two prime numbers
                .append(id)
                .append(description)
                .toHashCode();
    }

    @Override
    public String toString() {
        // getClass() prints in the form "class <name>", and the description shown is the looked-up
        // text.
        return String.format("%s<%s %s>", getClass(), getId(), getDescription());
    }
}
