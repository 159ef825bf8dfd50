/*
 * Mutable accumulator for the constraint part of a server query. Constraint objects are appended
 * to the public constraints list, for example by FunctionalConstraint.addJson. The nesting type,
 * supplemental list and time bounds start unset.
 */
package com.vmware.loginsight.api.piql;

import java.util.ArrayList;
import java.util.List;

/**
 * This class helps to construct constraint portion of a serverside query JSON.
 *
 */
public class JsonHelper {
    enum NestingType {
        UNKNOWN,
        TOP_ANY,
        TOP_ALL,
        TOP_ALL_WITH_NESTED_ANY,
        WITH_SUPPLEMENTAL_CONSTRAINTS
    }

    public static class Constraint {
        public String field = null;
        public String operator = null;
        public String value = null;
    }

    public String query = null;
    public NestingType nestingType = NestingType.UNKNOWN;
    public List<Constraint> constraints = new ArrayList<>();
    /**
     * Starts as null rather than an empty list, unlike constraints.
     */
    public List<Constraint> supplementalConstraints = null;
    public Long startTime = null;
    public Long endTime = null;

    public JsonHelper() {
        // default constructor.
    }
}
