/*
 * Parses a comma-separated list of key=value tags into a case-insensitive sorted map, and turns
 * such a map back into a string. Each pair is checked in order: syntax, blank sides, length,
 * allowed characters, first character, reserved words, then duplicates. The first failed check
 * throws an Exception with a localized message. Tag keys therefore cannot collide with built-in
 * columns or query keywords.
 */
package com.vmware.loginsight.commons.tagging;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagUtils {

    /**
     * A case-insensitive TreeSet, so "Hostname" or "TEXT" is rejected just like the lower-case
     * entries.
     */
    public static final Set<String> RESERVED_KEYS = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER){{
        //Add all built in columns as restricted words
        add("timestamp");
        add("text");
        add("event_type");
        add("__li_source_path");  //This is the internal field
        add("hostname");
    }};

    /**
     * A plain HashSet of upper-case words, so lookups must upper-case the key first, as the parser
     * does.
     */
    public static final Set<String> PIQL_RESERVED_KEYS = new HashSet<>(Arrays.asList(
        "SELECT", "FROM", "WHERE", "GROUP", "BY", "LIMIT",
        "HAVING", "ORDER", "LOG", "APPEAR", "AS", "BEFORE",
        "COUNT", "UCOUNT", "MIN", "MAX", "AVG", "SUM", "STDDEV", "VARIANCE",
        "SAMPLE", "RATE", "BUCKETS", "ASC", "DESC", "AND", "OR", "NOT", "IN",
        "NIN", "SET", "INVOKE", "FIELD_EXISTS" ));

    public static TreeMap<String, String> tagsStringToTagsMap(String keyValueCsv, boolean overwriteKey) throws Exception {

        // Keys compare case-insensitively, so "Env" and "env" count as the same key. On overwrite,
        // TreeMap keeps the first key's spelling and replaces only its value.
        TreeMap<String, String> tagsMap = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );

        if ( StringUtils.notEmpty(keyValueCsv)) {
            //Check allowed characters
            Pattern legalCharsPattern = Pattern.compile("^[\\p{L}\\p{Digit}_-]+$");
            // Only the first character is tested: it must be a letter or an underscore, so "1env"
            // and "-env" both fail here.
            Pattern legalKeyStartPattern = Pattern.compile("^[\\p{L}_]");

            //Split the comma separated key=value pairs
            List<String> pairs = StringUtils.splitCsv(keyValueCsv, true);

            for(String pair : pairs) {
                // "a=b=c" yields three sides and is rejected. "a=" yields one side, since split
                // drops trailing empty strings, so it fails as a syntax error, not as a blank
                // value.
                String[] sides = pair.split("=");

                if(sides.length != 2)
                    throw new Exception(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetDef.keyValueSyntax"));

                String key = sides[0].trim();
                if ( StringUtils.empty(key))
                    throw new Exception(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetDef.keyBlank"));

                String value = sides[1].trim();
                if ( StringUtils.empty(value))
                    throw new Exception(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetDef.valueBlank"));

                // The limit applies to the trimmed key: 65 characters fails, 64 passes.
                if(key.length() > 64)
                    throw new Exception(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetDef.keyTooLong"));

                Matcher m = legalCharsPattern.matcher(key);
                if (!m.find()) {
                    throw new Exception(I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetDef.keyIllegalChars"));
                }

                m = legalKeyStartPattern.matcher(key);
                if (!m.find()) {
                    throw new Exception( I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetDef.keyStartWithDigit"));
                }

                // For example, "select" becomes "SELECT" and is refused, and "Timestamp" matches
                // the case-insensitive set.
                if ( RESERVED_KEYS.contains(key) || PIQL_RESERVED_KEYS.contains(key.toUpperCase())) {
                    throw new Exception( I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetDef.keyInternal", key) );
                }

                // Without overwrite, "env=a,ENV=b" throws here; with overwrite, the map ends as
                // env=b.
                if (!overwriteKey && tagsMap.containsKey(key) ){
                    throw new Exception( I18nUtil.getMessage("com.vmware.loginsight.ingestion.forwarding.EventTargetDef.keyDuplicate", key) );
                }

                tagsMap.put(key, value);
            }
        }
        return tagsMap;
    }

    public static TreeMap<String, String> tagsStringToTagsMap(String keyValueCsv ) throws Exception {
       // Duplicate keys are an error in this form.
       return tagsStringToTagsMap(keyValueCsv, false);
    }

    /**
     * Entries come out in the map's sort order. For {a=1, b=2}, compact gives "a=1,b=2" and
     * non-compact gives "a=1, b=2". Each entry adds at least "=", so the emptiness check inserts a
     * separator before every entry but the first.
     */
    public static String tagsMapToTagsString(TreeMap<String, String> tagsMap, boolean compact ) {
        String tagsString = "";
        String comma = (compact ? "," : ", " );

        for (Map.Entry<String,String> kv : tagsMap.entrySet()) {
            if (StringUtils.notEmpty(tagsString)){
                tagsString += comma;
            }
            tagsString += kv.getKey() + "=" + kv.getValue();
        }

        return tagsString;
    }

    public static String tagsMapToTagsString(TreeMap<String, String> tagsMap) {
        return tagsMapToTagsString(tagsMap, false );
    }

}
