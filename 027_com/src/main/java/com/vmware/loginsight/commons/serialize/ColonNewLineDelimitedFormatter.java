/*
 * Turns a string map into lines of the form key : value, each ending in a newline, and parses such
 * text back into a map through readFrom.
 */
package com.vmware.loginsight.commons.serialize;

import java.util.HashMap;
import java.util.Map;

public class ColonNewLineDelimitedFormatter implements IMapFormatter {
    public static final String KEY_VALUE_DELIMETER = " : ";
    public static final String ENTRIES_DELIMETER = "\n";

    @Override
    public String format(Map<String, String> keyPairValues) {
        StringBuilder licenseContents = new StringBuilder();
        // Lines follow the map's iteration order, so a HashMap gives no fixed order.
        for (Map.Entry<String, String> entry : keyPairValues.entrySet()) {
            appendPairOn(licenseContents, entry.getKey(), entry.getValue());
        }
        return licenseContents.toString();
    }

    @Override
    public Map<String, String> readFrom(String text) {
        Map<String, String> entriesMap = new HashMap<String, String>();
        String[] entries = text.split(ENTRIES_DELIMETER);
        if (entries.length > 0) {
            for (String entry : entries) {
                // The split treats the delimiter as a regex and drops trailing empty parts, so a
                // line like "a : " yields one part and is skipped.
                String[] keyValuePair = entry.split(KEY_VALUE_DELIMETER);
                String key = "";
                String value = "";
                if (keyValuePair.length >= 2) {
                    if (keyValuePair.length > 2) {
                        key = keyValuePair[0];
                        // With more than two parts the value is the rest of the line after the
                        // first delimiter, so "a : b : c" gives key "a" and the substring from
                        // index 1 + 3, "b : c".
                        value = entry.substring(key.length() + KEY_VALUE_DELIMETER.length());
                    } else {
                        key = keyValuePair[0];
                        value = keyValuePair[1];
                    }
                    // A repeated key keeps the value from its last line.
                    entriesMap.put(key, value);
                }
            }
        }
        return entriesMap;
    }

    private StringBuilder appendPairOn(StringBuilder sb, String key, String value) {
        return sb.append(key).append(KEY_VALUE_DELIMETER).append(value).append(ENTRIES_DELIMETER);
    }
}
