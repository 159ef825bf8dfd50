/*
 * Holds the internal name of a field used by a PIQL function, derives a display name and namespace
 * from it on demand, and converts to and from JSON. Equality and hashing depend only on the
 * internal name. Two instances for the same field are therefore interchangeable as map keys and
 * when groups are compared.
 */
package com.vmware.loginsight.web.piql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This defines a field involved in a PIQL function. It is just an object wrapper around the internal name of a field.
 *
 */
public class PiqlFunctionField {

    // The internal field name
    private String internalName;

    public  PiqlFunctionField() {
    }

    public PiqlFunctionField(String internalName) {
        setInternalName(internalName);
    }

    public String getInternalName() {
        return internalName;
    }


    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }


    /**
     * Each call re-derives the pair from the internal name: second is the display name and first
     * is the namespace.
     */
    public String getDisplayName() {
        return LogStructUtility.internalNameToDisplayName(getInternalName()).second;
    }

    public String getDisplayNamespace() {
        return LogStructUtility.internalNameToDisplayName(getInternalName()).first;
    }


    public ObjectNode toJson() {
        ObjectNode obj = JsonUtils.newObject();
        // displayName and displayNamespace are output only; fromJson reads back just internalName.
        obj.put("internalName", getInternalName());
        obj.put("displayName", getDisplayName());
        obj.put("displayNamespace", getDisplayNamespace());
        return obj;
    }

    public static PiqlFunctionField fromJson(JsonNode obj) {
        // A null node gives null rather than a field with no name.
        return (obj == null) ? null : new PiqlFunctionField(JsonUtils.getString(obj, "internalName"));
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PiqlFunctionField)) {
            return false;
        }

        if (obj == this) {
            return true;
        }
        PiqlFunctionField another = (PiqlFunctionField) obj;
        // internalName may be null, and EqualsBuilder treats two nulls as equal.
        return new EqualsBuilder().append(getInternalName(), another.getInternalName()).isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(7, 31).append(getInternalName()).toHashCode();
    }
}
