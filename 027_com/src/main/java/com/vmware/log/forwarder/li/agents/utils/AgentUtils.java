package com.vmware.log.forwarder.li.agents.utils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.apache.commons.codec.binary.Hex;

/**
 * <p>
 * This utility provides methods to process data specific to
 * log insight agents configurations.
 * </p>
 */
public class AgentUtils {

    /**
     * Jackson mappers and readers are thread-safe once configured, so one shared instance serves
     * all callers.
     */
    private static final ObjectMapper defaultJsonMapper = new ObjectMapper();
    private static final ObjectReader defaultJsonReader = defaultJsonMapper.reader();

    /**
     * Any parse failure yields an empty object, so malformed input looks the same as "{}".
     */
    public static JsonNode parse(String json) {
        try {
            return (defaultJsonReader.readTree(json));
        } catch (Exception e){
            // unable to parse or accept the json
            return newObject();
        }
    }

    public static ObjectNode newObject(){
        return JsonNodeFactory.instance.objectNode();
    }

    /**
     * Lowercase, two characters per byte: {0x0f, 0xa0} gives "0fa0".
     */
    public static String byteArrayToHexString(byte[] raw) {
        return new String(Hex.encodeHex(raw));
    }
}
