/*
 * Represents a saved query with a name, chart and message query strings, info and options text, an
 * owner and a UUID, and converts it to and from content-pack JSON. fromJson reads the string
 * fields and an id obtained through ContentPackUtil.getIdFromJson, then turns that id into a UUID.
 * toJson writes the strings back and adds "itemId" only when asked to and when an id has been set.
 * The owner is never read from or written to JSON: it comes only from the two-argument fromJson or
 * a setter, yet equals and hashCode include it together with the UUID.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BookmarkedQuery {
	/**
	 * Marks a query that has no id. Fields start at this value, fromJson keeps it when the JSON
	 * has no id, and toJson omits itemId while the UUID equals it.
	 */
	private static final UUID DEFAULT_UUID = new UUID(0, 0);
	
	private UUID uuid = DEFAULT_UUID;
	private String name;
	private String chartQuery;
	private String messageQuery;
	private String info;
	private String options;
	private User owner;
	
	public BookmarkedQuery() {
		super();
	}
	
	public BookmarkedQuery(
			UUID uuid, 
			String name, 
			String chartQuery, 
			String messageQuery,
			String info,
			String options,
			User owner) {
		super();
		this.uuid = uuid;
		this.name = name;
		this.chartQuery = chartQuery;
		this.messageQuery = messageQuery;
		this.info = info;
		this.options = options;
		this.owner = owner;
	}
	
	/**
	 * Copies references, so the copy shares the same UUID and User objects with the source.
	 */
	public BookmarkedQuery(BookmarkedQuery item) {
		super();
		this.uuid = item.getUuid();
		this.name = item.getName();
		this.chartQuery = item.getChartQuery();
		this.messageQuery = item.getMessageQuery();
		this.info = item.getInfo();
		this.options = item.getOptions();
		this.owner = item.getOwner();
	}

	public static BookmarkedQuery fromJsonString(final String json) {
		final ObjectNode obj = JsonUtils.parseToObject(json);
		return fromJson(obj);
	}
	
	/**
	 * Create a BookmarkedQuery instance from an ObjectNode from a content pack.
	 */
	public static BookmarkedQuery fromJson(final ObjectNode obj) {
		// Leaves the owner null. Callers that need an owner use the two-argument form.
		return fromJson(obj, null);
	}
	
	public static BookmarkedQuery fromJson(final ObjectNode obj, final User nullableUser) {
		final BookmarkedQuery query = new BookmarkedQuery();
		
		// get values from object
		final String chartQuery = JsonUtils.getString(obj, "chartQuery");
		final String messageQuery = JsonUtils.getString(obj, "messageQuery");
		final String info = JsonUtils.getString(obj, "info");
		final String options = JsonUtils.getString(obj, "options");
		final String name = JsonUtils.getString(obj, "name");
		
		final String id = ContentPackUtil.getIdFromJson(obj);
		
		// set values to query
		query.setChartQuery(chartQuery);
		query.setMessageQuery(messageQuery);
		query.setInfo(info);
		query.setOptions(options);
		query.setName(name);
		query.setOwner(nullableUser);
		
		// Example: the id "42" is not UUID text, so fromString throws and the fallback builds new
		// UUID(0, 42), printed as 00000000-0000-0000-0000-00000000002a. toJson later writes that
		// string as itemId, and on reparse it goes through the first branch. An id that is neither
		// a UUID nor an int, such as "abc", makes parseInt throw NumberFormatException out of this
		// method.
		if (id != null) {
			// Parse the id as a UUID; otherwise build a UUID from the integer id.
			try {
				query.setUuid(UUID.fromString(id));  
			} catch (IllegalArgumentException e) {
				query.setUuid(new UUID(0, Integer.parseInt(id))); 
			}
		}
		
		// return built query
		return query;
	}
	
	/**
	 * Convert a BookmarkedQuery object into a JSON string
	 */
	public String toJsonString(final boolean includeId) {
		return toJson(includeId).toString();
	}
	
	/**
	 * Convert a BookmarkedQuery object into an ObjectNode
	 * @return ObjectNode
	 */
	public ObjectNode toJson(final boolean includeId) {
		final ObjectNode obj = JsonUtils.newObject();
		
		// put values in object
		obj.put("name", getName());
		obj.put("chartQuery", getChartQuery());
		obj.put("messageQuery", getMessageQuery());
		// info and options pass through ContentPackUtil.putSafeJson instead of a plain put, unlike
		// the other fields here and unlike toInteractiveAnalyticsJsonObject.
		ContentPackUtil.putSafeJson(obj, "info", getInfo());
		ContentPackUtil.putSafeJson(obj, "options", getOptions());

		// With includeId false, or while the UUID is still the unset marker, the output has no
		// itemId, so a reparse yields the unset marker again.
		if (includeId && !getUuid().equals(DEFAULT_UUID)) {
			obj.put("itemId", getUuid().toString());
		}
		
		// return json object
		return obj;
	}
	
	/**
	 * A null array gives an empty list. Each element is cast to ObjectNode and parsed with no
	 * owner.
	 */
	public static List<BookmarkedQuery> queryListFromJson(final ArrayNode json) {
		final List<BookmarkedQuery> queries = new ArrayList<BookmarkedQuery>();
		if (json != null) {
			for (Object q : json) {
				final ObjectNode itemObj = (ObjectNode)q;
				final BookmarkedQuery query = BookmarkedQuery.fromJson(itemObj);
				queries.add(query);
			}
		}
		return queries;
	}

	/**
	 * Given a list of <code>BookmarkedQuery</code>, serialize as a JSON array.
	 */
	public static ArrayNode queryListToJson(final List<BookmarkedQuery> queries, final boolean includeId) {
		// Null in gives null out rather than an empty array. The includeId flag applies to every
		// element.
		if (queries == null) {
			return null;
		}

		final ArrayNode arr = JsonUtils.newArray();
		for (final BookmarkedQuery query : queries) {
			arr.add(query.toJson(includeId));
		}

		return arr;
	}

	public void setUuid(final UUID uuid) {
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return this.uuid;
	}

	public void setName(final String name) {
		this.name = name;
	}
	public String getName() {
		return this.name;
	}
	public void setChartQuery(String query) {
		this.chartQuery = query;
	}
	public String getChartQuery() {
		return chartQuery;
	}
	public String getMessageQuery() {
		return messageQuery;
	}

	public void setMessageQuery(String messageQuery) {
		this.messageQuery = messageQuery;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(final String info) {
		this.info = info;
	}
	
	public String getOptions() {
		return this.options;
	}
	
	public void setOptions(final String options) {
		this.options = options;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public User getOwner() {
		return owner;
	}

	/**
	 * Writes the UUID under "id" rather than "itemId" and always includes it, even when unset.
	 * info and options are stored as given.
	 */
	public ObjectNode toInteractiveAnalyticsJsonObject() {
		ObjectNode dataObj = JsonUtils.newObject();
		dataObj.put("name", getName());
		dataObj.put("chartQuery", getChartQuery());
		dataObj.put("messageQuery", getMessageQuery());
		dataObj.put("info", getInfo());
		dataObj.put("options", getOptions());
		dataObj.put("id", getUuid().toString());

		return dataObj;
	}

	@Override
	public boolean equals (Object obj) {
		if (obj != null && obj instanceof BookmarkedQuery) {			
			// check obj vs this
			if (obj == this) {
				return true;
			}
			
			// cast to compare
			final BookmarkedQuery another = (BookmarkedQuery) obj;
			
			// compare fields - true only if every field the same
			return new EqualsBuilder()
				.append(this.getName(), another.getName())
				.append(this.getChartQuery(), another.getChartQuery())
				.append(this.getMessageQuery(), another.getMessageQuery())
				.append(this.getInfo(), another.getInfo())
				.append(this.getOptions(), another.getOptions())
				.append(this.getOwner(), another.getOwner())
				.append(this.getUuid(), another.getUuid())
				.isEquals();
		}
		return false;		
	}

	@Override
	public int hashCode () {
		// two prime numbers
	    return new HashCodeBuilder(11, 31).
	            append(this.getName()).
	            append(this.getChartQuery()).
		        append(this.getMessageQuery()).
	            append(this.getInfo()).
	            append(this.getOptions()).
	            append(this.getOwner()).
	            append(this.getUuid()).
	            toHashCode();
	}

}
