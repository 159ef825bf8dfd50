/*
 * Describes one query condition as a tree node: constraints holds nested child conditions, while
 * fieldName, operator, value and tags describe a single field comparison. Operator lists the
 * supported operators, each paired with its own display string.
 */
package com.vmware.ingestion.matcher;

import com.vmware.xenon.common.ServiceDocument;

import java.util.ArrayList;
import java.util.List;

public class QueryConstraint {
    public static enum Operator {
        AND("AND"),

        OR("OR"),

        CONTAINS("contains"),

        CONTAINS_STRICT("containsStrict"),

        DOES_NOT_CONTAIN("doesNotConstains"),

        DOES_NOT_CONTAIN_STRICT("doesNotConstainsStrict"),

        STARTS_WITH("startsWith"),

        NOT_STARTS_WITH("notStartsWith"),

        MATCH("matchesRegex"),

        EQUAL("equal"),

        NOT_EQUAL("notEqual"),

        GREATER_THAN("greaterThan"),

        LESS_THAN("lessThan"),

        GREATER_OR_EQUAL("greaterOrEqual"),

        LESS_OR_EQUAL("lessOrEqual"),

        IS("is"),

        IS_NOT("isNot"),

        EXISTS("exist"),

        NOT_EXISTS("notExist");

        /**
         * The display string can differ from the constant name, for example NOT_EXISTS carries
         * "notExist".
         */
        @ServiceDocument.Documentation(description = "Display name of the operator.")
        private final String displayName;

        Operator(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Starts as an empty list rather than null, as tags does, so children can be added directly.
     */
    public List<QueryConstraint> constraints = new ArrayList<>();

    public String fieldName;
    public Operator operator;
    public List<String> tags = new ArrayList<>();
    public String value;
}
