/*
 * Maps embedded field descriptions to compact encoded names and back. Encoding adds the "@@"
 * signature, Base32-encodes the result, turns padding '=' into '0' and lowercases it. A plain name
 * and namespace use a short length-prefixed form; an auto field id or event type switches to a
 * JSON form. fromEncodedName reverses this, tries JSON first and then the short form, and
 * otherwise treats the input as a plain name. Results are cached per encoded name in a map shared
 * by all threads.
 */
package com.vmware.loginsight.commons.contentpack;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.NumericalUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.nio.charset.Charset;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base32;
import org.apache.log4j.Logger;

/**
 * Represents information about an embedded field, including auto field extracted fields
 */
public class FieldInfo
{
	/**
	 * Prepended before encoding and checked after decoding, so text without it is treated as a
	 * plain name rather than an encoded one.
	 */
	private static final String	ENCODING_SIGNATURE			= "@@";

	/**
	 * Keys of the long JSON form; encodeLongField writes these same four and fromLongDecodedName
	 * reads them.
	 */
	private static final String ENCODING_JSON_NAME			= "n";
	private static final String ENCODING_JSON_NAMESPACE		= "ns";
	private static final String ENCODING_JSON_EVENTTYPE		= "et";
	private static final String ENCODING_JSON_AUTOFIELDID	= "ai";

	private static final int INITIAL_CACHE_CAPACITY			= 1000;

	private static final ConcurrentHashMap<String, FieldInfo> cache = new ConcurrentHashMap<>(INITIAL_CACHE_CAPACITY);

	private static final Logger logger = CustomLogger.getLogger(FieldInfo.class);

	/**
	 * Set only in fromEncodedName, to the exact string that was decoded.
	 */
	private String encodedName;
	private String name;
	private String namespace;


	private String autoFieldId;
	private String eventType;


	/**
	 * Return the field information
	 */
	public static FieldInfo fromEncodedName(String encodedName) {
		FieldInfo fieldInfo = cache.get(encodedName);
		if (fieldInfo != null) {
			return fieldInfo;
		}

		// Returns the input unchanged when the decoded bytes lack the signature.
		String decodedName = fromModifiedBase32(encodedName);
		if (!decodedName.equals(encodedName)) {
			fieldInfo = fromLongDecodedName(decodedName);
			if (fieldInfo == null) {
				fieldInfo = fromShortDecodedName(decodedName);
			}
		}
		// Unencoded input becomes a field whose name is the input itself; namespace, auto field id
		// and event type stay null.
		if (fieldInfo == null) {
			fieldInfo = new FieldInfo();
			fieldInfo.setName(decodedName);
		}
		fieldInfo.encodedName = encodedName;
		// If another thread stored an entry first, that one is kept for later lookups.
		cache.putIfAbsent(encodedName, fieldInfo);
		return fieldInfo;
	}

	private static FieldInfo fromLongDecodedName(String decodedName) {
		if (decodedName != null && decodedName.length() >= 1 && decodedName.charAt(0) == '{') {
			ObjectNode json;
			try {
				json = JsonUtils.parseToObjectWithException(decodedName);
				FieldInfo fieldInfo = new FieldInfo();
				fieldInfo.setName(JsonUtils.getString(json, ENCODING_JSON_NAME));
				fieldInfo.setNamespace(JsonUtils.getString(json, ENCODING_JSON_NAMESPACE));
				fieldInfo.setAutoFieldId(JsonUtils.getString(json, ENCODING_JSON_AUTOFIELDID));
				fieldInfo.setEventType(JsonUtils.getString(json, ENCODING_JSON_EVENTTYPE));
				return fieldInfo;
			}
			catch (Exception e) {
				logger.warn("fromLongDecodedName: failed to parse JSON: " + decodedName);
			}
		}
		return null;
	}

