/*
 * Models one PIQL aggregate such as COUNT(event) or AVG(event.bytes) by pairing a Function with a
 * field. It renders the pair back to query text and writes its descriptor into a JSON object;
 * extractField swaps a display name for an extracted-field internal name.
 */
package com.vmware.loginsight.api.piql;

import com.fasterxml.jackson.databind.node.ObjectNode;

public class AggregateFunction {

    private final Function function;
    private String         field;

    public enum Function {
        COUNT("Count"),
        UCOUNT("Unique count"),
        MAX("Max"),
        MIN("Min"),
        AVG("Avg"),
        SUM("Sum"),
        STDDEV("Std dev"),
        VARIANCE("Variance");

        final String label;

        Function(String label) {
            this.label = label;
        }
    }

    /**
     * Builds instance of {@link AggregateFunction} corresponding to given parameters.
     *
     * @param function function type
     * @param field    target field
     */
    public AggregateFunction(Function function, String field) {
        this.function = function;
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public void addJson(ObjectNode json) {
        json.put("label", function.label);
        json.put("value", function.toString());
        // Only COUNT needs no field. Only COUNT and UCOUNT accept non-numeric fields.
        json.put("requiresField", function != Function.COUNT);
        json.put("numericOnly", function != Function.UCOUNT && function != Function.COUNT);
    }

    public void setField(String field) {
        this.field = field;
    }

    public String toPiqlString() {
        // The bare name event means the whole event. For example, MAX with field bytes gives
        // MAX(event.bytes), while COUNT with event gives COUNT(event).
        if (field.equals("event")) {
            return function.toString() + "(event)";
        }
        return function.toString() + "(event." + field + ')';
    }

    public void extractField(FieldHelper fieldHelper) throws PiqlException {
        // The field changes only when FieldHelper knows it as an extracted field. That lookup also
        // registers the field with the helper as an additional field.
        setField(fieldHelper.getFieldInternalName(getField()));
    }
}
