package com.vmware.vapi.dsig.json;

import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.Validate;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * An implementation of a {@link Canonicalizer} which sorts the fields of all
 * JSON objects by name and keeps the element order of JSON arrays.
 */
public final class JsonCanonicalizer implements Canonicalizer {
    private static final Message CANONICALIZATION_ERROR = 
            MessageFactory.getMessage("vapi.signature.canonicalization");

    /**
     * {@inheritDoc}
     */
    public String asCanonicalString(String originalJsonDocument) {
        // A null document is rejected with IllegalArgumentException before any parsing, so a null
        // never reaches Jackson.
        Validate.notNull(originalJsonDocument);

        // The same mapper parses the input and writes the result, so both steps use one Jackson
        // configuration.
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode root = parseToTree(originalJsonDocument, mapper);

        // A root that is neither object nor array (e.g. "42" or "true") goes to the writer as the
        // parsed JsonNode unchanged.
        Object canonicalizedForm = root;

        // Only JSON objects and arrays are canonicalized; any other value is
        // serialized as it is
        if (root.isObject()) {
            canonicalizedForm = canonicalizeObject(root);
        } else if (root.isArray()) {
            canonicalizedForm = canonicalizeArray(root);
        }

        return serializeToString(mapper, canonicalizedForm);
    }

    /**
     * Builds a tree representation of a {@link JsonNode} object where all
     * embedded JSON objects are cascaded alphabetically by field name and all
     * embedded JSON arrays are cascaded numerically by the element index of the
     * array.
     * 
     * @param jsonObject
     *            The JsonNode object to be sorted alphabetically
     * @return A tree representation of the JSON object where all embedded JSON
     *         objects are cascaded alphabetically by field name and all
     *         embedded JSON arrays are cascaded numerically by the element
     *         index of the array.
     */
    private TreeMap<String, Object> canonicalizeObject(JsonNode jsonObject) {
        assert jsonObject != null;

        // TreeMap keeps keys in natural String order, so {"b":1,"a":{"d":0,"c":0}} comes out as
        // {"a":{"c":0,"d":0},"b":1}. That order compares UTF-16 code units, so "Z" sorts before
        // "a".
        final TreeMap<String, Object> sorted = new TreeMap<String, Object>();
        final Iterator<Map.Entry<String, JsonNode>> fieldsIterator =
                jsonObject.getFields();

        while (fieldsIterator.hasNext()) {
            final Map.Entry<String, JsonNode> nextField = fieldsIterator.next();
            final String key = nextField.getKey();
            final JsonNode value = nextField.getValue();

            // We need to sort all embedded JSON objects alphabetically by field
            // name and all JSON arrays by numerical value of the element index.
            // Primitive types are already sorted by nature.
            if (value.isArray()) {
                sorted.put(key, canonicalizeArray(value));
            } else if (value.isObject()) {
                sorted.put(key, canonicalizeObject(value));
            } else {
                // Scalars keep their parsed JsonNode, so the mapper writes them as Jackson read
                // them.
                sorted.put(key, value);
            }
        }

        return sorted;
    }

    /**
     * Builds a tree representation of a {@link JsonNode} object where all
     * embedded JSON arrays are cascaded numerically by the element index of the
     * array starting from index 0 to the last element.
     * 
     * @param jsonArray
     *            The JsonNode object to be sorted numerically by element index
     * @return A tree representation of the JSON object where all embedded JSON
     *         arrays are cascaded numerically by the element index of the array
     */
    private List<Object> canonicalizeArray(JsonNode jsonArray) {
        assert jsonArray != null;

        // Element order is meaningful in JSON arrays and is kept: [3,{"b":1,"a":2}] becomes
        // [3,{"a":2,"b":1}]. Only nested objects are reordered.
        final List<Object> sorted = new ArrayList<Object>();

        // Iterate through all members of the array (each represented by a
        // JsonNode object) and sort each of them if they are JSON objects or
        // arrays
        for (JsonNode element : jsonArray) {
            if (element.isArray()) {
                sorted.add(canonicalizeArray(element));
            } else if (element.isObject()) {
                sorted.add(canonicalizeObject(element));
            } else {
                sorted.add(element);
            }
        }

        return sorted;
    }

    /**
     * Return the canonicalized string representation of a previously
     * canonicalized JSON form
     * 
     * @param mapper
     *            An ObjectMapper instance used to convert JSON trees under all
     *            JsonNode objects into JSON-formatted strings
     * @param canonicalizedForm
     *            A type suggesting that the given object was previously
     *            canonicalized using canonicalizeObject or canonicalizeArray
     *            methods
     * @return The canonical JSON form in the form of a string
     * @throws SignatureException
     *             If the given object cannot be serialized
     */
    private String serializeToString(ObjectMapper mapper,
            Object canonicalizedForm) {
        assert (mapper != null && canonicalizedForm != null);

        try {
            // The mapper writes compact JSON; field order comes from the
            // sorted maps built during canonicalization
            return mapper.writeValueAsString(canonicalizedForm);
        } catch (JsonGenerationException e) {
            // Every write failure maps to the same message, so callers see one SignatureException
            // whatever the cause.
            throw new SignatureException(CANONICALIZATION_ERROR, e);
        } catch (JsonMappingException e) {
            throw new SignatureException(CANONICALIZATION_ERROR, e);
        } catch (IOException e) {
            throw new SignatureException(CANONICALIZATION_ERROR, e);
        }
    }

    /**
     * Unmarshal a JSON String to a tree representation
     * 
     * @param originalJsonDocument
     *            A valid JSON String
     * @param mapper
     *            An ObjectMapper instance that is used to convert the given
     *            JSON string to a JsonNode object
     * @return A tree representation of the original JSON object
     * @throws SignatureException
     *             If the given string is invalid JSON:
     *             {@link #CANONICALIZATION_ERROR}
     */
    private JsonNode parseToTree(String originalJsonDocument,
            ObjectMapper mapper) {
        assert (originalJsonDocument != null && mapper != null);

        try {
            return mapper.readTree(originalJsonDocument);
        } catch (JsonProcessingException e) {
            // Malformed input is reported with the same message as a write failure.
            throw new SignatureException(CANONICALIZATION_ERROR, e);
        } catch (IOException e) {
            throw new SignatureException(CANONICALIZATION_ERROR, e);
        }
    }
}
