/*
 * Wraps a group-by written as a function, either BUCKETS(field, edges...) or TIME(width). Every
 * interface method delegates to one inner strategy that the constructor picks. BucketGroupFunction
 * splits out the field and the boundary list and writes a CUSTOM_BUCKET JSON entry.
 * TimeGroupFunction stores the width, binds the field to timestamp and records the width on the
 * FieldHelper in extractFields. Group.addJson skips time groups, which matters because
 * TimeGroupFunction.addJson throws.
 */
package com.vmware.loginsight.api.piql;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Base abstraction of a group function, a set of buckets or time aggregation.
 *
 */
public class GroupFunctionDefinition implements GroupDefinitionBase {
    private static abstract class GroupFunctionBase {
        private String field = null;
        public void extractField(FieldHelper helper) throws PiqlException {
            // When the helper returns null for a name, the name is kept as written.
            String newField = helper.getFieldInternalName(field);
            field = newField != null ? newField : field;
        }
        public abstract String toPiqlString();
        public String getField() {
            return field;
        }
        public boolean isTimeGroup() {
            // This is an exact match, unlike the substring test in GroupDefinition.
            return field.equals("timestamp");
        }
        public abstract void addJson(ObjectNode json, FieldHelper fieldHelper) throws PiqlException;
        public void setField(String field) {
            this.field = field;
        }
    }

    private static class BucketGroupFunction extends GroupFunctionBase {
        private String args = null;
        BucketGroupFunction (String definition) {
            // Worked case: "BUCKETS(size, 10, 100)" gives temp "size, 10, 100", which splits into
            // ["size", "10", "100"]. The field is "size" and args is "10,100", with the spaces
            // removed.
            String temp = definition.substring(definition.indexOf((int)'(') + 1,
                    definition.lastIndexOf((int)')')).trim();
            List<String> argsArray = new LinkedList<String>(Arrays.asList(temp.split("\\s*,\\s*")));
            setField(argsArray.get(0));
            argsArray.remove(0);
            args = String.join(",", argsArray);
        }

        @Override
        public String toPiqlString() {
            // Renders the stored args without restoring spaces, for example "BUCKETS(event.size,
            // 10,100)".
            return "BUCKETS(event." + getField() + ", " + args + ")";
        }

        @Override
        public void addJson(ObjectNode json, FieldHelper fieldHelper) throws PiqlException {
            json.put("displayName", getField());
            json.putNull("displayNamespace");
            json.put("internalName", fieldHelper.getFieldInternalName(getField()));
            json.put("numericGroupByType", "CUSTOM_BUCKET");
            json.put("numericGroupByValue", args);
        }
    }

    private static class TimeGroupFunction extends GroupFunctionBase {
        private String time = null;
        TimeGroupFunction (String definition) {
            // For "TIME(60000)" this stores "60000" as text; it is not parsed yet.
            time = definition.substring(definition.indexOf((int)'(') + 1,
                    definition.lastIndexOf((int)')')).trim();
            setField("timestamp");
        }

        @Override
        public void extractField(FieldHelper helper) throws PiqlException {
            try {
                // The width is parsed here rather than in the constructor, so a bad number
                // surfaces in extractFields as NUMBER_EXPECTED.
                helper.setTimestampBinWidth(Long.parseLong(time));
            } catch (NumberFormatException ignore) {
                throw new PiqlException(PiqlException.ErrorCode.NUMBER_EXPECTED, time);
            }
            super.extractField(helper);
        }

        @Override
        public String toPiqlString() {
            // Renders in fixed-bucket form, such as "event.timestamp/60000", not as TIME(...).
            return "event." + getField() + "/" + time;
        }

        @Override
        public void addJson(ObjectNode json, FieldHelper fieldHelper) {
            throw new RuntimeException("Unexpected function call");
        }
    }

    private GroupFunctionBase function = null;

    GroupFunctionDefinition(String definition) throws PiqlException {
        // The keyword tests are case-sensitive substring checks made in order. A definition
        // containing both words is treated as BUCKETS, and "buckets(...)" is rejected.
        if (definition.contains("BUCKETS")) {
            function = new BucketGroupFunction(definition);
        } else if (definition.contains("TIME")) {
            function = new TimeGroupFunction(definition);
        } else {
            throw new PiqlException(PiqlException.ErrorCode.INVALID_GROUP_DEFINITION, definition);
        }
    }

    @Override
    public String toPiqlString() {
        return function.toPiqlString();
    }

    @Override
    public void extractFields(FieldHelper helper) throws PiqlException {
        function.extractField(helper);
    }

    @Override
    public boolean isTimeGroup() {
        return function.isTimeGroup();
    }

    @Override
    public void addJson(ObjectNode json, FieldHelper fieldHelper) throws PiqlException {
        function.addJson(json, fieldHelper);
    }
}
