/*
 * Represents one log event for the API as raw text, epoch timestamp, formatted timestamp and a
 * list of fields. Events come from a LogMessage, or from each message in search results.
 * Content-pack field internal names are turned into "namespace:displayName" ids using a name map
 * taken from FieldCache. A field either carries its value directly or only a start position and
 * length into the raw text. eventToMap resolves each field to a value and returns them in an
 * ordered map.
 */
package com.vmware.loginsight.api.providers.events.simple_query;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.MessageSearchResults;
import com.vmware.loginsight.api.providers.events.APIConstants;
import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Event {
	public static class Field {
		public final String name;
		public final Object content;
		public final Integer startPosition;
		public final Integer length;

		@JsonCreator
		public Field(
			@JsonProperty("name") String name,
			@JsonProperty("content") Object content,
			@JsonProperty("startPosition") Integer startPosition,
			@JsonProperty("length") Integer length
		) {
			// Aliases are applied here, so names built in code and names read from JSON are both
			// replaced when listed in FIELD_ALIASES.
			this.name = APIConstants.FIELD_ALIASES.containsKey(name) ? APIConstants.FIELD_ALIASES.get(name)
								 									 : name;
			this.content = content;
			this.startPosition = startPosition;
			this.length = length;
		}

		private static Field fromLogField(String name, LogField logField) {
			FieldType type = logField.getType();
			String value = logField.getValue();
			Object content = null;
			Integer startPosition = logField.getStartPosition();
			Integer length = null;
			// A negative start position means the value is not located in the text, so the value
			// itself is stored, typed by field type: INT "42" becomes 42L, FLOAT "1.5" becomes
			// 1.5, anything else stays a string.
			if (startPosition < 0) {
				startPosition = null;
				content = type == FieldType.INT ? Long.valueOf(value)
							   	   					: type == FieldType.FLOAT ? Double.valueOf(value)
											  				   			 	  				: value;					 	  			
			} else {
				// A located value keeps only position and length, and content stays null, so the
				// text is cut out later from the raw message.
				length = value.length();
			}
			return new Field(name, content, startPosition, length);
		}

		private static Field fromMessageField(MessageField messageField, Map<String,String> contentPackFields) {
			// The name is the message field's internal name translated through the map, which
			// yields the "namespace:displayName" id.
			return new Field(contentPackFields.get(messageField.getName()), null, messageField.getStartPosition(), messageField.getLength());
		}

		public static List<Field> fromMsgContent(LogMessage logMessage, Map<String,String> contentPackFields) {
			// A null message gives a count of zero and an empty list.
			final int count = logMessage == null ? 0 : logMessage.getFieldsSize() + logMessage.getAdditionalExtractedFieldsSize();
			final List<Field> fields = new ArrayList<>(count);
			// Regular fields are added first, then additional extracted fields, and eventToMap
			// keeps this order.
			if (count > 0) {
				if (logMessage.getFields() != null) {
					for (Map.Entry<String,LogField> e : logMessage.getFields().entrySet())
						fields.add(fromLogField(e.getKey(), e.getValue()));
				}
				if (logMessage.getAdditionalExtractedFields() != null) {
					for (MessageField f : logMessage.getAdditionalExtractedFields())
						fields.add(fromMessageField(f, contentPackFields));
				}
			}
			return fields;
		}
	}

	public Event(LogMessage logMessage) {
		// Uses the name map current in FieldCache at the moment of construction.
		this(logMessage, FieldCache.getInstance().getContentPackFieldNames());
	}

    public Event(LogMessage logMessage, Map<String,String> contentPackFields) {
        // A null message becomes an event with null text, timestamp 0 and no fields.
        this(
            logMessage == null ? null 		   		   		 	 	   : logMessage.getOriginalText(),
            logMessage == null ? 0L 		   		 	   	   	 	   : logMessage.getTimestamp(),
            Field.fromMsgContent(logMessage, contentPackFields)
        );
	}

	public Event(MessageIdTimestamp messageIdTimestamp, Map<String,String> contentPackFields) {
		this(
			messageIdTimestamp == null ? null				  	 	   : messageIdTimestamp.getMsgContent(),
			contentPackFields
        );
	}

	public Event(String text, long timestamp, List<Field> fields) {
        // The formatted timestamp is always derived from the numeric one here, while the JSON
        // constructor takes it as given.
        this(text, timestamp, DateTimeUtils.convertLongToFormattedDate(timestamp), fields);
	}

	@JsonCreator
    public Event(
        @JsonProperty("text") String text,
        @JsonProperty("timestamp") long timestamp,
        @JsonProperty("timestampString") String timestampString,
    	@JsonProperty("fields") List<Field> fields
    ) {
        this.text = text;
        this.timestamp = timestamp;
        this.timestampString = timestampString;
        this.fields = fields;
    }

    public static List<Event> fromMessageSearchResults(MessageSearchResults results) {
    	// Results must not be null. An empty result skips the cache lookup entirely.
    	final int count = results.getMsgIdsSize();
    	final List<Event> events = new ArrayList<>(count);
    	if (count > 0) {
    		// The name map is fetched once and shared by every event in the batch, so all of them
    		// use the same snapshot.
    		final Map<String,String> contentPackFields = FieldCache.getInstance().getContentPackFieldNames();
    		for (MessageIdTimestamp messageIdTimestamp : results.getMsgIds())
    			events.add(new Event(messageIdTimestamp, contentPackFields));
    	}
    	return events;
    }

    public LinkedHashMap<String, Object> eventToMap(boolean includeRawText) {
        LinkedHashMap<String, Object> fieldTable = new LinkedHashMap<>();
        // "timestamp" goes in first and "text" second. A field with either name replaces that
        // value but keeps the original position, because LinkedHashMap keeps a key's first
        // insertion order.
        fieldTable.put("timestamp", this.timestamp);

		if (includeRawText) {
			fieldTable.put("text", this.text);
		}
        // field values may be null, so they are put one by one
        fields.forEach(field -> fieldTable.put(field.name, retrieveFieldValue(field, this.text)));
        return fieldTable;
    }

	private Object retrieveFieldValue(Field field, String rawText) {
		// A stored value always wins over cutting from the raw text.
		if(field.content != null) {
			return field.content;
		}
		try {
			if(StringUtils.empty(rawText)) {
				return null;
			}
			// For text "ERR timeout", start 4 and length 3 give substring(4, 7), which is "tim".
			return rawText.substring(field.startPosition, field.startPosition + field.length);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

    public final String text;

    public final long timestamp;

    public final String timestampString;

    public final List<Field> fields;
}
