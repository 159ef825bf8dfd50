/*
 * Groups a list of Alias pairs under a name and a search field, and converts the group to and from
 * JSON. fromJson reads "name", "searchField" and the nested "aliases" array, handing that array to
 * Alias.fromJsonList. toJson writes the same keys and calls Alias.toJson for each entry. equals
 * and hashCode cover name, searchField and the aliases list, and the list is compared element by
 * element through Alias.equals.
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

public class AliasField {
	
	// fields
	private String name;
	private String searchField;
	private List<Alias> aliases;
	
	// constructor
	public AliasField () {
		
	}
	
	/**
	 * The aliases list is shared, not copied, so adding or removing an Alias through either
	 * instance shows in both.
	 */
	public AliasField (AliasField af) {
		this.name = af.name;
		this.searchField = af.searchField;
		this.aliases = af.aliases;
	}
	
	// methods
	public String getName() {
		return name;
	}
	public void setName(String name) { this.name = name; }
	
	public String getSearchField() {
		return searchField;
	}
	public void setSearchField(String searchField) { this.searchField = searchField; }

	public List<Alias> getAliases() { return aliases;}
	public void setAliases (List<Alias> aliases) { this.aliases = aliases;}

	/**
	 * A null array yields an empty list, and list order follows the array. A non-object element
	 * fails the ObjectNode cast.
	 */
	public static List<AliasField> aliasFieldsListFromJson (ArrayNode json) {
		List<AliasField> aliasFields = new ArrayList<AliasField>();
		if (json != null) {
			for (JsonNode itemObj : json) {
				aliasFields.add(AliasField.fromJson((ObjectNode)itemObj));
			}
		}
		return aliasFields;
	}
	 static AliasField fromJson (ObjectNode aliasFieldObj) {
		AliasField aliasField = new AliasField();
		aliasField.setName(JsonUtils.getString(aliasFieldObj, "name"));
		aliasField.setSearchField(JsonUtils.getString(aliasFieldObj, "searchField"));
		ArrayNode aliasList = JsonUtils.getArray(aliasFieldObj, "aliases");
		// When JsonUtils.getArray returns null, aliases stays null. Because toJson writes null as
		// [], parsing that output gives an empty list, and equals then reports the reparsed object
		// unequal to the first one.
		if (aliasList != null) {
			aliasField.setAliases(Alias.fromJsonList(aliasList));
		}
		return aliasField;
	}
	public String toJsonString() {
		return toJson().toString();
	}
	public ObjectNode toJson() {
		ObjectNode aliasFieldObj = JsonUtils.newObject();
		aliasFieldObj.put("name", getName());
        aliasFieldObj.put("searchField", getSearchField());
        
        // A null or empty list is written as an empty array.
        ArrayNode aliases = aliasFieldObj.putArray("aliases");
        if (getAliases() != null) {
        	for (Alias alias : getAliases()) {
        		aliases.add(alias.toJson());
        	}
        }
		return aliasFieldObj;
	}
	
	/**
	 * Returns a new AliasField built from the string and leaves the receiver untouched. Parse
	 * failures surface as JsonParsingException.
	 */
	public AliasField fromJsonString(String aliasFieldJsonString) throws JsonParsingException {
		ObjectNode json = JsonUtils.parseToObjectWithException(aliasFieldJsonString);
		return fromJson(json);
	}
	
	// org.apache.commons.lang3.builder has built-in methods for overriding equals()
	@Override
	public boolean equals (Object obj) {
		if (obj != null && obj instanceof AliasField) {			
			// check obj vs this
			if (obj == this) {
				return true;
			}
			
			// cast to compare
			final AliasField another = (AliasField) obj;
			
			// compare fields - true only if every field the same
			return new EqualsBuilder()
				.append(this.getName(), another.getName())
				.append(this.getSearchField(), another.getSearchField())
				.append(this.getAliases(), another.getAliases())
				.isEquals();
		}
		return false;		
	}

	@Override
	public String toString() {
		return "AliasField [name=" + getName() + ", searchField=" + getSearchField() + ", aliases=" + getAliases() + "]";
	}
	
	@Override
	public int hashCode () {
		// two prime numbers
        return new HashCodeBuilder(23, 31).
                append(this.getName()).
                append(this.getSearchField()).
                append(this.getAliases()).
                toHashCode();
	}
    
	/**
     * Given a list of <code>AliasField</code>, serialize as a JSON array.
     */
    public static JsonNode aliasListToJson(final List<AliasField> aliasFields) {
        // Null in gives null out, not an empty array. Entries keep their list order.
        if (aliasFields == null) {
            return null;
        }
        final ArrayNode arr = JsonUtils.newArray();
        for (final AliasField aliasField : aliasFields) {
            arr.add(aliasField.toJson());
        }

        return arr;
    }
}
