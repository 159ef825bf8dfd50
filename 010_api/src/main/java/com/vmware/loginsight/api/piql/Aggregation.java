/*
 * Parses a comma-separated list of aggregate calls into AggregateFunction objects, then turns them
 * back into PIQL text or into a JSON descriptor. The constructor either keeps at least one
 * function or throws, so later methods may read the first entry. extractFields swaps display names
 * for internal names. addJson writes the first function plus one function group, and it requires
 * every function to share the first one's field. addDefaultJson writes the same shape for a plain
 * count without needing an instance.
 */
package com.vmware.loginsight.api.piql;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Aggregation {

    private List<AggregateFunction> aggregations = new LinkedList<>();

    Aggregation(String aggregation) throws PiqlException {
        // Declared outside the try so the catch can name the entry that failed; it is null if the
        // failure came before the loop.
        String processingFunction = null;
        try {
            // For example, " count(event) , max(bytes) " becomes "count(event)" and "max(bytes)".
            // An empty input yields one empty entry, which then fails to match.
            String[] aggregationSplit = aggregation.trim().split("\\s*,\\s*");

            // The pattern is letters followed by a word-character argument in parentheses. find()
            // is not anchored, so text around a match is ignored, and only the first match in an
            // entry is used.
            Pattern pattern = Pattern.compile("([A-Za-z]+)\\((\\w+)\\)");
            for (String a : aggregationSplit) {
                processingFunction = a;
                Matcher m = pattern.matcher(processingFunction);
                if (!m.find()) {
                    throw new PiqlException(PiqlException.ErrorCode.INVALID_AGGREGATION_FUNCTION, processingFunction);
                }
                // The name is upper-cased before the lookup, so "avg" finds AVG. An unknown name
                // makes valueOf throw IllegalArgumentException, which is reported below as an
                // invalid function.
                aggregations.add(new AggregateFunction(AggregateFunction.Function.valueOf(m.group(1).toUpperCase()), m.group(2)));
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
            throw new PiqlException(PiqlException.ErrorCode.INVALID_AGGREGATION_FUNCTION, processingFunction);
        }
    }

    public String toPiqlString() {
        return aggregations.stream().map(AggregateFunction::toPiqlString).collect(Collectors.joining(", "));
    }

    public void extractFields(FieldHelper fieldHelper) throws PiqlException {
        for (AggregateFunction af : aggregations) {
            af.extractField(fieldHelper);
        }
    }

    public void addJson(ObjectNode json, FieldHelper fieldHelper) throws PiqlException {
        ObjectNode piqlFunctionNode = json.putObject("piqlFunction");
        // Only the first function fills piqlFunction; the others appear only in the group's
        // functions array.
        aggregations.get(0).addJson(piqlFunctionNode);

        String field = aggregations.get(0).getField();
        // The whole-event field is written as a null piqlFunctionField, mirroring toPiqlString.
        if (field.equals("event")) {
            json.putNull("piqlFunctionField");
        } else {
            json.put("piqlFunctionField", field);
        }

        ArrayNode piqlFunctionGroupsArray = json.putArray("piqlFunctionGroups");
        ObjectNode piqlFunctionGroupsNode = JsonUtils.newObject();
        ArrayNode piqlFunctionGroupsFunctions = piqlFunctionGroupsNode.putArray("functions");
        for (AggregateFunction af : aggregations) {
            // Every function must target the first function's field. For example, count(A), max(A)
            // passes, while count(A), count(B) throws.
            if (!field.equals(af.getField())) {
                //Example: count(A), count(B)
                throw new PiqlException(PiqlException.ErrorCode.ALERTS_MORE_THAN_ONE_AGGREGATION);
            }
            ObjectNode f = JsonUtils.newObject();
            af.addJson(f);
            piqlFunctionGroupsFunctions.add(f);
        }
        if (!field.equals("event")) {
            ObjectNode piqlFunctionGroupsField = piqlFunctionGroupsNode.putObject("field");
            piqlFunctionGroupsField.putNull("displayNamespace");
            piqlFunctionGroupsField.put("displayName", field);
            // This second lookup records the field again in fieldHelper's jsonFields and
            // additional fields when it is a known extracted field.
            piqlFunctionGroupsField.put("internalName", fieldHelper.getFieldInternalName(field));
        } else {
            piqlFunctionGroupsNode.putNull("field");
        }
        piqlFunctionGroupsArray.add(piqlFunctionGroupsNode);
    }

    /**
     * Produces the same JSON that addJson would write for a single COUNT(event).
     */
    public static void addDefaultJson(ObjectNode json) {
        ObjectNode piqlFunctionNode = json.putObject("piqlFunction");
        piqlFunctionNode.put("value", AggregateFunction.Function.COUNT.toString());
        piqlFunctionNode.put("label", AggregateFunction.Function.COUNT.label);
        piqlFunctionNode.put("numericOnly", false);
        piqlFunctionNode.put("requiresField", false);
        json.putNull("piqlFunctionField");

        ArrayNode piqlFunctionGroupsArray = json.putArray("piqlFunctionGroups");
        ObjectNode piqlFunctionGroupsNode = JsonUtils.newObject();
        ArrayNode piqlFunctionGroupsFunctions = piqlFunctionGroupsNode.putArray("functions");
        ObjectNode f = JsonUtils.newObject();
        f.put("value", AggregateFunction.Function.COUNT.toString());
        f.put("label", AggregateFunction.Function.COUNT.label);
        f.put("numericOnly", false);
        f.put("requiresField", false);
        piqlFunctionGroupsFunctions.add(f);
        piqlFunctionGroupsNode.putNull("field");
        piqlFunctionGroupsArray.add(piqlFunctionGroupsNode);
    }
}
