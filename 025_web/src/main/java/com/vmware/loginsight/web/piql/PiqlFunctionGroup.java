/*
 * Pairs an ordered list of PIQL functions with the single optional field they apply to, such as
 * AVG and MAX of one numeric field, or COUNT with no field. The group owns a private copy of the
 * function list. It reports whether any function needs a field or needs numbers, builds a
 * localized chart title, and converts to and from JSON. fromJson repairs its input by dropping
 * unknown function names and falling back to COUNT, so a group read from JSON never holds an empty
 * list.
 */
package com.vmware.loginsight.web.piql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/*
 * Represents a series of PiqlFunction applied to the same field in a query
 */
public class PiqlFunctionGroup {

    private static final String JSON_FUNCTIONS = "functions";
    private static final String JSON_FIELD = "field";

    /**
     * Never null: setPiqlFunctions replaces null with an empty list, and the no-argument
     * constructor starts out empty.
     */
    private List<PiqlFunction> piqlFunctions = new ArrayList<PiqlFunction>();
    private PiqlFunctionField nullablePiqlFunctionField; // any field involved in the functions. It can be null if no function involves a field, e.g., COUNT


    public PiqlFunctionGroup() {
    }

    public PiqlFunctionGroup(List<PiqlFunction> piqlFunctions, PiqlFunctionField nullablePiqlFunctionField) {
        setPiqlFunctions(piqlFunctions);
        this.nullablePiqlFunctionField = nullablePiqlFunctionField;
    }

    public PiqlFunctionGroup(List<PiqlFunction> piqlFunctions, String nullablePiqlFunctionField) {
        // A name that StringUtils.empty reports as empty becomes a null field rather than a field
        // with a blank name.
        this(piqlFunctions, StringUtils.empty(nullablePiqlFunctionField) ? null : new PiqlFunctionField(nullablePiqlFunctionField));
    }

    public PiqlFunctionGroup(PiqlFunction piqlFunction, String nullablePiqlFunctionField) {
        this(CollectionUtils.list(piqlFunction), nullablePiqlFunctionField);
    }

    /**
     * Returns the internal list, so a caller that modifies it changes this group.
     */
    public List<PiqlFunction> getPiqlFunctions() {
        return piqlFunctions;
    }

    public void setPiqlFunctions(List<PiqlFunction> piqlFunctions) {
        if(piqlFunctions == null) {
            piqlFunctions = new ArrayList<PiqlFunction>();
        }
        // Copies the argument so later changes to the caller's list do not reach this group.
        this.piqlFunctions = new ArrayList<PiqlFunction>(piqlFunctions);
    }

    public PiqlFunctionField getNullablePiqlFunctionField() {
        return nullablePiqlFunctionField;
    }

    public String getNullablePiqlFunctionFieldName() {
        return nullablePiqlFunctionField == null ? null : nullablePiqlFunctionField.getInternalName();
    }

    public void setNullablePiqlFunctionField(PiqlFunctionField nullablePiqlFunctionField) {
        this.nullablePiqlFunctionField = nullablePiqlFunctionField;
    }


    /**
     * Returns true as soon as any function is numeric-only; an empty list gives false.
     */
    public boolean hasNumericFunction() {
        for(PiqlFunction f: getPiqlFunctions()) {
            if(f.getNumericOnly()) {
                return true;
            }
        }
        return false;
    }


    public boolean requiresField() {
        for(PiqlFunction f: getPiqlFunctions()) {
            if(f.getRequiresField()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Joins the localized function labels with ", " and appends a phrase for either events or the
     * field's display name. For example, AVG and MAX of a field give the two labels, then the ofX
     * message filled with that name. When any function requires a field, the field must be set,
     * because its display name is read.
     */
    public String constructChartSummary() {
        StringBuilder title = new StringBuilder();
        for(PiqlFunction func: getPiqlFunctions()) {
            if(title.length() > 0) {
                title.append(", ");
            }
            title.append(func.getLabel());
        }
        if(!requiresField()) {
            title.append(" ").append(I18nUtil.getMessage("com.vmware.loginsight.web.piql.PiqlFunctionGroup.ofEvents"));
        } else {
            title.append(" ").append(I18nUtil.getMessage("com.vmware.loginsight.web.piql.PiqlFunctionGroup.ofX", getNullablePiqlFunctionField().getDisplayName()));
        }
        return title.toString();
    }

    public static PiqlFunctionGroup fromJson(JsonNode obj) {
        PiqlFunctionField field = PiqlFunctionField.fromJson(JsonUtils.getObject(obj, JSON_FIELD));

        // Each array element is cast to ObjectNode, so the elements are expected to be JSON
        // objects.
        ArrayNode funcs = JsonUtils.getArray(obj, JSON_FUNCTIONS);
        List<PiqlFunction> piqlFunctions = new ArrayList<PiqlFunction>();
        for(JsonNode n: funcs) {
            // Passing a null default makes unknown or missing names come back as null, so they are
            // skipped instead of replaced.
            PiqlFunction f = PiqlFunction.fromJson((ObjectNode) n, null);
            if(f != null) {
                piqlFunctions.add(f);
            }
        }
        // Empty list is not allowed.
        if(piqlFunctions.isEmpty()) {
            piqlFunctions.add(PiqlFunction.COUNT);
        }
        return new PiqlFunctionGroup(piqlFunctions, field);
    }


    public ObjectNode toJson() {
        ObjectNode obj = JsonUtils.newObject();

        ArrayNode funcs = JsonUtils.newArray();
        for(PiqlFunction func: getPiqlFunctions()) {
            funcs.add(func.toJson());
        }
        obj.set(JSON_FUNCTIONS, funcs);

        // When there is no field, an explicit JSON null is written under "field".
        obj.set(JSON_FIELD, getNullablePiqlFunctionField() == null ? null : getNullablePiqlFunctionField().toJson());
        return obj;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof PiqlFunctionGroup)) {
            return false;
        }

        if (obj == this) {
            return true;
        }
        PiqlFunctionGroup another = (PiqlFunctionGroup) obj;
        // Function order matters: the lists are compared element by element, so [AVG, MAX] differs
        // from [MAX, AVG].
        return new EqualsBuilder()
                .append(getNullablePiqlFunctionField(), another.getNullablePiqlFunctionField())
                .append(getPiqlFunctions(), another.getPiqlFunctions())
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(7, 31).append(getNullablePiqlFunctionField()).append(getPiqlFunctions()).toHashCode();
    }
}
