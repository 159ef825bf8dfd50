/*
 * Wraps Jackson to create, parse, convert, print and read JSON trees through one set of static
 * mappers that the static block configures once. The parse methods come in three failure styles:
 * the plain ones fall back to an empty object, an empty array or null; the WithException ones
 * throw the checked JsonParsingException; the Unsafe ones throw the unchecked
 * JsonParsingRuntimeException. The default mapper and its reader serve parsing and conversion, and
 * a second mapper serves thriftToJson. The get accessors read one member by key or index and
 * return null, false or zero when the node or member is absent.
 */
package com.vmware.loginsight.commons.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;

import java.util.List;
import java.util.Map;

/**
 * Thread-safe APIs for parsing and writing JSON.
 */
public class JsonUtils {

    /**
     * Serves the node-to-type conversions and is the source of the shared reader.
     */
    private final static ObjectMapper defaultJsonMapper;

    /**
     * Used only by thriftToJson; the static block limits it to field-based, null-skipping
     * serialization.
     */
    private final static ObjectMapper thriftJsonMapper;

    /**
     * Shared by the parse methods so that none of them builds a reader per call.
     */
    private static final ObjectReader defaultJsonReader;

    static {
        // Object mapper, object writer, object reader are thread-safe.
        defaultJsonMapper = new ObjectMapper();
        defaultJsonReader = defaultJsonMapper.reader();
        thriftJsonMapper = new ObjectMapper();
        // Null-valued fields are left out of the tree rather than written as JSON null.
        thriftJsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // Only non-private fields are detected, because getters, is-getters, setters and creators
        // are all switched off, so the tree mirrors the object's fields directly.
        thriftJsonMapper.setVisibilityChecker(thriftJsonMapper.getSerializationConfig()
                .getDefaultVisibilityChecker()
                .withFieldVisibility(JsonAutoDetect.Visibility.NON_PRIVATE)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withSetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withCreatorVisibility(JsonAutoDetect.Visibility.NONE));
        // This setting governs reading JSON into objects; valueToTree in thriftToJson serializes
        // an object into a tree.
        thriftJsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static ObjectNode newObject() {
        return JsonNodeFactory.instance.objectNode();
    }

    public static ObjectNode newObject(ObjectNode node) {
        // Returns a deep copy, so later edits to the copy leave the source node unchanged.
        return node.deepCopy();
    }

    public static ArrayNode newArray() {
        return JsonNodeFactory.instance.arrayNode();
    }

    public static JsonNode thriftToJson(Object obj) throws JsonParsingException {
        try {
            return thriftJsonMapper.valueToTree(obj);
        } catch (Exception e) {
            // Wraps any serialization failure and includes the object's toString text.
            throw new JsonParsingException(e, obj.toString());
        }
    }

    public static JsonNode parseWithException(String json) throws JsonParsingException {
        try {
            return defaultJsonReader.readTree(json);
        } catch (Exception e) {
            throw new JsonParsingException(e, json);
        }
    }

    public static ArrayNode parseToArrayWithException(String json) throws JsonParsingException {
        try {
            // JSON that is valid but not an array, such as "{}", fails the cast with
            // ClassCastException and becomes a JsonParsingException in the second catch.
            return (ArrayNode) parseWithException(json);
        } catch (JsonParsingException e) {
            // Rethrows parse errors unchanged so that they are not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new JsonParsingException(e, json);
        }
    }

    public static ObjectNode parseToObjectWithException(String json) throws JsonParsingException {
        try {
            // Same pattern as the array variant: a valid non-object such as "[1]" fails the cast
            // and is wrapped.
            return (ObjectNode) parseWithException(json);
        } catch (JsonParsingException e) {
            throw e;
        } catch (Exception e) {
            throw new JsonParsingException(e, json);
        }
    }

    public static JsonNode parse(String json) {
        try {
            return defaultJsonReader.readTree(json);
        } catch (Exception e) {
            // Malformed input yields an empty object, so callers cannot tell it apart from "{}".
            return newObject();
        }
    }

    public static ObjectNode parseToObject(String json) {
        JsonNode node = parse(json);
        if (node.isObject()) {
            return (ObjectNode) node;
        }
        // Valid JSON that is not an object, such as "[1]" or "5", also maps to a new empty object.
        return newObject();
    }

    public static <T> T parseToClass(String json, Class<T> cls) {
        JsonNode node = parse(json);
        // Malformed input reaches this branch as the empty object from parse and is converted from
        // {}, so null comes back only for valid JSON that is not an object.
        if (node.isObject()) {
            return defaultJsonMapper.convertValue(node, cls);
        }
        return null;
    }

    public static ArrayNode parseToArray(String json) {
        JsonNode node = parse(json);
        if (node.isArray()) {
            return (ArrayNode) node;
        }
        // Non-array JSON and malformed input both give a new empty array.
        return newArray();
    }

    public static JsonNode parseUnsafe(String json) throws JsonParsingRuntimeException {
        try {
            return defaultJsonReader.readTree(json);
        } catch (Exception e) {
            throw new JsonParsingRuntimeException(e, json);
        }
    }

    public static ArrayNode parseToArrayUnsafe(String json) throws JsonParsingRuntimeException {
        try {
            // The catch wraps both parse errors and the ClassCastException from a non-array
            // document in the unchecked exception.
            return (ArrayNode) parseWithException(json);
        } catch (Exception e) {
            throw new JsonParsingRuntimeException(e, json);
        }
    }

    public static ObjectNode parseToObjectUnsafe(String json) throws JsonParsingRuntimeException {
        try {
            return (ObjectNode) parseWithException(json);
        } catch (Exception e) {
            throw new JsonParsingRuntimeException(e, json);
        }
    }

    public static <T> T parseToClassUnsafe(String json, Class<T> cls) throws JsonParsingRuntimeException {
        try {
            JsonNode node = parseWithException(json);
            return defaultJsonMapper.convertValue(node, cls);
        } catch (JsonParsingException e) {
            throw new JsonParsingRuntimeException(e, json);
        }
    }

    public static boolean isValidJson(String json) {
        // Input that StringUtils.empty rejects is reported invalid before any parsing.
        if (StringUtils.empty(json)) {
            return false;
        }
        try {
            // Streams through every token without building a tree; reaching the end without an
            // exception means the text tokenized cleanly.
            JsonParser parser = new ObjectMapper().getFactory().createParser(json);
            while (parser.nextToken() != null) {
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String toPrettyString(JsonNode node) {
        DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
        // Drops the spaces around the colon between keys and values while keeping the other
        // pretty-print line breaks and indentation.
        pp.spacesInObjectEntries(false);
        try {
            return new ObjectMapper().writer(pp).writeValueAsString(node);
        } catch (Exception e) {
            // Write failures surface as the unchecked JsonWritingRuntimeException.
            throw new JsonWritingRuntimeException(e);
        }
    }

    public static List nodeToList(ArrayNode node) {
        // Nested objects and arrays become nested maps and lists in the result.
        return defaultJsonMapper.convertValue(node, List.class);
    }

    public static Map nodeToMap(ObjectNode node) {
        return defaultJsonMapper.convertValue(node, Map.class);
    }

    public static <T> T nodeToType(JsonNode node, Class<T> clazz) {
        return defaultJsonMapper.convertValue(node, clazz);
    }

    public static String getString(JsonNode node, String key) {
        if (node == null) {
            return null;
        }
        JsonNode valNode = node.get(key);
        // Only textual members are returned; a number such as {"a":5} gives null rather than "5".
        if (valNode != null && valNode.isTextual()) {
            return valNode.textValue();
        }
        return null;
    }

    public static boolean getBool(JsonNode node, String key) {
        if (node == null) {
            return false;
        }
        JsonNode valNode = node.get(key);
        if (valNode == null) {
            return false;
        }
        // booleanValue gives false for any non-boolean member, so the string "true" reads as
        // false.
        return valNode.booleanValue();
    }

    public static int getInt(JsonNode node, String key) {
        if (node == null) {
            return 0;
        }
        JsonNode valNode = node.get(key);
        if (valNode == null) {
            return 0;
        }
        // Numeric members are narrowed, so 2.7 reads as 2; non-numeric members such as the string
        // "5" read as 0.
        return valNode.intValue();
    }

    public static long getLong(JsonNode node, String key) {
        if (node == null) {
            return 0l;
        }
        JsonNode valNode = node.get(key);
        if (valNode == null) {
            return 0l;
        }
        // Follows the same conversion rules as getInt, with longValue doing the narrowing.
        return valNode.longValue();
    }

    public static float getFloat(JsonNode node, String key) {
        if (node == null) {
            return 0;
        }
        JsonNode valNode = node.get(key);
        if (valNode == null) {
            return 0;
        }
        // Non-numeric members read as 0 through floatValue.
        return valNode.floatValue();
    }

    public static double getDouble(JsonNode node, String key) {
        if (node == null) {
            return 0;
        }
        JsonNode valNode = node.get(key);
        if (valNode == null) {
            return 0;
        }
        // Non-numeric members read as 0 through doubleValue.
        return valNode.doubleValue();
    }

    public static ArrayNode getArray(JsonNode node, String key) {
        if (node == null) {
            return null;
        }
        JsonNode valNode = node.get(key);
        // Returns null when the member is missing or is not an array.
        if (valNode != null && valNode.isArray()) {
            return (ArrayNode) valNode;
        }
        return null;
    }

    public static ObjectNode getObject(JsonNode node, String key) {
        if (node == null) {
            return null;
        }
        JsonNode valNode = node.get(key);
        // Returns null when the member is missing or is not an object.
        if (valNode != null && valNode.isObject()) {
            return (ObjectNode) valNode;
        }
        return null;
    }

    public static String getString(ArrayNode node, int idx) {
        if (node == null) {
            return null;
        }
        // ArrayNode.get returns null for an index out of range, including a negative one, so the
        // same fallbacks apply to every index accessor below.
        JsonNode valNode = node.get(idx);
        if (valNode != null && valNode.isTextual()) {
            return valNode.textValue();
        }
        return null;
    }

    public static boolean getBool(ArrayNode node, int idx) {
        if (node == null) {
            return false;
        }
        JsonNode valNode = node.get(idx);
        if (valNode == null) {
            return false;
        }
        // Gives false when the index is out of range or the element is not a boolean.
        return valNode.booleanValue();
    }

    public static int getInt(ArrayNode node, int idx) {
        if (node == null) {
            return 0;
        }
        JsonNode valNode = node.get(idx);
        if (valNode == null) {
            return 0;
        }
        // Narrows numeric elements the same way as the keyed getInt.
        return valNode.intValue();
    }

    public static long getLong(ArrayNode node, int idx) {
        if (node == null) {
            return 0l;
        }
        JsonNode valNode = node.get(idx);
        if (valNode == null) {
            return 0l;
        }
        return valNode.longValue();
    }

    public static float getFloat(ArrayNode node, int idx) {
        if (node == null) {
            return 0f;
        }
        JsonNode valNode = node.get(idx);
        if (valNode == null) {
            return 0f;
        }
        return valNode.floatValue();
    }

    public static double getDouble(ArrayNode node, int idx) {
        if (node == null) {
            return 0.0;
        }
        JsonNode valNode = node.get(idx);
        if (valNode == null) {
            return 0.0;
        }
        return valNode.doubleValue();
    }

    public static ArrayNode getArray(ArrayNode node, int idx) {
        if (node == null) {
            return null;
        }
        JsonNode valNode = node.get(idx);
        if (valNode != null && valNode.isArray()) {
            return (ArrayNode) valNode;
        }
        return null;
    }

    public static ObjectNode getObject(ArrayNode node, int idx) {
        if (node == null) {
            return null;
        }
        JsonNode valNode = node.get(idx);
        if (valNode != null && valNode.isObject()) {
            return (ObjectNode) valNode;
        }
        return null;
    }
}