	private static FieldInfo fromShortDecodedName(String decodedName) {
		// Example: "3_vmwhost" gives prefix "3", rest "vmwhost", namespace "vmw" and name "host".
		int idx = decodedName.indexOf('_');
		if (idx <= 0) {
			return null;
		}

		String prefix = decodedName.substring(0, idx);
		int namespaceNumChars = NumericalUtils.parseInt(prefix, -1);
		if (namespaceNumChars < 0) {
			return null;
		}

		String decodedWithoutPrefix = decodedName.substring(idx + 1);
		// The name after the namespace must be non-empty, so a count equal to the rest's length is
		// rejected.
		if (namespaceNumChars >= decodedWithoutPrefix.length()) {
			return null;
		}

		FieldInfo fieldInfo = new FieldInfo();
		fieldInfo.setName(decodedWithoutPrefix.substring(namespaceNumChars));
		// A "0_" prefix leaves the namespace null instead of empty.
		if (namespaceNumChars > 0) {
			fieldInfo.setNamespace(decodedWithoutPrefix.substring(0, namespaceNumChars));
		}
		return fieldInfo;
	}


	/**
	 * Return the encoded field name.
	 */
	public static String encodeField(String name, String namespace) {
		return encodeField(name, namespace, null, null);
	}

	/**
	 * Return the encoded field name.
	 */
	public static String encodeField(String name, String namespace, String autoFieldId, String eventType) {
		// The JSON form is used only when an auto field id or event type is present.
		if (StringUtils.empty(eventType) && StringUtils.empty(autoFieldId)) {
			return encodeShortField(name, namespace);
		}
		else {
			return encodeLongField(name, namespace, autoFieldId, eventType);
		}
	}

	private static String encodeLongField(String name, String namespace, String autoFieldId, String eventType) {
		ObjectNode jsonObj = JsonUtils.newObject();
		jsonObj.put(ENCODING_JSON_NAME, name);
		if (StringUtils.notEmpty(namespace)) {
			jsonObj.put(ENCODING_JSON_NAMESPACE, namespace);
		}
		if(StringUtils.notEmpty(autoFieldId)){
			jsonObj.put(ENCODING_JSON_AUTOFIELDID, autoFieldId);
		}
		if(StringUtils.notEmpty(eventType)){
			jsonObj.put(ENCODING_JSON_EVENTTYPE, eventType);
		}
		return toModifiedBase32(jsonObj.toString());
	}

	private static String encodeShortField(String name, String namespace) {
		String safeNamespace = StringUtils.empty(namespace) ? "" : namespace;
		// Example: name "host" and namespace "vmw" encode "@@3_vmwhost"; a null namespace encodes
		// "@@0_host".
		return toModifiedBase32(safeNamespace.length() + "_" + safeNamespace + name);
	}



	// Basic getters/setters

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getAutoFieldId() {
		return autoFieldId;
	}

	public String getEventType() {
		return eventType;
	}


	public String getEncodedName() {
		return encodedName;
	}

	public boolean isForAutoField() {
		return StringUtils.notEmpty(getAutoFieldId());
	}

	public boolean isExtracted() {
		// True only when decoding changed the input, since an unencoded name is stored equal to
		// its encoded name.
		return !name.equals(encodedName);
	}


	private void setName(String name) {
		this.name = name;
	}

	private void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	private void setAutoFieldId(String autoFieldId) {
		this.autoFieldId = autoFieldId;
	}

	private void setEventType(String eventType) {
		this.eventType = eventType;
	}


	// Encoding and decoding logic

	private static String fromModifiedBase32(String base32Value) {
		Base32 encoder = new Base32();
		// '0' is outside the Base32 alphabet, so this undoes only the padding swap made by
		// toModifiedBase32.
		String unescapedBase32Value = base32Value.replace(new String("0"), new String("="));
		unescapedBase32Value = unescapedBase32Value.toUpperCase();
		// Uses the default charset, matching getBytes() on the encoding side.
		String decodedValue = new String(encoder.decode(unescapedBase32Value.getBytes()), Charset.defaultCharset());
		return decodedValue.startsWith(ENCODING_SIGNATURE) ? decodedValue.substring(ENCODING_SIGNATURE.length()) : base32Value;
	}

	private static String toModifiedBase32(String value) {
		Base32 encoder = new Base32();
		String signedValue = ENCODING_SIGNATURE + value;
		String base32Value = new String(encoder.encode(signedValue.getBytes()), Charset.defaultCharset());
		base32Value = base32Value.replace("=", "0");
		base32Value = base32Value.toLowerCase();
		return base32Value;
	}

}
