/*
 * Converts between a field's parts (name, namespace, auto-field id and event type) and a single
 * lowercase string that is usable inside names and regular expressions. When there is no event
 * type and no auto-field id, encoding uses a short "length_namespace+name" form; otherwise it uses
 * a JSON object. Either form gets a signature prefix, is Base32-encoded, has its '=' padding
 * swapped for '0' and is lowercased. Decoding reverses those steps, tries JSON first and then the
 * short form, and otherwise treats the input itself as a plain field name. Decoded results are
 * kept in a static concurrent cache keyed by the encoded string.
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
import org.apache.logging.log4j.Logger;

public class FieldInfo {
    
    /**
     * The decoder checks for this prefix to tell its own output from an arbitrary literal name
     * that merely happens to be valid Base32 text.
     */
    private static final String ENCODING_SIGNATURE = "@@";
    /**
     * The JSON keys of the long form, shared by encodeLongField and fromLongDecodedName, so the
     * two must change together.
     */
    private static final String ENCODING_JSON_NAME = "n";
    private static final String ENCODING_JSON_NAMESPACE = "ns";
    private static final String ENCODING_JSON_EVENTTYPE = "et";
    private static final String ENCODING_JSON_AUTOFIELDID = "ai";
    
    private static final int INITIAL_CACHE_CAPACITY = 1000;

    /**
     * Shared by all threads; nothing shown removes entries, so it holds one instance per distinct
     * encoded name seen. Callers share cached instances, and only the private setters and
     * fromEncodedName change their fields.
     */
    private static final ConcurrentHashMap<String, FieldInfo> cache =
            new ConcurrentHashMap<>(INITIAL_CACHE_CAPACITY);
    
    private static final Logger logger = CustomLogger.getLogger(FieldInfo.class);
    
    private String encodedName;
    private String name;
    private String namespace;
    private String autoFieldId;
    private String eventType;

    public static FieldInfo fromEncodedName(String encodedName) {
        // Try the cache first
        FieldInfo fieldInfo = cache.get(encodedName);
        if (fieldInfo != null) {
            return fieldInfo;
        }
        // Cache lookup failed, decode the encoded name.
        String decodedName = fromModifiedBase32(encodedName);
        // Decoding operation was successful if it worked as requested.
        if (!decodedName.equals(encodedName)) {
            // Successful decoding.
            // First, try the new format.
            fieldInfo = fromLongDecodedName(decodedName);
            // If that was unsuccessful, then this could be the old format.  Try that.
            if (fieldInfo == null) {
                fieldInfo = fromShortDecodedName(decodedName);
            }
        }
        // If both attempts to decode the encode name failed, then simply treat the provided
        // encoded name as the field name.
        if (fieldInfo == null) {
            // Here name is either the input itself (no signature) or signed text that matched
            // neither format, so isExtracted is false only in the first case.
            fieldInfo = new FieldInfo();
            fieldInfo.setName(decodedName);
        }
        // Store the encoded and processed name
        fieldInfo.encodedName = encodedName;
        // If another thread cached the same key first, this call still returns its own equivalent
        // instance rather than the cached one.
        cache.putIfAbsent(encodedName, fieldInfo);
        return fieldInfo;
    }
    
    /**
     * Only text starting with '{' is tried as JSON. A parse failure is logged and turned into null
     * so the caller can fall back to the short form.
     */
    private static FieldInfo fromLongDecodedName(String decodedName) {
        if (decodedName == null || decodedName.length() < 1 || decodedName.charAt(0) != '{') {
            return null;
        }
        try {
            ObjectNode json = JsonUtils.parseToObjectWithException(decodedName);
            FieldInfo fieldInfo = new FieldInfo();
            fieldInfo.setName(JsonUtils.getString(json, ENCODING_JSON_NAME));
            fieldInfo.setNamespace(JsonUtils.getString(json, ENCODING_JSON_NAMESPACE));
            fieldInfo.setAutoFieldId(JsonUtils.getString(json, ENCODING_JSON_AUTOFIELDID));
            fieldInfo.setEventType(JsonUtils.getString(json, ENCODING_JSON_EVENTTYPE));
            return fieldInfo;
        } catch (Exception e) {
            logger.warn("fromLongDecodedName: failed to parse JSON: " + decodedName);
            return null;
        }
    }
    
    /**
     * Parses "<n>_<namespace><name>", where n is the namespace length: "3_apphost" gives namespace
     * "app" and name "host", and "0_host" leaves namespace unset. Returns null when there is no
     * '_' after at least one character, when the prefix does not parse to a number of 0 or more,
     * or when n is not smaller than the remainder's length, so the name is never empty.
     */
    private static FieldInfo fromShortDecodedName(String decodedName) {
        FieldInfo fieldInfo = null;
        int idx = decodedName.indexOf('_');
        if (idx > 0) {
            String prefix = decodedName.substring(0, idx);
            int namespaceNumChars = NumericalUtils.parseInt(prefix, -1);
            if (namespaceNumChars >= 0) {
                String decodedWithoutPrefix = decodedName.substring(idx+1);
                if (namespaceNumChars < decodedWithoutPrefix.length()) {
                    fieldInfo = new FieldInfo();
                    fieldInfo.setName(decodedWithoutPrefix.substring(namespaceNumChars));
                    if (namespaceNumChars > 0) {
                        fieldInfo.setNamespace(decodedWithoutPrefix.substring(0, namespaceNumChars));
                    }
                }
            }
        }
        return fieldInfo;
    }

    public static String encodeField(String name, String namespace) {
        return encodeField(name, namespace, null, null);
    }
    
    /**
     * The short form is chosen only when both eventType and autoFieldId are empty; setting either
     * one switches to JSON.
     */
    public static String encodeField(String name, String namespace, String autoFieldId, String eventType) {
        return StringUtils.empty(eventType) && StringUtils.empty(autoFieldId) ? 
                encodeShortField(name, namespace) : encodeLongField(name, namespace, autoFieldId, eventType);
    }
    
    /**
     * The name key is always written; the other keys are left out when empty, so on decoding their
     * getters see whatever JsonUtils.getString returns for an absent key.
     */
    private static String encodeLongField(String name, String namespace, String autoFieldId, String eventType) {
        ObjectNode jsonObj = JsonUtils.newObject();
        jsonObj.put(ENCODING_JSON_NAME, name);
        if (StringUtils.notEmpty(namespace)) {
            jsonObj.put(ENCODING_JSON_NAMESPACE, namespace);
        }
        if (StringUtils.notEmpty(autoFieldId)) {
            jsonObj.put(ENCODING_JSON_AUTOFIELDID, autoFieldId);
        }
        if (StringUtils.notEmpty(eventType)) {
            jsonObj.put(ENCODING_JSON_EVENTTYPE, eventType);
        }
        return toModifiedBase32(jsonObj.toString());
    }
    
    private static String encodeShortField(String name, String namespace) {
        // A null or empty namespace becomes "", so the prefix reads "0_" and the name follows it
        // directly.
        String safeNamespace = StringUtils.empty(namespace) ? "" : namespace;
        return toModifiedBase32(safeNamespace.length() + "_" + safeNamespace + name);
    }
    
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
    
    /**
     * True when the input decoded to something else, i.e. it was an encoded form rather than a
     * literal field name.
     */
    public boolean isExtracted() {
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
    
    /**
     * Any '0' must be padding, because the Base32 alphabet is A–Z and 2–7. Decoding uses the
     * default charset, matching the default-charset getBytes in toModifiedBase32.
     */
    private static String fromModifiedBase32(String base32Value) {
        Base32 encoder = new Base32();
        // Unescape the padding character ('0' is used in place of '=').
        String unescapedBase32Value = base32Value.replace("0", "=");
        // The encoded form is lower case; decode it as upper case.
        unescapedBase32Value = unescapedBase32Value.toUpperCase();
        String decodedValue = 
                new String(
                        encoder.decode(unescapedBase32Value.getBytes()),
                        Charset.defaultCharset());
        // Strip the signature if present; otherwise the value was not encoded and is returned as is.
        return decodedValue.startsWith(ENCODING_SIGNATURE) ? 
                decodedValue.substring(ENCODING_SIGNATURE.length()) : base32Value;
        
    }
    /**
     * Standard Base32 output length is a multiple of 8, padded with '='; after the replacements
     * the trailing padding appears as '0' characters in lowercase text.
     */
    private static String toModifiedBase32(String value) {
        Base32 encoder = new Base32();
        // Prefix a signature so the decoder can tell encoded values from literal names.
        String signedValue = ENCODING_SIGNATURE + value;
        String base32Value = new String(
                encoder.encode(signedValue.getBytes()),
                Charset.defaultCharset());
        // Escape the padding character to something that can be easily consumed by a Regexpr.
        base32Value = base32Value.replace("=", "0");
        // Use lower case for the encoded form.
        base32Value = base32Value.toLowerCase();
        return base32Value;
    }

}
