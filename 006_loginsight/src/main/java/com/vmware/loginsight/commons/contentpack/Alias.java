/*
 * Holds one key/value pair of an alias and converts it to and from a JSON object with "key" and
 * "value" properties. fromJsonList maps an array of such objects through fromJson, and toJson
 * writes the same two keys back. equals and hashCode both use exactly key and value.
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

public class Alias {
	
	// fields
	private String key;
	private String value;
	
	// constructor
	public Alias () {
		
	}
	/**
	 * Copies both strings from the source, so the two instances share no mutable state afterwards.
	 */
	public Alias (Alias a) {
		key = a.key;
		value = a.value;
	}
	
	// methods
	public String getKey() {
		return key;
	}
	public void setKey(String key) { this.key = key; }

	public void setValue(String value) {this.value = value;}

	public String getValue() { return value;}

	/**
	 * A null array gives an empty list. Each element must be an ObjectNode, or the cast throws
	 * ClassCastException.
	 */
	public static List<Alias> fromJsonList (ArrayNode aliasListJson) {
		List<Alias> aliases = new ArrayList<Alias>();
		if (aliasListJson != null) {
			for (JsonNode itemObj : aliasListJson) {
				aliases.add(Alias.fromJson((ObjectNode)itemObj)); 
			}
		}
		return aliases;
	}
	 static Alias fromJson (ObjectNode aliasObj) {
		Alias alias = new Alias();
		alias.setKey(JsonUtils.getString(aliasObj, "key"));
		alias.setValue(JsonUtils.getString(aliasObj, "value"));
		return alias;
	}
	
	public ObjectNode toJson () {
		ObjectNode aliasObj = JsonUtils.newObject();
		aliasObj.put("key", getKey());
		aliasObj.put("value", getValue());
		return aliasObj;
	}
	
	public String toJsonString () {
		return toJson().toString();
	}
	
	/**
	 * Works like a static factory: the receiver's key and value are neither used nor changed, and
	 * the parsed Alias is a new instance.
	 */
	public Alias fromJsonString (String aliasJsonString) throws JsonParsingException {
		ObjectNode json = JsonUtils.parseToObjectWithException(aliasJsonString);
		return fromJson(json);
	}
	
	// org.apache.commons.lang3.builder has built-in methods for overriding equals() / hashCode()
	@Override
	public boolean equals (Object obj) {
		if (obj != null && obj instanceof Alias) {			
			// check obj vs this
			if (obj == this) {
				return true;
			}
			
			// cast to compare
			final Alias another = (Alias) obj;
			
			// compare fields - true only if every field the same
			return new EqualsBuilder()
				.append(this.getKey(), another.getKey())
				.append(this.getValue(), another.getValue())
				.isEquals();
		}
		return false;		
	}
	
	@Override
	public String toString() {
		return "Alias [key=" + getKey() + ", value=" + getValue() + "]";
	}
	
	@Override
	public int hashCode () {
        // The seeds 21 and 31 are both odd, as HashCodeBuilder requires, and only key and value
        // are mixed in, matching equals.
        return new HashCodeBuilder(21, 31).
                append(this.getKey()).
                append(this.getValue()).
                toHashCode();
	}
}
