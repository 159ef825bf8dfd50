/*
 * Holds one group-by field for a search: its internal name, how numeric values are grouped
 * (EACH_VALUE by default) and a comma-separated string of custom group boundaries. The display
 * name and namespace are not stored; they are computed from the internal name each time they are
 * read. fromJson and toJson convert to and from JSON, and toJson also writes the computed display
 * fields. setDisplayName only fills in an internal name when none is set, so an internal name set
 * before it is kept.
 */
package com.vmware.loginsight.web.search;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.EnumUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.contentpack.FieldInfo;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupByField {

    /**
     * JSON keys used by both fromJson and toJson, so renaming one changes the format in both
     * directions.
     */
    public static String JSON_NUMERIC_TYPE = "numericGroupByType";
    public static String JSON_NUMERIC_VAL = "numericGroupByValue";

    private String internalName;
    /**
     * fromJson passes this current value to enumFromStr as the fallback.
     */
    private NumericGroupByType numericGroupByType = NumericGroupByType.EACH_VALUE;
    private String numericGroupByValue;

    public String getInternalName() {
        return internalName;
    }
    public void setInternalName(String internalName) {
        this.internalName = internalName;
    }

    public NumericGroupByType getNumericGroupByType() {
        return numericGroupByType;
    }
    public void setNumericGroupByType(NumericGroupByType numericGroupByType) {
        this.numericGroupByType = numericGroupByType;
    }

    public String getNumericGroupByValue() {
        return numericGroupByValue;
    }
    public void setNumericGroupByValue(String numericGroupByValue) {
        this.numericGroupByValue = numericGroupByValue;
    }

    /**
     * Does nothing if an internal name is already set. Otherwise the display name is encoded with
     * a null second argument to become the internal name.
     */
    public void setDisplayName(String displayName) {
        if (StringUtils.empty(internalName)) {
            internalName = FieldInfo.encodeField(displayName, null);
        }
    }
    /**
     * Splits the internal name into a namespace and name pair and returns the second part.
     */
    public String getDisplayName() {
        return LogStructUtility.internalNameToDisplayName(internalName).getSecond();
    }

    /**
     * Same split as getDisplayName, returning the first part.
     */
    public String getDisplayNamespace() {
        return LogStructUtility.internalNameToDisplayName(internalName).getFirst();
    }

    /**
     * Parses the custom value string into ascending doubles, collected through a set, so "10,2"
     * becomes [2.0, 10.0]. Returns null, not an empty list, when the string is empty.
     */
    public List<Double> customGroupByValuesToSortedNumbers() {
        if (StringUtils.empty(getNumericGroupByValue())) {
            return null;
        }

        List<String> strs = StringUtils.splitToList(getNumericGroupByValue(), ",");
        TinySet<Double> set = new TinySet<>();
        for (String str : strs) {
            try {
                set.add(Double.parseDouble(str));
            } catch (Exception e) {
                // A single entry that does not parse makes the whole result null, not a partial
                // list.
                return null;
            }
        }
        List<Double> nums = new ArrayList<>(set);
        Collections.sort(nums);
        return nums;
    }

    //
    // JSON
    //

    public static List<GroupByField> fieldListFromJson(ArrayNode arr) {
        List<GroupByField> fields = new ArrayList<>();

        if (arr != null) {
            // Each element is cast to ObjectNode, so a non-object element throws
            // ClassCastException; a null array gives an empty list.
            for (Object o : arr) {
                GroupByField field = fromJson((ObjectNode)o);
                fields.add(field);
            }
        }

        return fields;
    }

    public static GroupByField fromJson(ObjectNode obj) {
        GroupByField gbField = new GroupByField();
        gbField.setInternalName(JsonUtils.getString(obj, "internalName"));
        gbField.setNumericGroupByType(EnumUtils.enumFromStr(NumericGroupByType.class,
                JsonUtils.getString(obj, JSON_NUMERIC_TYPE), gbField.getNumericGroupByType()));
        gbField.setNumericGroupByValue(JsonUtils.getString(obj, JSON_NUMERIC_VAL));

        return gbField;
    }

    public ObjectNode toJson() {
        ObjectNode ffObj = JsonUtils.newObject();
        ffObj.put("displayName", getDisplayName());
        ffObj.put("internalName", internalName);
        ffObj.put("displayNamespace", getDisplayNamespace());
        // A null type is written as JSON null rather than omitted.
        ffObj.put(JSON_NUMERIC_TYPE, numericGroupByType == null ? null : numericGroupByType.name());
        ffObj.put(JSON_NUMERIC_VAL, numericGroupByValue);
        return ffObj;
    }
}
