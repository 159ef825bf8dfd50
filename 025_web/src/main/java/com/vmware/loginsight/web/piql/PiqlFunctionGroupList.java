/*
 * Holds every function group of one query as a list, one group per field. It reads the first
 * function and field, joins the groups' chart titles, collects the fields to facet on, renames a
 * field, and converts to and from JSON. Reading JSON never yields an empty list, because an absent
 * or empty array falls back to a single COUNT-of-events group. This matches the fallback
 * PiqlFunctionGroup applies to an empty function list.
 */
package com.vmware.loginsight.web.piql;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.vmware.loginsight.commons.contentpack.ConstraintFieldType;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.web.FacetingField;
import com.vmware.loginsight.i18n.I18nUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a sequence of PiqlFunctionGroup applied across different fields. This object represents all the PIQL functions in a query.
 *
 */
public class PiqlFunctionGroupList extends ArrayList<PiqlFunctionGroup> {

    public PiqlFunctionGroupList() {
    }

    public PiqlFunctionGroupList(PiqlFunction func, String field) {
        add(new PiqlFunctionGroup(func, field));
    }

    /**
     * A single group with COUNT and no field; the null goes through the String constructor and
     * becomes a null field.
     */
    public static PiqlFunctionGroupList countOfEvents() {
        return new PiqlFunctionGroupList(PiqlFunction.COUNT, null);
    }

    /**
     * Returns null when there are no groups or the first group has no functions.
     */
    public PiqlFunction getFirstFunction() {
        if (!isEmpty()) {
            List<PiqlFunction> funcs = this.get(0).getPiqlFunctions();
            if(! funcs.isEmpty()) {
                return funcs.get(0);
            }
        }
        return null;
    }

    public PiqlFunctionField getFirstFunctionField() {
        return  (!isEmpty()) ? get(0).getNullablePiqlFunctionField() : null;
    }

    public String getFirstFunctionFieldName() {
        PiqlFunctionField field = getFirstFunctionField();
        return field == null ? null : field.getInternalName();
    }

    /**
     * Group titles are joined by the localized phrase separator, with a space on each side.
     */
    public String constructChartSummary() {
        StringBuilder title = new StringBuilder();
        for(PiqlFunctionGroup func: this) {
            if(title.length() > 0) {
                title.append(" ").append(I18nUtil.getMessage("com.vmware.loginsight.web.piql.PiqlFunctionGroup.phraseSeparator")).append(" ");
            }
            title.append(func.constructChartSummary());
        }
        return title.toString();
    }

    /**
     * Only groups that both need a field and have one contribute. A group with any numeric-only
     * function marks its field as NUMBER: AVG of a field gives a NUMBER faceting field, while
     * UCOUNT of it leaves the type unset.
     */
    public List<FacetingField> collectFacetingFields() {
        List<FacetingField> fields = new ArrayList<FacetingField>();
        for(PiqlFunctionGroup g: this) {
            if(g.requiresField() && g.getNullablePiqlFunctionField() != null) {
                FacetingField ff = new FacetingField(g.getNullablePiqlFunctionFieldName());
                if(g.hasNumericFunction()) {
                    ff.setFieldType(ConstraintFieldType.NUMBER);
                }
                fields.add(ff);
            }
        }
        return fields;
    }

    /**
     * If any field name of any PIQL function matches the given old name, replace it with the new field name.
     */
    public void replaceFieldName(String oldInternalName, String newInternalName) {

        // oldInternalName must be non-null because equals is called on it, and groups that need no
        // field are left alone. A new field object replaces the old one instead of changing it, so
        // other holders of that PiqlFunctionField are unaffected.
        for(PiqlFunctionGroup g: this) {
            if(g.requiresField() && oldInternalName.equals(g.getNullablePiqlFunctionFieldName())) {
                g.setNullablePiqlFunctionField(new PiqlFunctionField(newInternalName));
            }
        }
    }

    public static PiqlFunctionGroupList fromJson(JsonNode arr)  {
        PiqlFunctionGroupList groups = new PiqlFunctionGroupList();
        if(arr != null) {
            for (JsonNode n : arr) {
                // Each element goes through PiqlFunctionGroup.fromJson, so every group read here
                // has at least one function.
                groups.add(PiqlFunctionGroup.fromJson(n));
            }
        }
        if(groups.isEmpty()) {
            groups = countOfEvents();
        }
        return groups;
    }


    public ArrayNode toJson() {
        ArrayNode arr = JsonUtils.newArray();
        for(PiqlFunctionGroup g: this) {
            arr.add(g.toJson());
        }
        return arr;
    }

}
