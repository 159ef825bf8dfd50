/*
 * Shares one Jackson ObjectMapper to parse strings into trees or typed objects and to write
 * objects back as JSON text.
 */
package com.vmware.loginsight.aaa.vidm.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonUtils {

    private static final ObjectMapper jsonMapper = new ObjectMapper();
    static {
        // Without this, any JSON field that has no matching property in the target class would
        // make binding fail.
        jsonMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
    
    /**
     * Parses into a tree first, then converts it; malformed text surfaces as RuntimeException from
     * getJson, not as the declared JsonProcessingException.
     */
    public static <T> T parseBody(Class<T> cls, String response) throws JsonProcessingException {
        return jsonMapper.convertValue(getJson(response), cls);
    }

    /**
     * IOException is rethrown unchecked, so callers need no throws clause.
     */
    public static JsonNode getJson(String responseString) {
        try {
            return jsonMapper.readTree(responseString);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    public static String objectToJsonString(Object obj) {
        try {
            return jsonMapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

}
