/*
 * Wraps Jackson for building, parsing, converting and reading JSON trees. Parsing comes in three
 * styles with different failure handling: the WithException methods throw the checked
 * JsonParsingException, the plain methods fall back to an empty object, an empty array or null,
 * and the Unsafe methods throw the unchecked JsonParsingRuntimeException. The getters read one
 * member by key or index and return null, false or zero when the node or member is missing or has
 * the wrong type. Two shared mappers are held: a default one, and one set up to map objects by
 * their non-private fields only.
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
 * These are basic JSON helper routines to make navigating JSON nodes easier in sane situations.
 *
 */
public class JsonUtils {

   /**
    * Shared by the parsing and conversion methods below; the reader is derived from it once for
    * tree parsing.
    */
   private static final ObjectMapper defaultJsonMapper = new ObjectMapper();
   private static final ObjectReader defaultJsonReader = defaultJsonMapper.reader();

   /**
    * Used by thriftToJson and configured once in the static block below.
    */
   private static final ObjectMapper thriftJsonMapper = new ObjectMapper();

   // We only want POJO fields to be serialized, not functions...
   static {
      // Fields that hold null are left out of the output tree.
      thriftJsonMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
      // Only non-private fields are detected, and getters, is-getters, setters and creators are
      // ignored, so an object is mapped from its field values alone.
      thriftJsonMapper.setVisibilityChecker(thriftJsonMapper.getSerializationConfig().getDefaultVisibilityChecker()
                                                  .withFieldVisibility      (JsonAutoDetect.Visibility.NON_PRIVATE)
                                                  .withGetterVisibility     (JsonAutoDetect.Visibility.NONE)
                                                  .withIsGetterVisibility   (JsonAutoDetect.Visibility.NONE)
                                                  .withSetterVisibility     (JsonAutoDetect.Visibility.NONE)
                                                  .withCreatorVisibility    (JsonAutoDetect.Visibility.NONE)
                                           );
      // When this mapper reads JSON, properties with no matching field are skipped instead of
      // causing a failure.
      thriftJsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
   }

   public static ObjectNode newObject()
   {
      return JsonNodeFactory.instance.objectNode();
   }

   public static ObjectNode newObject(ObjectNode node)
   {
      // The copy is independent, so later changes to it do not touch the argument.
      return node.deepCopy();
   }

   public static ArrayNode newArray() {
      return JsonNodeFactory.instance.arrayNode();
   }

   public static JsonNode thriftToJson(Object obj) throws JsonParsingException {
      try {
         return thriftJsonMapper.valueToTree(obj);
      } catch (Exception e) {
         // The exception is given the object's toString text.
         throw new JsonParsingException(e, obj.toString());
      }
   }

   public static JsonNode parseWithException(String json) throws JsonParsingException {
      try {
         return defaultJsonReader.readTree(json);
      } catch (Exception e) {
         // The exception keeps the input text.
         throw new JsonParsingException(e, json);
      }
   }

   public static ArrayNode parseToArrayWithException(String json) throws JsonParsingException {
      try {
         // A parse that succeeds but yields a non-array throws ClassCastException, which the last
         // catch wraps; the first catch passes parse errors through as they are, so they are not
         // wrapped twice.
         return (ArrayNode) parseWithException(json);
      } catch (JsonParsingException e) {
         throw e;
      } catch (Exception e) {
         throw new JsonParsingException(e, json);
      }
   }

   public static ObjectNode parseToObjectWithException(String json) throws JsonParsingException {
      try {
         // Same scheme as the array variant: for example, "[1]" parses but fails the cast and is
         // wrapped.
         return (ObjectNode) parseWithException(json);
      } catch (JsonParsingException e) {
         throw e;
      } catch (Exception e) {
         throw new JsonParsingException(e, json);
      }
   }

   public static JsonNode parse(String json)
   {
      try {
         return defaultJsonReader.readTree(json);
      } catch(Exception e)
      {
         // Any failure yields an empty object, so the result cannot tell invalid input apart from
         // "{}".
         return newObject();
      }
   }

