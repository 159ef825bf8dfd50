/*
 * Holds one alias rule (a name, a filter, key, value and alias field names, and a list of
 * associated field names) and converts it to and from Jackson JSON nodes. Reading goes through
 * aliasRulesListFromJson or fromJsonString into fromJson, which fills each property from the JSON
 * key of the same name, except aliasField, which is read from "aliasFieldName". toJson writes the
 * same keys back, so a rule survives a round trip. equals and hashCode cover the same six fields,
 * which keeps them consistent for use in sets and maps.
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

public class AliasRule {

	private String name;
    private String filter;
    private String keyField;
    private String valueField;
    private String aliasField;
    private List<String> associatedFields;

    public AliasRule () {
    	
    }

    /**
     * Copies the strings by reference but builds a new associatedFields list, so adding to the
     * copy's list does not change the source. A null list in the source becomes an empty list
     * here, not null.
     */
    public AliasRule(AliasRule ar) {
    	name = ar.name;
    	filter = ar.filter;
    	keyField = ar.keyField;
    	valueField = ar.valueField;
    	aliasField = ar.aliasField;
    	associatedFields = new ArrayList<>();
    	if (ar.associatedFields != null) {
    		associatedFields.addAll(ar.associatedFields);
    	}
    }
    
    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getFilter() { return filter; }

    public void setFilter(String filter) { this.filter = filter; }

    public String getKeyField() { return keyField; }

    public void setKeyField(String keyField) { this.keyField = keyField; }

    public String getValueField() { return valueField; }

    public void setValueField(String valueField) { this.valueField = valueField; }

    public String getAliasField() { return aliasField; }

    public void setAliasField(String aliasField) { this.aliasField = aliasField; }

    public List<String> getAssociatedFields() { return associatedFields; }

    public void setAssociatedFields(List<String> associatedFields) { this.associatedFields = associatedFields; }

    /**
     * A null array yields an empty list, not null, and element order is kept. Every element is
     * cast to ObjectNode, so an array holding a bare string or number fails with
     * ClassCastException.
     */
    public static List<AliasRule> aliasRulesListFromJson(ArrayNode aliasListJson) {
        List<AliasRule> aliases = new ArrayList<>();
        if (aliasListJson != null) {
            for (JsonNode itemObj : aliasListJson) {
                aliases.add(AliasRule.fromJson((ObjectNode) itemObj));
            }
        }
        return aliases;
    }

    /**
     * The JSON key "aliasFieldName" fills the aliasField property. toJson writes the same key, so
     * the two methods must change together.
     */
    static AliasRule fromJson(ObjectNode aliasObj) {
        AliasRule alias = new AliasRule();
        alias.setName(JsonUtils.getString(aliasObj, "name"));
        alias.setFilter(JsonUtils.getString(aliasObj, "filter"));
        alias.setKeyField(JsonUtils.getString(aliasObj, "keyField"));
        alias.setValueField(JsonUtils.getString(aliasObj, "valueField"));
        alias.setAliasField(JsonUtils.getString(aliasObj, "aliasFieldName"));
        alias.setAssociatedArrayNode(JsonUtils.getArray(aliasObj, "associatedFields"));
        return alias;
    }

    /**
     * Builds a fresh array on each call, so changes made to the returned node never reach
     * associatedFields.
     */
    public ArrayNode getAssociatedArrayNode() {
        ArrayNode associatedNodes = JsonUtils.newArray();
    	associatedFields.forEach(field -> associatedNodes.add(field));
    	return associatedNodes;
    }

    /**
     * Jackson's textValue returns null for non-text nodes, so an entry such as 5 in the JSON array
     * becomes a null string in the list rather than "5".
     */
    private void setAssociatedArrayNode(ArrayNode array) {
    	List<String> associatedFields = new ArrayList<String>();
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
        aliasObj.put("associatedFields", getAssociatedArrayNode());
        return aliasObj;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    /**
     * Ignores the state of the instance it is called on and returns a newly parsed rule. Parse
     * failures surface as JsonParsingException.
     */
    public AliasRule fromJsonString(String aliasJsonString) throws JsonParsingException {
        ObjectNode json = JsonUtils.parseToObjectWithException(aliasJsonString);
        return fromJson(json);
    }

    // org.apache.commons.lang3.builder has built-in methods for overriding equals() / hashCode()
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof AliasRule) {
            // check obj vs this
            if (obj == this) {
                return true;
            }

            // cast to compare
            final AliasRule another = (AliasRule) obj;

            // compare fields - true only if every field the same
            return new EqualsBuilder().append(this.getName(), another.getName())
                    .append(this.getFilter(), another.getFilter())
                    .append(this.getKeyField(), another.getKeyField())
                    .append(this.getValueField(), another.getValueField())
                    .append(this.getAliasField(), another.getAliasField())
                    .append(this.getAssociatedFields(), another.getAssociatedFields())
                    .isEquals();
		}
		return false;		
	}
	
	@Override
	public String toString() {
	    return "AliasRule [name=" + getName() + ", filter=" + getFilter() + ", keyField=" + getKeyField()
                + ", valueField=" + getValueField()
                + ", aliasField=" + getAliasField() + ", associatedFields=" + getAssociatedFields() + "]";
	}
	
	@Override
	public int hashCode () {
        // HashCodeBuilder needs two odd seeds. The fields appended here match those compared in
        // equals, so equal rules hash alike.
        return new HashCodeBuilder(27, 31).
                append(this.getName()).
                append(this.getFilter()).
                append(this.getKeyField()).
                append(this.getValueField()).
                append(this.getAliasField()).
                append(this.getAssociatedFields()).
                toHashCode();
	}

    /**
     * Given a list of <code>AliasRule</code>, serialize as a JSON array.
     */
	public static JsonNode aliasRuleListToJson(final List<AliasRule> aliasRules) {
        // Unlike aliasRulesListFromJson, a null list gives null here rather than an empty array.
        if (aliasRules == null) {
            return null;
        }
        final ArrayNode arr = JsonUtils.newArray();
        for (final AliasRule aliasField : aliasRules) {
            arr.add(aliasField.toJson());
        }

        return arr;
    }
}
