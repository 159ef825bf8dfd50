/*
 * Parses a comma-separated group-by clause into definitions and renders them as PIQL text or as
 * server query JSON. createDefinition turns each piece into a predefined time bucket, a BUCKETS or
 * TIME function, or a plain field. In JSON, time groupings are not written into groupByFields;
 * they only set shouldGroupByTime.
 */
package com.vmware.loginsight.api.piql;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Representation of PIQL group by declaration.
 *
 */
public class Group {
    private List<GroupDefinitionBase> groups;

    public Group(String groupDefinitions) throws PiqlException {
        groups = new LinkedList<>();
        // Splits only on commas outside parentheses, because the lookahead rejects a comma that is
        // followed by ")" with no "(" in between. For example, "HOUR, BUCKETS(size, 10, 100)"
        // yields "HOUR" and "BUCKETS(size, 10, 100)", and the whitespace around each comma is
        // dropped.
        String[] groupsSplit = groupDefinitions.trim().split("\\s*,(?![^()]*\\))\\s*");
        for (String gdStr : groupsSplit) {
            groups.add(createDefinition(gdStr));
        }
    }

    public void extractFields(FieldHelper helper) throws PiqlException {
        for (GroupDefinitionBase gdb : groups) {
            gdb.extractFields(helper);
        }
    }

    public String toPiqlString() {
        return groups.stream().map(GroupDefinitionBase::toPiqlString).collect(Collectors.joining(", "));
    }

    private GroupDefinitionBase createDefinition(String definition) throws PiqlException {
        try {
            // Looks up the enum name without regard to case, so "hour" maps to HOUR. A name that
            // is not a constant throws IllegalArgumentException and falls through to the function
            // or plain-field branch.
            return GroupDefinitionBase.Predefined.valueOf(definition.toUpperCase()).getGroup();
        } catch (IllegalArgumentException | NullPointerException e) {
            if (definition.contains("(")) {
                return new GroupFunctionDefinition(definition);
            } else {
                return new GroupDefinition(definition);
            }
        }
    }

    public void addJson(ObjectNode json, FieldHelper fieldHelper) throws PiqlException {
        boolean groupByTime = false;
        ArrayNode groupByFieldsNode = json.putArray("groupByFields");
        for (GroupDefinitionBase gdb : groups) {
            // A time grouping adds only the flag, never an entry in the fields array.
            if (gdb.isTimeGroup()) {
                groupByTime = true;
            } else {
                ObjectNode groupObject = JsonUtils.newObject();
                gdb.addJson(groupObject, fieldHelper);
                groupByFieldsNode.add(groupObject);
            }
        }
        json.put("shouldGroupByTime", groupByTime);
    }

    /**
     * With no group-by clause, the query groups by time only.
     */
    public static void addDefaultJson(ObjectNode json) {
        json.putArray("groupByFields");
        json.put("shouldGroupByTime", true);
    }
}