   public static ObjectNode parseToObject(String json)
   {
      JsonNode node = parse(json);
      if (node.isObject()) {
         return (ObjectNode) node;
      } else {
        // Valid JSON that is not an object, such as "[1,2]", also becomes an empty object.
        return newObject();
      }
   }

   public static <T> T parseToClass(String json, Class<T> cls)
   {
      JsonNode node = parse(json);
      if (node.isObject()) {
         // Invalid input reaches this point as the empty object from parse, so it is converted as
         // an object with no properties; only valid non-object JSON returns null.
         return defaultJsonMapper.convertValue(node, cls);
      } else {
        return null;
      }
   }

   public static ArrayNode parseToArray(String json)
   {
      JsonNode node = parse(json);
      if (node.isArray()) {
         return (ArrayNode) node;
      } else {
        // Invalid input becomes an empty object in parse, so it also ends here as an empty array.
        return newArray();
      }
   }

   public static JsonNode parseUnsafe(String json) throws JsonParsingRuntimeException {
      try {
         // Unchecked counterpart of parseWithException.
         return defaultJsonReader.readTree(json);
      } catch (Exception e) {
         throw new JsonParsingRuntimeException(e, json);
      }
   }

   public static ArrayNode parseToArrayUnsafe(String json) throws JsonParsingRuntimeException {
      try {
         // Both parse errors and a failed cast are wrapped as JsonParsingRuntimeException.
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

   public static <T> T parseToClassUnsafe(String json, Class<T> cls) throws JsonParsingRuntimeException
   {
      try {
         JsonNode node = parseWithException(json);
         // Only parse errors are caught; a failure inside convertValue propagates unchanged.
         return defaultJsonMapper.convertValue(node, cls);
      } catch (JsonParsingException e) {
         throw new JsonParsingRuntimeException(e, json);
      }
   }

   /**
    * Verify whether the given string is a valid JSON
    */
   public static boolean isValidJson(String json) {
      // Input that StringUtils.empty reports as empty is rejected before any parsing.
      if (StringUtils.empty(json)) {
         return false;
      }
      try {
         // Streams every token without building a tree, and any exception while reading means the
         // text is treated as invalid.
         JsonParser parser = new ObjectMapper().getFactory().createParser(json);
         while (parser.nextToken() != null) {}
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public static String toPrettyString(JsonNode node) {
      // What exactly constitutes a pretty JSON print?
      // default PrettyPrinter has a space after : in object a OBJ entry : value and newline
      // default also has a space in-between array elements but no space after [
      DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
      // turn off space between OBJ entry : value
      pp = pp.withoutSpacesInObjectEntries();
      try {
         // Entries print as "a":1 with no spaces around the colon, and write failures are rethrown
         // unchecked as JsonWritingRuntimeException.
         return new ObjectMapper()
               .writer(pp)
               .writeValueAsString(node);
      } catch (Exception e) {
         throw new JsonWritingRuntimeException(e);
      }
   }

   /**
    * Convert an ArrayNode to a java.util.List
    */
   public static List nodeToList(ArrayNode l) {
      // Builds plain Java collections from the tree, including nested objects and arrays.
      return defaultJsonMapper.convertValue(l, List.class);
   }

   /**
    * Convert an ObjectNode to a java.util.Map
    */
   public static Map nodeToMap(ObjectNode l) {
      return defaultJsonMapper.convertValue(l, Map.class);
   }

   /**
    * Convert a JsonNode to a POJO
    */
   public static <T> T nodeToType(JsonNode l, Class<T> clazz) {
      return defaultJsonMapper.convertValue(l, clazz);
   }

   public static String getString(JsonNode nd, String key) {
      if (nd == null)
      {
         return null;
      } else {
         JsonNode valNode = nd.get(key);
         // Only textual values count, so {"n":5} gives null for key "n".
         return ((valNode != null) && (valNode.isTextual())) ? valNode.textValue() : null;
      }
   }

   public static boolean getBool(JsonNode nd, String key) {
      if (nd == null) {
         return false;
      } else {
         JsonNode valNode = nd.get(key);
         // A value that is present but not boolean also gives false, because JsonNode.booleanValue
         // returns false for such nodes.
         return (valNode == null) ? false : valNode.booleanValue();
      }
   }

   public static int getInt(JsonNode nd, String key) {
      if (nd == null) {
         return 0;
      } else {
         JsonNode valNode = nd.get(key);
         // A non-numeric value such as the text "5" gives 0 through intValue, while numeric values
         // are converted to int.
         return (valNode == null) ? 0 : valNode.intValue();
      }
   }

   public static long getLong(JsonNode nd, String key) {
      if (nd == null) {
         return 0;
      } else {
         JsonNode valNode = nd.get(key);
         // Same rules as getInt: a missing or non-numeric value gives 0.
         return (valNode == null) ? 0 : valNode.longValue();
      }
   }

   public static float getFloat(JsonNode nd, String key) {
      if (nd == null) {
         return 0;
      } else {
         JsonNode valNode = nd.get(key);
         return (valNode == null) ? 0.0f : valNode.floatValue();
      }
   }

   public static double getDouble(JsonNode nd, String key) {
      if (nd == null) {
         return 0;
      } else {
         JsonNode valNode = nd.get(key);
         return (valNode == null) ? 0.0 : valNode.doubleValue();
      }
   }

   public static ArrayNode getArray(JsonNode nd, String key) {
      if (nd == null)
      {
         return null;
      } else {
         JsonNode valNode = nd.get(key);
         // The member must be an array; any other type gives null, the same as a missing key.
         return ((valNode != null) && (valNode.isArray())) ? (ArrayNode)valNode : null;
      }
   }

   public static ObjectNode getObject(JsonNode nd, String key) {
      if (nd == null)
      {
         return null;
      } else {
         JsonNode valNode = nd.get(key);
         return ((valNode != null) && (valNode.isObject())) ? (ObjectNode)valNode : null;
      }
   }

   public static String getString(ArrayNode nd, int idx) {
      if (nd == null)
      {
         return null;
      } else {
         // The index overloads follow the same rules as the key overloads, and ArrayNode.get
         // returns null for an index out of range, so such an index gives the default.
         JsonNode valNode = nd.get(idx);
         return ((valNode != null) && (valNode.isTextual())) ? valNode.textValue() : null;
      }
   }

   public static boolean getBool(ArrayNode nd, int idx) {
      if (nd == null) {
         return false;
      } else {
         JsonNode valNode = nd.get(idx);
         return (valNode == null) ? false : valNode.booleanValue();
      }
   }

   public static int getInt(ArrayNode nd, int idx) {
      if (nd == null) {
         return 0;
      } else {
         JsonNode valNode = nd.get(idx);
         return (valNode == null) ? 0 : valNode.intValue();
      }
   }

   public static long getLong(ArrayNode nd, int idx) {
      if (nd == null) {
         return 0;
      } else {
         JsonNode valNode = nd.get(idx);
         return (valNode == null) ? 0 : valNode.longValue();
      }
   }

   public static float getFloat(ArrayNode nd, int idx) {
      if (nd == null) {
         return 0;
      } else {
         JsonNode valNode = nd.get(idx);
         return (valNode == null) ? 0.0f : valNode.floatValue();
      }
   }

   public static double getDouble(ArrayNode nd, int idx) {
      if (nd == null) {
         return 0;
      } else {
         JsonNode valNode = nd.get(idx);
         return (valNode == null) ? 0.0 : valNode.doubleValue();
      }
   }

   public static ArrayNode getArray(ArrayNode nd, int idx) {
      if (nd == null)
      {
         return null;
      } else {
         JsonNode valNode = nd.get(idx);
         return ((valNode != null) && (valNode.isArray())) ? (ArrayNode)valNode : null;
      }
   }

   public static ObjectNode getObject(ArrayNode nd, int idx) {
      if (nd == null)
      {
         return null;
      } else {
         JsonNode valNode = nd.get(idx);
         // Same as the key version: only an object member is returned, anything else gives null.
         return ((valNode != null) && (valNode.isObject())) ? (ObjectNode)valNode : null;
      }
   }

}
