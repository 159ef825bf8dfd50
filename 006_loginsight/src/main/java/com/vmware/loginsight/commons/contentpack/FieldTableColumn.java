/*
 * Describes one column of a field table: an internal field name and an optional width, where 0
 * means no width is set. toJson writes the internal name, the display name and namespace derived
 * from it, and the width only when it is positive. fromJson reads back only the internal name and
 * width. The list helpers map arrays element by element.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.json.JsonParsingException;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Represents a column in a field table
 */
public class FieldTableColumn
{

	/**
	 * Parameterless constructor
	 */
	public FieldTableColumn(){}

	public FieldTableColumn(String internalName, int width) {
		this.internalName = internalName;
		this.width = width;
	}



	// Getters and setters

	public String getInternalName() {
		return internalName;
	}

	public void setInternalName(String internalName) {
		this.internalName = internalName;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}


	// Data

	/** see LogStructUtility */
	private String internalName;

	/** if 0, width not defined */
	private int width;


	// Serialization and deserialization
	// --------------------------------------------------------------------

	public static FieldTableColumn fromJsonString(String dashboardString) throws JsonParsingException {
		ObjectNode obj = JsonUtils.parseToObjectWithException(dashboardString);
		return fromJson(obj);
	}

	public static FieldTableColumn fromJson(ObjectNode json) {
		FieldTableColumn col = new FieldTableColumn();
		String internalName = JsonUtils.getString(json, "internalName");
		col.setInternalName(internalName);

		// A missing width leaves the field at 0; a numeric node such as 120 is parsed from its
		// text form.
		Object width = json.get("width");
		if (width != null) {
			col.setWidth(Integer.parseInt(width.toString()));
		}

		return col;
	}


	public String toJsonString(boolean includeId) {
		return toJson(includeId).toString();
	}


	public ObjectNode toJson(boolean includeId) {
		ObjectNode obj = JsonUtils.newObject();
		obj.put("internalName", getInternalName());
		// The pair's first element is the namespace and its second is the display name; both are
		// output only and are not read back by fromJson.
		Pair<String,String> name = LogStructUtility.internalNameToDisplayName(internalName);
		obj.put("displayName", name.getSecond());
		obj.put("displayNamespace", name.getFirst());

		if (width > 0) {
			obj.put("width", getWidth());
		}
		return obj;
	}

	public static List<FieldTableColumn> columnListFromJson(ArrayNode json) {
		List<FieldTableColumn> cols = new ArrayList<>();
		// A null array yields an empty list.
		if (json != null) {
			for(Object q : json) {
				// Each element must be a JSON object, or the cast throws ClassCastException.
				ObjectNode itemObj = (ObjectNode)q;
				FieldTableColumn col = fromJson(itemObj);
				cols.add(col);
			}
		}
		return cols;
	}


	public static ArrayNode columnListToJson(List<FieldTableColumn> cols, boolean includeId) {
		ArrayNode arr = JsonUtils.newArray();
		// A null list yields an empty array.
		if (cols != null) {
			for(FieldTableColumn col : cols) {
				arr.add(col.toJson(includeId));
			}
		}
		return arr;
	}


	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof FieldTableColumn) {
			if (obj == this) {
				return true;
			}
			FieldTableColumn another = (FieldTableColumn)obj;
			// Columns are equal when their internal name and width match.
			return new EqualsBuilder().
				append(getInternalName(), another.getInternalName()).
				append(getWidth(), another.getWidth()).
				isEquals();
		}
		else {
			return false;
		}
	}


}
