/*
 * Recognises which known field combination a parsed log message carries and returns that
 * combination's values. detectFields walks the combinations in list order and checks each with
 * FieldCombination.exists, which requires every named key to be present. It then reads the values
 * with getFieldValues. The first combination whose values are all non-null and free of
 * placeholders gives a positive result. A combination whose value read fails is logged and
 * skipped, while a placeholder value ends the search with a negative result.
 */
package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.Logger;

public class LeoSpecialFields {
    private static final Logger logger = CustomLogger.getLogger(LeoSpecialFields.class);

    /**
     * Order matters: detectFields stops at the first combination whose keys are all present, so a
     * message carrying both providername/eventid and msgid/appname is judged by the first pair.
     */
    private static final List<FieldCombination> SPECIAL_FIELDS =
            Arrays.asList(
                    new FieldCombination("WindowsEvent", "providername", "eventid"),
                    new FieldCombination("SyslogRFC5424", "msgid", "appname"),
                    new FieldCombination("VcEvent", "vc_event_type")
            );

    /**
     * Values treated as not meaningful; ArrayUtils.contains compares with equals, so "Unknown" or
     * "UNKNOWN" is not caught.
     */
    private static final String[] UNKNOWN_VALUES = new String[]{"-", "", "unknown"};

    protected Iterable<FieldCombination> getFieldCombinations()
    {
        return SPECIAL_FIELDS;
    }

    /**
     * Returns fields to look for when detecting special fields
     */
    public static List<String> getSpecialFields()
    {
        // Reads the static list directly, so an override of getFieldCombinations does not change
        // this result.
        final List<String> specialFields = new ArrayList<>();
        for (final FieldCombination fieldCombination : SPECIAL_FIELDS)
        {
            specialFields.addAll(fieldCombination.getFieldNameList());
        }
        return specialFields;
    }

    public Pair<Boolean, String[]> detectFields(final Map<String, LogField> fieldMap)
    {
        for (final FieldCombination combination : getFieldCombinations())
        {
            if (combination.exists(fieldMap))
            {
                try {
                    final String[] values = combination.getFieldValues(fieldMap);
                    for(final String value : values) {
                        // One placeholder ends the whole search with false, and later combinations
                        // are not tried. Example: eventid "-" gives (false, null) even if msgid
                        // and appname are also present with real values.
                        if(ArrayUtils.contains(UNKNOWN_VALUES, value)) {
                            return new Pair<>(false, null);
                        }
                    }
                    return new Pair<>(true, values);
                } catch (SpockException e) {
                    // A missing or null value only skips this combination; the loop goes on to the
                    // next one.
                    logger.error("Exception while Leo detecting special fields: " + e);
                }
            }
        }
        return  new Pair<>(false, null);
    }

    protected static class FieldCombination {

        public final String name;
        private final List<String> fieldNameList;

        public FieldCombination(final String name, final String... fieldNames) {
            this.name = name;
            this.fieldNameList = new ArrayList<String>();
            Collections.addAll(this.fieldNameList, fieldNames);
        }

        public String[] getFieldValues(final Map<String, LogField> fieldMap) throws SpockException {
            final String[] fieldValues = new String[this.fieldNameList.size()];
            for (int i = 0; i < this.fieldNameList.size(); ++i) {
                final LogField logField = fieldMap.get(this.fieldNameList.get(i));
                if(logField != null) {
                    fieldValues[i] = logField.getValue();
                }
                if(logField == null || fieldValues[i] == null) {
                    throw new SpockException(
                            "The value of LogField " + this.fieldNameList.get(i) + " is null");
                }
            }
            return fieldValues;
        }

        /**
         * Checks keys only; a key mapped to null passes here and is then rejected by
         * getFieldValues with a SpockException.
         */
        public boolean exists(final Map<String, LogField> fieldMap) {
            if (fieldMap == null) {
                return false;
            }
            for (final String field : this.fieldNameList) {
                if (!fieldMap.containsKey(field)) {
                    return false;
                }
            }
            return true;
        }

        public List<String> getFieldNameList() {
            return fieldNameList;
        }
    }
}
