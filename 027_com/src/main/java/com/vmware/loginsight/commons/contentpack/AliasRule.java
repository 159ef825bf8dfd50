/*
 * Holds one field alias rule, made up of a name, a filter, key, value and alias field names, and a
 * list of associated field names. It converts the rule to and from JSON objects, strings and
 * arrays. fromJson and toJson mirror each other, with the alias field stored under the JSON key
 * "aliasFieldName". associatedFields is always serialized as an array, so a null list reads back
 * as an empty one. equals and hashCode use the same six properties, so rules can be compared or
 * deduplicated in hash-based collections.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AliasRule
{
    private String name;
    private String filter;
    private String keyField;
    private String valueField;
    private String aliasField;
    private List<String> associatedFields;

    public AliasRule() {
    }

    /**
     * The associated list is copied into a new list, so later changes to either rule's list do not
     * affect the other. A null source list becomes an empty list, while the strings themselves are
     * shared.
     */
    public AliasRule(AliasRule ar) {
        this.name = ar.name;
        this.filter = ar.filter;
        this.keyField = ar.keyField;
        this.valueField = ar.valueField;
        this.aliasField = ar.aliasField;
        this.associatedFields = new ArrayList<String>();
        if (ar.associatedFields != null) {
        	this.associatedFields.addAll(ar.associatedFields);
        }
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the filter
     */
    public String getFilter() {
        return filter;
    }

    /**
     * @param filter
     *            the filter to set
     */
    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * @return the keyField
     */
    public String getKeyField() {
        return keyField;
    }

    /**
     * @param keyField
     *            the keyField to set
     */
    public void setKeyField(String keyField) {
        this.keyField = keyField;
    }

    /**
     * @return the valueField
     */
    public String getValueField() {
        return valueField;
    }

    /**
     * @param valueField
     *            the valueField to set
     */
    public void setValueField(String valueField) {
        this.valueField = valueField;
    }

    /**
     * @return the aliasField
     */
    public String getAliasField() {
        return aliasField;
    }

    /**
     * @param aliasField
     *            the aliasField to set
     */
    public void setAliasField(String aliasField) {
        this.aliasField = aliasField;
    }

    /**
     * Returns the live list rather than a copy, so a caller that modifies it changes this rule.
     * The list is null after the default constructor until it is set.
     */
    public List<String> getAssociatedFields() {
        return associatedFields;
    }

    public void setAssociatedFields(List<String> associatedFields) {
        this.associatedFields = associatedFields;
    }

    /**
     * A null array yields an empty list. Each element is cast to ObjectNode, so a non-object entry
     * throws ClassCastException.
     */
    public static List<AliasRule> aliasRulesListFromJson(ArrayNode aliasListJson) {
        List<AliasRule> aliases = new ArrayList<>();
        if (aliasListJson != null) {
            for (JsonNode itemObj : aliasListJson) {
            	aliases.add(fromJson((ObjectNode) itemObj));
            }
        }
        return aliases;
    }

	static AliasRule fromJson(ObjectNode aliasObj) {
		AliasRule alias = new AliasRule();
		alias.setName(JsonUtils.getString(aliasObj, "name"));
		alias.setFilter(JsonUtils.getString(aliasObj, "filter"));
		alias.setKeyField(JsonUtils.getString(aliasObj, "keyField"));
		alias.setValueField(JsonUtils.getString(aliasObj, "valueField"));
		// Reads the alias field from "aliasFieldName", the same key toJson writes, not from
		// "aliasField".
		alias.setAliasField(JsonUtils.getString(aliasObj, "aliasFieldName"));
		alias.setAssociatedArrayNode(JsonUtils.getArray(aliasObj, "associatedFields"));
		return alias;
	}

    /**
     * Builds a new ArrayNode on every call and holds no reference to it. A null list gives an
     * empty array, and a list of "host" and "appname" gives ["host","appname"] in the same order.
     */
    public ArrayNode getAssociatedArrayNode() {
    	ArrayNode associatedNodes = JsonUtils.newArray();
    	if (this.associatedFields != null) {
    		this.associatedFields.forEach(field -> associatedNodes.add(field));
    	}
    	return associatedNodes;
    }

    /**
     * Replaces the current list with a fresh one. Entries that are not JSON text become null
     * elements, because Jackson's textValue returns null for non-textual nodes.
     */
    private void setAssociatedArrayNode(ArrayNode array) {
    	List<String> associatedFields = new ArrayList<>();
    	array.forEach(entry -> associatedFields.add(entry.textValue()));
    	setAssociatedFields(associatedFields);
    }

	public ObjectNode toJson() {
		ObjectNode aliasObj = JsonUtils.newObject();
		aliasObj.put("name", getName());
		aliasObj.put("filter", getFilter());
		aliasObj.put("keyField", getKeyField());
		aliasObj.put("valueField", getValueField());
		aliasObj.put("aliasFieldName", getAliasField());
		// set is used instead of put because the value is a whole array node rather than a scalar.
		aliasObj.set("associatedFields", getAssociatedArrayNode());
		return aliasObj;
	}
	public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Ignores this instance's state and returns a newly parsed rule. Malformed input surfaces as
     * JsonParsingException.
     */
    public AliasRule fromJsonString(String aliasJsonString) throws JsonParsingException {
        ObjectNode json = JsonUtils.parseToObjectWithException(aliasJsonString);
        return fromJson(json);
    }

	/**
	 * associatedFields are compared with List.equals, so order matters and a null list is not
	 * equal to an empty one. This means a rule with a null list differs from its own JSON round
	 * trip.
	 */
	@Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AliasRule))
            return false;
        if (obj == this)
            return true;

        AliasRule another = (AliasRule) obj;

        return new EqualsBuilder().append(getName(), another.getName()).append(getFilter(), another.getFilter())
                .append(getKeyField(), another.getKeyField()).append(getValueField(), another.getValueField())
                .append(getAliasField(), another.getAliasField())
                .append(getAssociatedFields(), another.getAssociatedFields())
                .isEquals();
    }

    @Override
    public String toString() {
        return "AliasRule [name=" + getName() + ", filter=" + getFilter() + ", keyField=" + getKeyField() + ", valueField=" + getValueField() + ", aliasField=" + getAliasField() + ", associatedFields=" + getAssociatedFields() + "]";
    }

    @Override
    public int hashCode() {
        // Uses the same six properties as equals, so equal rules always get equal hash codes.
        // HashCodeBuilder requires both seed numbers to be odd.
        return new HashCodeBuilder(27, 31).append(getName()).append(getFilter())
                .append(getKeyField()).append(getValueField()).append(getAliasField()).append(getAssociatedFields())
                .toHashCode();
    }

    /**
     * Unlike aliasRulesListFromJson, a null list maps to null rather than to an empty array. An
     * empty list gives [].
     */
    public static JsonNode aliasRuleListToJson(List<AliasRule> aliasRules) {
        if (aliasRules == null)
            return null;

        ArrayNode arr = JsonUtils.newArray();
        for (AliasRule aliasField : aliasRules)
            arr.add(aliasField.toJson());
        return arr;
    }

}
