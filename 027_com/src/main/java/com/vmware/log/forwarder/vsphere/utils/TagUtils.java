/*
 * Parses a comma-separated list of key=value tags into a map, logging and skipping malformed
 * entries.
 */
package com.vmware.log.forwarder.vsphere.utils;

import java.lang.invoke.MethodHandles;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TagUtils {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static Map<String, String> commaSeparatedToMap(String tags) {
        Map<String, String> tagsMap = new HashMap<>();
        if (StringUtils.isEmpty(tags)) {
            return tagsMap;
        }
        String[] tokens = tags.split(",");
        for (int i = 0; i < tokens.length; i++) {
            // Example: "env=prod, a=b=c ,x,k=" gives {env=prod}. "a=b=c" splits into three parts,
            // while "x" and "k=" split into one, so those three are warned. Keys and values are
            // trimmed, and a repeated key keeps its last value.
            String[] tagPair = tokens[i].split("=");
            if (tagPair.length != 2) {
                logger.warn("Ignoring the tag " + tokens[i] + " as it is not in correct format");
            } else {
                tagsMap.put(tagPair[0].trim(), tagPair[1].trim());
            }
        }
        return tagsMap;
    }
}
