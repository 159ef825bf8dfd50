package com.vmware.log.forwarder.utils;

import java.io.File;
import java.io.FileInputStream;
import java.lang.invoke.MethodHandles;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventTagUtils {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * A key must start with a letter, followed by letters, digits, '-', '.' or '_', in any case.
     * The anchors make find() match the whole key, so a single letter like "a" is accepted.
     */
    private static Pattern pattern = Pattern.compile("^[a-z][a-z0-9\\-._]*$",
            Pattern.CASE_INSENSITIVE);

    /**
     * Stays null until a non-empty location is loaded. Values hold the typed results of
     * parseTagConfigurations.
     */
    public static Properties tagConfigurations;

    /**
     * Loads the tag configuration from the given properties file.
     */
    public static void loadTagsFromProperties(String tagsFileLocation) throws Exception {
        // A null or empty location is not an error and leaves any earlier configuration in place.
        if (StringUtils.isNotEmpty(tagsFileLocation)) {
            File tagsFile = new File(tagsFileLocation);
            if (!tagsFile.exists()) {
                throw new RuntimeException("Tags file does not exist, " + tagsFileLocation);
            }
            tagConfigurations = new Properties();
            try (FileInputStream tagsStream = new FileInputStream(tagsFile)) {
                tagConfigurations.load(tagsStream);
            }
            // Parsing runs before validation so that empty keys are dropped instead of failing the
            // pattern.
            parseTagConfigurations();
            validateTagKeys();
            logger.info("Tags file content, {}, {}", tagsFileLocation, tagConfigurations);
        } else {
            logger.info("Tag configuration file not configured");
        }
    }

    /**
     * Check whether the tag keys are valid, we only expect alphanumeric, and special characters as -._
     */
    public static void validateTagKeys() {
        // If we have any invalid character let's fail fast, we can early catch any wrong config file creation.
        if (tagConfigurations != null) {
            tagConfigurations.forEach((key, value) -> {
                Matcher m = pattern.matcher(String.valueOf(key));
                if (!m.find()) {
                    throw new RuntimeException("Tag key contains special character " + key);
                }
            });
        }
    }

    /**
     * Removes entries with an empty key or value and converts values to Long, Double or Boolean where possible.
     */
    private static void parseTagConfigurations() {
        if (tagConfigurations != null) {
            tagConfigurations.forEach((key, value) -> {
                String val = String.valueOf(value);
                if (StringUtils.isEmpty(String.valueOf(key))) {
                    tagConfigurations.remove(key);
                } else if (StringUtils.isEmpty(val)) {
                    tagConfigurations.remove(key);
                } else if (isLong(val)) {
                    tagConfigurations.put(key, Long.valueOf(val));
                } else if (isDouble(val)) {
                    tagConfigurations.put(key, Double.valueOf(val));
                } else if (isBoolean(val)) {
                    tagConfigurations.put(key, Boolean.valueOf(val));
                } else {
                    tagConfigurations.put(key, val);
                }
            });
        }
    }

    /**
     * Out-of-range integers such as "9223372036854775808" fail here and then become Double.
     */
    private static boolean isLong(String val) {
        try {
            Long.parseLong(val);
            return true;
        } catch (NumberFormatException e) {
            //val is not a long
        }
        return false;
    }

    private static boolean isDouble(String val) {
        try {
            Double.parseDouble(val);
            return true;
        } catch (NumberFormatException e) {
            //val is not a double
        }
        return false;
    }

    private static boolean isBoolean(String val) {
        // The match ignores case; other words such as "yes" stay strings.
        if (StringUtils.equalsIgnoreCase(val, "true") || StringUtils.equalsIgnoreCase(val, "false")) {
            return true;
        }
        return false;
    }
}
