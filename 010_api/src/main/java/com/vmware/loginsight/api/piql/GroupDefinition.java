/*
 * Holds one plain group-by field, optionally with a "/width" fixed-bucket suffix such as
 * "size/100". extractFields swaps the field name for the helper's internal name and keeps the
 * suffix. For timestamp, it also records the bin width on the helper. addJson writes either a
 * FIXED_BUCKET entry that carries the width or an EACH_VALUE entry.
 */
package com.vmware.loginsight.api.piql;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Representation of regular data fields in a group by operator.
 *
 */
public class GroupDefinition implements GroupDefinitionBase {
    private String field;
    GroupDefinition(String definition) {
        field = definition;
    }

    @Override
    public String toPiqlString() {
        return "event." + field;
    }

    @Override
    public void extractFields(FieldHelper helper) throws PiqlException {
        // Worked case: for "timestamp/60000", index is 9, bucket is "/60000" with the slash kept,
        // and the bin width becomes 60000. The field then becomes the internal name followed by
        // "/60000".
        if (field.contains("/")) {
            int index = field.indexOf((int)'/');
            String bucket = field.substring(index);
            String fieldName = field.substring(0, index);
            if (fieldName.equals("timestamp")) {
                try {
                    long binWidth = Long.parseLong(bucket.substring(1));
                    helper.setTimestampBinWidth(binWidth);
                } catch (NumberFormatException ignore) {
                    // A non-numeric width such as "timestamp/abc" is reported with just "abc".
                    throw new PiqlException(PiqlException.ErrorCode.NUMBER_EXPECTED, bucket.substring(1));
                }
            }
            field = helper.getFieldInternalName(fieldName) + bucket;
        } else {
            field = helper.getFieldInternalName(field);
        }
    }

    @Override
    public boolean isTimeGroup() {
        // This is a substring test, so any field whose name contains "timestamp" counts as a time
        // group.
        return field.contains("timestamp");
    }

    @Override
    public void addJson(ObjectNode json, FieldHelper fieldHelper) throws PiqlException {
        json.putNull("displayNamespace");
        if (field.contains("/")) {
            int index = field.indexOf((int)'/');
            // Unlike extractFields, this drops the slash: "size/100" gives displayName "size" and
            // value "100".
            String bucket = field.substring(index + 1);
            String fld = field.substring(0, index);
            json.put("displayName", fld);
            json.put("internalName", fieldHelper.getFieldInternalName(fld));
            json.put("numericGroupByType", "FIXED_BUCKET");
            json.put("numericGroupByValue", bucket);
        } else {
            json.put("displayName", field);
            json.put("internalName", fieldHelper.getFieldInternalName(field));
            json.put("numericGroupByType", "EACH_VALUE");
            json.putNull("numericGroupByValue");
        }
    }
}
