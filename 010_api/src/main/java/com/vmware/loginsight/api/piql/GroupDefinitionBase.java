/*
 * Contract shared by all group-by definitions. Each one renders PIQL, reports whether it groups by
 * time, resolves field names through a FieldHelper and writes its own JSON entry. Predefined maps
 * named intervals to timestamp buckets whose widths are in milliseconds; for example, MINUTE is
 * 60000 and DAY is 86400000.
 */
package com.vmware.loginsight.api.piql;

import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Common interface for different types of groups.
 *
 */
public interface GroupDefinitionBase {
    enum Predefined {
        SECOND(new GroupDefinition("timestamp/1000")),
        MINUTE(new GroupDefinition("timestamp/60000")),
        FIVEMINUTES(new GroupDefinition("timestamp/300000")),
        TENMINUTES(new GroupDefinition("timestamp/600000")),
        HALFHOUR(new GroupDefinition("timestamp/1800000")),
        HOUR(new GroupDefinition("timestamp/3600000")),
        SIXHOURS(new GroupDefinition("timestamp/21600000")),
        DAY(new GroupDefinition("timestamp/86400000")),
        WEEK(new GroupDefinition("timestamp/604800000"));

        /**
         * Created once when the enum initializes; getGroup returns this same instance on every
         * call.
         */
        private final GroupDefinitionBase group;

        Predefined(GroupDefinitionBase group) {
            this.group = group;
        }

        public GroupDefinitionBase getGroup() {
            return group;
        }
    }

    String toPiqlString();
    boolean isTimeGroup();
    void extractFields(FieldHelper helper) throws PiqlException;
    void addJson(ObjectNode json, FieldHelper fieldHelper) throws PiqlException;
}
