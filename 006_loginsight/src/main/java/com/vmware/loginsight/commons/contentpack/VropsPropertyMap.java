/*
 * Holds a mapping from a log field name to a property name, with a comparator string, and converts
 * it to and from JSON. The comparator is stored under the JSON key "compare", not "comparator", in
 * both directions. The list helpers convert arrays element by element. equals and hashCode both
 * use all three strings, so equal maps hash alike.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class VropsPropertyMap {
	private String fieldName;
	private String propertyName;
	private String comparator;
	
	public VropsPropertyMap(String fieldName, String propertyName, String comparator) {
		super();
		this.fieldName = fieldName;
		this.propertyName = propertyName;
		this.comparator = comparator;
	}
	
	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getComparator() {
		return comparator;
	}

	public void setComparator(String comparator) {
		this.comparator = comparator;
	}

	public static VropsPropertyMap fromJsonString(String jsonString) throws JsonParsingException {
		ObjectNode json = JsonUtils.parseToObjectWithException(jsonString);
		return fromJson(json);
	}
	
	public static VropsPropertyMap fromJson(ObjectNode jsonObj) {
		// Missing keys are passed to the constructor as whatever JsonUtils.getString returns for
		// an absent key.
		VropsPropertyMap propMap = new VropsPropertyMap(
								JsonUtils.getString(jsonObj, "fieldName"), 
								JsonUtils.getString(jsonObj, "propertyName"), 
								JsonUtils.getString(jsonObj, "compare"));
		
		return propMap;
	}
	
	public String toJsonString() {
		return toJson().toString();
	}
	
	public ObjectNode toJson() {
		ObjectNode jsonObj = JsonUtils.newObject();
		
		jsonObj.put("fieldName", fieldName);
		jsonObj.put("propertyName", propertyName);
		jsonObj.put("compare", comparator);

		return jsonObj;
	}

	
	public static ArrayNode toJsonList(List<VropsPropertyMap> propMaps) {
		ArrayNode propMapJson = JsonUtils.newArray(); 
		// The list must not be null, since iterating it would throw NullPointerException.
		for (VropsPropertyMap propMap : propMaps) {
			propMapJson.add(propMap.toJson());
		}
		return propMapJson;
	}
	
	public static List<VropsPropertyMap> fromJsonList(ArrayNode propMapsJson) {
		ArrayList<VropsPropertyMap> propMaps = new ArrayList<>();

		// A null array yields an empty list.
		if (propMapsJson != null) {
			for (int i = 0; i < propMapsJson.size(); i++) {
				// Each element is read by index through JsonUtils.getObject and converted with
				// fromJson.
				propMaps.add(VropsPropertyMap.fromJson(JsonUtils.getObject(propMapsJson, i)));
			}
		}

		return propMaps;
	}

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof VropsPropertyMap)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        VropsPropertyMap another = (VropsPropertyMap) obj;
        // Two maps are equal when all three strings match, with null equal to null.
        return new EqualsBuilder().
            append(getFieldName(), another.getFieldName()).
            append(getPropertyName(), another.getPropertyName()).
            append(getComparator(), another.getComparator()).
            isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires odd, non-zero seeds, and 9 and 27 both qualify.
        return new HashCodeBuilder(9, 27).
            append(getFieldName()).
            append(getPropertyName()).
            append(getComparator()).
            toHashCode();
    }
}
