package com.vmware.loginsight.api;

import com.vmware.vapi.bindings.Service;
import com.vmware.vapi.bindings.StructEqualsUtil;
import com.vmware.vapi.bindings.Structure;

import java.util.List;

/**
 * Every nested structure in this service is a mutable bean. The no-arg constructor leaves object
 * fields null and primitive fields at zero or false. Each setter stores the given reference as is,
 * and each getter returns it as is.
 */
public interface StrataService extends Service {

    /**
     * Types of fields
     * <p>
     * Defines the types of fields supported.
     */
    public enum StrataType {
        /**
         * _UNKNOWN is declared first, so it holds ordinal 0, and it is not one of the documented
         * field types. Code that switches over StrataType needs a branch for it. Adding new
         * constants after the existing ones keeps the current ordinals unchanged.
         */
        _UNKNOWN,
        /**
         * Numeric
         * <p>
         * Field is numeric
         */
        NUMERIC,
        /**
         * String
         * <p>
         * No concept of facets on string fields
         */
        STRING,
    }
    /**
     * Operator types for queries
     * <p>
     * Defines the operators supported for queries.
     */
    public enum StrataConstraintOperator {
        /**
         * _UNKNOWN has no operator symbol, unlike every other constant here. A switch that maps
         * operators to query syntax must handle it separately instead of falling through to
         * another operator.
         */
        _UNKNOWN,
        /**
         * =
         * <p>
         * Equals sign asserts fv of destination field satisfies established
         * parameters
         */
        EQUALS,
        /**
         * !=
         * <p>
         * Not equals sign asserts fv of destination field does not satisfy
         * established parameters
         */
        NOT_EQUALS,
        /**
         * >
         * <p>
         * Greater than sign is used to assert if fv of destination field is
         * greater than fv of source
         */
        GREATER_THAN,
        /**
         * <
         * <p>
         * Less than sign is used to assert if fv of destination field is less
         * than fv of source
         */
        LESS_THAN,
        /**
         * >=
         * <p>
         * Greater than or equal to sign is used to assert if fv of destination
         * field is greater than or equal to fv of source
         */
        GREATER_OR_EQUAL,
        /**
         * <=
         * <p>
         * Less than or equal to sign is used to assert if fv of destination
         * field is less than or equal to fv of source
         */
        LESS_OR_EQUAL,
        /**
         * ~
         * <p>
         * Contains tokens sign is used to assert if any term of fv of fv of
         * destination field contains tokens in fv of source
         */
        CONTAINS_TOKENS,
        /**
         * !~
         * <p>
         * Does not contain tokens sign is used to assert if no term of fv of
         * destination field contains tokens in fv of source
         */
        NOT_CONTAINS_TOKENS,
        /**
         * regex()
         * <p>
         * Matches regex sign is used to assert if any term of fv of destination
         * field matches a regular expression in fv of source
         */
        MATCHES_REGEX,
        /**
         * starts_with()
         * <p>
         * Starts with sign asserts if fv of destination field begins with fv of
         * source
         */
        STARTS_WITH,
        /**
         * !starts_with()
         * <p>
         * Does not start with sign asserts if fv of destination field does not
         * begin with fv of source
         */
        NOT_STARTS_WITH,
    }
    /**
     * Operator types for groupby in aggregation queries
     * <p>
     * Defines the types of operators supported in group-by clauses for an
     * aggregation query.
     */
    public enum StrataGroupByType {
        /**
         * _UNKNOWN is not one of the documented group-by kinds. A switch that reads groupByValue
         * per kind needs a branch for it as well.
         */
        _UNKNOWN,
        /**
         * All unique values
         * <p>
         * Inidicates all unique values for a field
         */
        EACH_VALUE,
        /**
         * Fixed size buckets
         * <p>
         * Inidicates fixed size buckets for a field
         */
        FIXED_BUCKET,
        /**
         * Custom size bucket
         * <p>
         * Inidicates custom size buckets for a field
         */
        CUSTOM_BUCKET,
    }
    /**
     * Aggregation functions
     * <p>
     * Defines the types of aggregation functions to run over the query results.
     */
    public enum StrataAggregationFunction {
        /**
         * _UNKNOWN has no matching string literal, unlike every other function below. Any mapping
         * from these constants to their literals must handle it on its own.
         */
        _UNKNOWN,
        /**
         * COUNT
         * <p>
         * Corresponds to the string literal "COUNT"
         */
        COUNT,
        /**
         * UCOUNT
         * <p>
         * Corresponds to the string literal "UCOUNT"
         */
        UNIQUE_COUNT,
        /**
         * AVG
         * <p>
         * Corresponds to the string literal "AVG"
         */
        AVERAGE,
        /**
         * MIN
         * <p>
         * Corresponds to the string literal "MIN"
         */
        MIN,
        /**
         * MAX
         * <p>
         * Corresponds to the string literal "MAX"
         */
        MAX,
        /**
         * SUM
         * <p>
         * Corresponds to the string literal "SUM"
         */
        SUM,
        /**
         * STDEV
         * <p>
         * Corresponds to the string literal "STDEV"
         */
        STD_DEV,
        /**
         * VAR
         * <p>
         * Corresponds to the string literal "VAR"
         */
        VARIANCE,
    }
    /**
     * Highlight matching terms
     * <p>
     * Highlight matching terms with a start offset and value
     */
    public final static class StrataMatchingTerm implements Structure {

        /**
         * Start offset of the matching string within the message
         */
        private long startOffset;
        /**
         * Value of matching string
         * <p>
         * The value of the field. Note: Label values are unsupported when
         * filtering on labels, so the value returned above will always be blank
         * for label fields.
         */
        private String value;

        /**
         * A fresh term has startOffset 0 and a null value. Because startOffset is a primitive
         * long, an unset offset cannot be told apart from a match at the very start of the
         * message.
         */
        public StrataMatchingTerm() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #startOffset}.
         */
        public long getStartOffset() {
            return this.startOffset;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param startOffset {@link #startOffset}.
         */
        public void setStartOffset(long startOffset) {
            this.startOffset = startOffset;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #value}.
         */
        public String getValue() {
            return this.value;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param value {@link #value}.
         */
        public void setValue(String value) {
            this.value = value;
        }
        public boolean equals(Object obj) {
            // Equality is delegated to StructEqualsUtil with the strataMatchingTerm descriptor, so
            // the descriptor must be this type's own. equals and hashCode must always name the
            // same descriptor.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataMatchingTerm);
        }
        public int hashCode() {
            // This uses the same descriptor as equals, so equal terms give equal hash codes. The
            // setters change state, so an instance must not be modified while it sits in a HashSet
            // or serves as a HashMap key.
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataMatchingTerm);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataMatchingTerm);
        }
    }
    /**
     * 
     * <p>
     * Represents the value of a string field.
     */
    public final static class StrataValue implements Structure {

        /**
         * Type of the value
         */
        private StrataType type;
        /**
         * Value of the field as a string
         * <p>
         * Value validity prerequisite: used only when {@link #type} =
         * {@link StrataService.StrataType#STRING}.
         */
        private String value;
        /**
         * Value of the field as a double
         * <p>
         * Value validity prerequisite: used only when {@link #type} =
         * {@link StrataService.StrataType#NUMERIC}.
         */
        private Double numericValue;

        /**
         * Nothing in this class ties the payload to type. A caller can set value and numericValue
         * together, or neither. Readers should check type first, then read value only for STRING
         * and numericValue only for NUMERIC.
         */
        public StrataValue() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #type}.
         */
        public StrataType getType() {
            return this.type;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param type {@link #type}.
         */
        public void setType(StrataType type) {
            // Changing the type does not clear the other payload field. A value switched from
            // STRING to NUMERIC still holds its old string until setValue is called.
            this.type = type;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #value}.
         */
        public String getValue() {
            return this.value;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param value {@link #value}.
         */
        public void setValue(String value) {
            this.value = value;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #numericValue}.
         */
        public Double getNumericValue() {
            // This returns a boxed Double that is null until set, as it is for a STRING value.
            // Unboxing it into a primitive double then throws NullPointerException.
            return this.numericValue;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param numericValue {@link #numericValue}.
         */
        public void setNumericValue(Double numericValue) {
            this.numericValue = numericValue;
        }
        public boolean equals(Object obj) {
            // This uses the strataValue descriptor, the same one as hashCode and toString on this
            // class. Copying this line to another class requires changing the descriptor too.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataValue);
        }
        public int hashCode() {
            // A StrataValue used as a map key must not have its type or payload changed
            // afterwards, or lookups will miss it.
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataValue);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataValue);
        }
    }
    /**
     * 
     * <p>
     * Represents a field within a log message.
     */
    public final static class StrataField implements Structure {

        /**
         * Name of the field
         */
        private String name;
        /**
         * Value of the field
         */
        private StrataValue value;
        /**
         * true if the field is extracted; false otherwise.
         */
        private Boolean isExtracted;
        /**
         * Start offset of the field within message. This may be used to
         * uniquely identify fields within messages
         */
        private Long startOffset;

        /**
         * isExtracted and startOffset are boxed types that start as null. So "if
         * (field.getIsExtracted())" throws NullPointerException on a field that never had the flag
         * set. Boolean.TRUE.equals(field.getIsExtracted()) avoids that.
         */
        public StrataField() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #name}.
         */
        public String getName() {
            return this.name;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param name {@link #name}.
         */
        public void setName(String name) {
            this.name = name;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #value}.
         */
        public StrataValue getValue() {
            return this.value;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param value {@link #value}.
         */
        public void setValue(StrataValue value) {
            this.value = value;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #isExtracted}.
         */
        public Boolean getIsExtracted() {
            return this.isExtracted;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param isExtracted {@link #isExtracted}.
         */
        public void setIsExtracted(Boolean isExtracted) {
            this.isExtracted = isExtracted;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #startOffset}.
         */
        public Long getStartOffset() {
            // This returns null when no offset was set, which is not the same as an offset of 0.
            // Unboxing it into a long throws NullPointerException in that case.
            return this.startOffset;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param startOffset {@link #startOffset}.
         */
        public void setStartOffset(Long startOffset) {
            this.startOffset = startOffset;
        }
        public boolean equals(Object obj) {
            // This uses the strataField descriptor. The nested StrataValue is part of this
            // object's state, so mutating the shared value object also affects this field.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataField);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataField);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataField);
        }
    }
    /**
     * 
     * <p>
     * Represents a field that has faceting info
     */
    public final static class StrataFacetingField implements Structure {

        /**
         * Name of the field
         */
        private String name;
        /**
         * true if the field is numeric; false otherwise.
         */
        private boolean isNumber;
        /**
         * true if the field is extracted; false otherwise.
         */
        private boolean isExtracted;

        /**
         * Unlike StrataField, both flags here are primitive booleans. An unset flag reads as
         * false, so "not numeric" cannot be told apart from "never filled in".
         */
        public StrataFacetingField() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #name}.
         */
        public String getName() {
            return this.name;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param name {@link #name}.
         */
        public void setName(String name) {
            this.name = name;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #isNumber}.
         */
        public boolean getIsNumber() {
            return this.isNumber;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param isNumber {@link #isNumber}.
         */
        public void setIsNumber(boolean isNumber) {
            this.isNumber = isNumber;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #isExtracted}.
         */
        public boolean getIsExtracted() {
            return this.isExtracted;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param isExtracted {@link #isExtracted}.
         */
        public void setIsExtracted(boolean isExtracted) {
            this.isExtracted = isExtracted;
        }
        public boolean equals(Object obj) {
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataFacetingField);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataFacetingField);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataFacetingField);
        }
    }
    /**
     * 
     * <p>
     * Represents a Strata query constraint for the query
     * <p>
     * A constraint is a term on some field in the data.
     */
    public final static class StrataQueryConstraint implements Structure {

        /**
         * Name of the field being constrained
         */
        private String fieldName;
        /**
         * Value of the field
         */
        private String fieldVal;
        /**
         * Operator for the field
         */
        private StrataConstraintOperator operator;

        /**
         * All three parts start as null. Each one must be set before the constraint is used in a
         * query.
         */
        public StrataQueryConstraint() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #fieldName}.
         */
        public String getFieldName() {
            return this.fieldName;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param fieldName {@link #fieldName}.
         */
        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #fieldVal}.
         */
        public String getFieldVal() {
            return this.fieldVal;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param fieldVal {@link #fieldVal}.
         */
        public void setFieldVal(String fieldVal) {
            this.fieldVal = fieldVal;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #operator}.
         */
        public StrataConstraintOperator getOperator() {
            return this.operator;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param operator {@link #operator}.
         */
        public void setOperator(StrataConstraintOperator operator) {
            this.operator = operator;
        }
        public boolean equals(Object obj) {
            // A constraint whose fields are changed after it is placed in a set or map is no
            // longer found there.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataQueryConstraint);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataQueryConstraint);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataQueryConstraint);
        }
    }
    /**
     * Combination of constraints for the query
     * <p>
     * Constraints is a conjunction of clauses where each clause is a set of
     * constraints that are disjuncted together.
     */
    public final static class StrataQueryConstraints implements Structure {

        /**
         * Set of constraints for the query
         * <p>
         * Each element in this list consists of constraint comparison for a
         * given field. Constraints for a given field are creating using
         * conjunction and produce a Tap for that field. Taps for all fields are
         * combined together.
         */
        private List<List<StrataQueryConstraint>> constraints;

        /**
         * The constraint list starts as null. The getter and setter pass the outer list and its
         * inner lists by reference, never as copies.
         */
        public StrataQueryConstraints() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #constraints}.
         */
        public List<List<StrataQueryConstraint>> getConstraints() {
            // This returns the stored nested list itself. Adding or removing constraints through
            // it changes this instance and its hashCode.
            return this.constraints;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param constraints {@link #constraints}.
         */
        public void setConstraints(List<List<StrataQueryConstraint>> constraints) {
            // The caller's list is kept as is. Later changes to that list or any inner list change
            // this object, even after it has been handed to a query.
            this.constraints = constraints;
        }
        public boolean equals(Object obj) {
            // The nested lists are held by reference, so this result changes whenever a caller
            // mutates a list passed to the setter.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataQueryConstraints);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataQueryConstraints);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataQueryConstraints);
        }
    }
    /**
     * 
     * <p>
     * Represents an identifier for a query result
     * <p>
     * Id is used to group incremental results.
     */
    public final static class StrataQueryId implements Structure {

        /**
         * Unique identifier specific to a query
         */
        private String id;

        /**
         * A fresh query id holds a null id string until it is set, or until one is obtained from
         * generateQueryId.
         */
        public StrataQueryId() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #id}.
         */
        public String getId() {
            return this.id;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param id {@link #id}.
         */
        public void setId(String id) {
            this.id = id;
        }
        public boolean equals(Object obj) {
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataQueryId);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataQueryId);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataQueryId);
        }
    }
    /**
     * 
     * <p>
     * Storing Strata query id per node
     * <p>
     * A list of Strata query ids can be stored and used to forward initial
     * queries.
     */
    public final static class StrataQueryRoutingId implements Structure {

        /**
         * Unique identifier specific to a query
         * <p>
         * Stores an encoded version of node name. This is used by stratahelper
         * only.
         */
        private String id;

        /**
         * The routing id is one opaque string. Store it and send it back exactly as received.
         */
        public StrataQueryRoutingId() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #id}.
         */
        public String getId() {
            return this.id;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param id {@link #id}.
         */
        public void setId(String id) {
            this.id = id;
        }
        public boolean equals(Object obj) {
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataQueryRoutingId);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataQueryRoutingId);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataQueryRoutingId);
        }
    }
    /**
     * 
     * <p>
     * Represents an status result
     * <p>
     * Status of the query
     */
    public final static class StrataQueryStatus implements Structure {

        /**
         * Id of the query
         */
        private StrataQueryId id;
        /**
         * Elapse time
         */
        private long elapse;
        /**
         * Cancelled flag
         */
        private boolean pending;

        /**
         * A fresh status has a null id, elapse 0 and pending false. An unset elapse cannot be told
         * apart from a real 0.
         */
        public StrataQueryStatus() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #id}.
         */
        public StrataQueryId getId() {
            return this.id;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param id {@link #id}.
         */
        public void setId(StrataQueryId id) {
            this.id = id;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #elapse}.
         */
        public long getElapse() {
            return this.elapse;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param elapse {@link #elapse}.
         */
        public void setElapse(long elapse) {
            this.elapse = elapse;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #pending}.
         */
        public boolean getPending() {
            return this.pending;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param pending {@link #pending}.
         */
        public void setPending(boolean pending) {
            this.pending = pending;
        }
        public boolean equals(Object obj) {
            // This uses the strataQueryStatus descriptor. Keep it identical to the descriptor used
            // in hashCode.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataQueryStatus);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataQueryStatus);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataQueryStatus);
        }
    }
    /**
     * 
     * <p>
     * Represents a strata message identifier
     */
    public final static class StrataMessageId implements Structure {

        /**
         * Higher 32 bits of bucket id
         */
        private long bucketHigh;
        /**
         * Lower 32 bits of bucket id
         */
        private long bucketLow;
        /**
         * Segment offset of message
         */
        private long segmentOffset;
        /**
         * Index of message within segment
         */
        private long messageIndex;

        /**
         * All four parts are primitive longs that start at 0. An id that was never filled in is
         * indistinguishable from one whose parts really are zero.
         */
        public StrataMessageId() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #bucketHigh}.
         */
        public long getBucketHigh() {
            return this.bucketHigh;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param bucketHigh {@link #bucketHigh}.
         */
        public void setBucketHigh(long bucketHigh) {
            // Each half of the bucket id is stored in its own long. A caller who needs the single
            // bucket id rebuilds it as (bucketHigh << 32) | bucketLow. For example, bucketHigh 1
            // and bucketLow 5 give 4294967296 + 5 = 4294967301. This setter does not check that
            // the value fits in 32 bits.
            this.bucketHigh = bucketHigh;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #bucketLow}.
         */
        public long getBucketLow() {
            return this.bucketLow;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param bucketLow {@link #bucketLow}.
         */
        public void setBucketLow(long bucketLow) {
            // For the rebuild with bucketHigh to work, bucketLow must stay within 0 to 4294967295.
            // A negative value such as -1 sets all 64 bits when OR'd in, and the high half is
            // lost. This setter does not check the range.
            this.bucketLow = bucketLow;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #segmentOffset}.
         */
        public long getSegmentOffset() {
            return this.segmentOffset;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param segmentOffset {@link #segmentOffset}.
         */
        public void setSegmentOffset(long segmentOffset) {
            this.segmentOffset = segmentOffset;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #messageIndex}.
         */
        public long getMessageIndex() {
            return this.messageIndex;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param messageIndex {@link #messageIndex}.
         */
        public void setMessageIndex(long messageIndex) {
            this.messageIndex = messageIndex;
        }
        public boolean equals(Object obj) {
            // This uses the strataMessageId descriptor. Any change to the descriptor also changes
            // hashCode, so the two must stay in step.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataMessageId);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataMessageId);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataMessageId);
        }
    }
    /**
     * 
     * <p>
     * Represents a strata message
     */
    public final static class StrataMessage implements Structure {

        /**
         * Text of message
         */
        private String messageText;
        /**
         * Id of the message or null if log message is synthesized by query
         * engine
         */
        private StrataMessageId messageId;
        /**
         * Timestamp of message
         */
        private Long messageTimestamp;
        /**
         * Arrival timestamp of message
         */
        private Long arrivalTimestamp;
        /**
         * List of matching terms in a message
         */
        private List<StrataMatchingTerm> matchingTerms;
        /**
         * List of message fields
         */
        private List<StrataField> fields;

        /**
         * A fresh message has every field null, including both list fields. messageId stays null
         * for messages the query engine synthesizes, so check it before passing it to getMessage.
         */
        public StrataMessage() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #messageText}.
         */
        public String getMessageText() {
            return this.messageText;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param messageText {@link #messageText}.
         */
        public void setMessageText(String messageText) {
            this.messageText = messageText;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #messageId}.
         */
        public StrataMessageId getMessageId() {
            // This can be null. Callers that key or look up messages by id need a separate path
            // for null ids.
            return this.messageId;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param messageId {@link #messageId}.
         */
        public void setMessageId(StrataMessageId messageId) {
            this.messageId = messageId;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #messageTimestamp}.
         */
        public Long getMessageTimestamp() {
            return this.messageTimestamp;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param messageTimestamp {@link #messageTimestamp}.
         */
        public void setMessageTimestamp(Long messageTimestamp) {
            this.messageTimestamp = messageTimestamp;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #arrivalTimestamp}.
         */
        public Long getArrivalTimestamp() {
            return this.arrivalTimestamp;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param arrivalTimestamp {@link #arrivalTimestamp}.
         */
        public void setArrivalTimestamp(Long arrivalTimestamp) {
            this.arrivalTimestamp = arrivalTimestamp;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #matchingTerms}.
         */
        public List<StrataMatchingTerm> getMatchingTerms() {
            // This returns the stored list itself, or null if never set. Changes made through it
            // show up in this message, including in its hashCode.
            return this.matchingTerms;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param matchingTerms {@link #matchingTerms}.
         */
        public void setMatchingTerms(List<StrataMatchingTerm> matchingTerms) {
            this.matchingTerms = matchingTerms;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #fields}.
         */
        public List<StrataField> getFields() {
            // This returns the live list, or null if never set. Check for null before iterating.
            return this.fields;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param fields {@link #fields}.
         */
        public void setFields(List<StrataField> fields) {
            this.fields = fields;
        }
        public boolean equals(Object obj) {
            // This uses the strataMessage descriptor. The message holds its lists and its id by
            // reference, so changes to them also change the message.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataMessage);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataMessage);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataMessage);
        }
    }
    /**
     * 
     * <p>
     * Represents a strata table result for aggregations
     */
    public final static class StrataTable implements Structure {

        /**
         * Headers of table
         */
        private List<String> headers;
        /**
         * Values of table
         */
        private List<List<StrataValue>> values;

        /**
         * Nothing here keeps each row of values the same length as headers. Check a row's size
         * before indexing a cell by its header position. Each cell is a StrataValue, so read its
         * type before choosing value or numericValue.
         */
        public StrataTable() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #headers}.
         */
        public List<String> getHeaders() {
            return this.headers;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param headers {@link #headers}.
         */
        public void setHeaders(List<String> headers) {
            this.headers = headers;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #values}.
         */
        public List<List<StrataValue>> getValues() {
            return this.values;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param values {@link #values}.
         */
        public void setValues(List<List<StrataValue>> values) {
            // The list is stored by reference. Building rows into the same outer list after
            // calling setValues still changes this table.
            this.values = values;
        }
        public boolean equals(Object obj) {
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataTable);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataTable);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataTable);
        }
    }
    /**
     * 
     * <p>
     * Represents an query result
     * <p>
     * The result is presented as a list of messages, list of faceting fields
     * and/or an aggregation result.
     */
    public final static class StrataQueryResult implements Structure {

        /**
         * Id of the query
         */
        private StrataQueryId queryId;
        /**
         * List of messages matching search criteria
         */
        private List<StrataMessage> messages;
        /**
         * List of fields that are Faceting fields
         */
        private List<StrataFacetingField> facetingFields;
        /**
         * Table result set for aggregation query
         */
        private StrataTable table;
        /**
         * Result set is incremental. There are potential more results for this
         * query.
         */
        private boolean moreIncrementalResults;
        /**
         * Total count.
         */
        private long total;
        /**
         * Routing id of the query
         */
        private StrataQueryRoutingId routingId;

        /**
         * A fresh result has null queryId, messages, facetingFields, table and routingId, a total
         * of 0, and moreIncrementalResults false. Readers must null-check each list and the table
         * before using them.
         */
        public StrataQueryResult() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #queryId}.
         */
        public StrataQueryId getQueryId() {
            return this.queryId;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param queryId {@link #queryId}.
         */
        public void setQueryId(StrataQueryId queryId) {
            this.queryId = queryId;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #messages}.
         */
        public List<StrataMessage> getMessages() {
            return this.messages;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param messages {@link #messages}.
         */
        public void setMessages(List<StrataMessage> messages) {
            this.messages = messages;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #facetingFields}.
         */
        public List<StrataFacetingField> getFacetingFields() {
            return this.facetingFields;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param facetingFields {@link #facetingFields}.
         */
        public void setFacetingFields(List<StrataFacetingField> facetingFields) {
            this.facetingFields = facetingFields;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #table}.
         */
        public StrataTable getTable() {
            return this.table;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param table {@link #table}.
         */
        public void setTable(StrataTable table) {
            this.table = table;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #moreIncrementalResults}.
         */
        public boolean getMoreIncrementalResults() {
            // This is a primitive boolean and defaults to false. A result whose producer never set
            // it reads as complete, so no incremental call follows.
            return this.moreIncrementalResults;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param moreIncrementalResults {@link #moreIncrementalResults}.
         */
        public void setMoreIncrementalResults(boolean moreIncrementalResults) {
            this.moreIncrementalResults = moreIncrementalResults;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #total}.
         */
        public long getTotal() {
            return this.total;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param total {@link #total}.
         */
        public void setTotal(long total) {
            this.total = total;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #routingId}.
         */
        public StrataQueryRoutingId getRoutingId() {
            // The incremental operations take a StrataQueryRoutingId, not a StrataQueryId. To
            // fetch the next part of a result whose moreIncrementalResults is true, pass this
            // value unchanged to incrementalMessageQuery or incrementalAggregationQuery.
            return this.routingId;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param routingId {@link #routingId}.
         */
        public void setRoutingId(StrataQueryRoutingId routingId) {
            this.routingId = routingId;
        }
        public boolean equals(Object obj) {
            // This uses the strataQueryResult descriptor. The result holds its messages, table and
            // ids by reference, so changes to them also change the result.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataQueryResult);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataQueryResult);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataQueryResult);
        }
    }
    /**
     * 
     * <p>
     * Represents an strata version info
     * <p>
     * Represents an strata version info
     */
    public final static class StrataVersionInfo implements Structure {

        /**
         * Version string
         */
        private String version;
        /**
         * Major portion of version number
         */
        private long major;
        /**
         * Minor portion of version number
         */
        private long minor;
        /**
         * Revision portion of version number
         */
        private long revision;
        /**
         * Build string
         */
        private String build;
        /**
         * Packager string
         */
        private String packager;
        /**
         * Seconds since Unix epoch
         */
        private long timestamp;

        /**
         * The version string and the three numeric parts are set independently, and nothing keeps
         * them consistent. For ordering, compare major, then minor, then revision as numbers. As
         * strings, "2.10".compareTo("2.9") is negative even though 10 is greater than 9.
         */
        public StrataVersionInfo() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #version}.
         */
        public String getVersion() {
            return this.version;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param version {@link #version}.
         */
        public void setVersion(String version) {
            this.version = version;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #major}.
         */
        public long getMajor() {
            return this.major;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param major {@link #major}.
         */
        public void setMajor(long major) {
            this.major = major;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #minor}.
         */
        public long getMinor() {
            return this.minor;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param minor {@link #minor}.
         */
        public void setMinor(long minor) {
            this.minor = minor;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #revision}.
         */
        public long getRevision() {
            return this.revision;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param revision {@link #revision}.
         */
        public void setRevision(long revision) {
            this.revision = revision;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #build}.
         */
        public String getBuild() {
            return this.build;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param build {@link #build}.
         */
        public void setBuild(String build) {
            this.build = build;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #packager}.
         */
        public String getPackager() {
            return this.packager;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param packager {@link #packager}.
         */
        public void setPackager(String packager) {
            this.packager = packager;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #timestamp}.
         */
        public long getTimestamp() {
            return this.timestamp;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param timestamp {@link #timestamp}.
         */
        public void setTimestamp(long timestamp) {
            // The value counts seconds, so convert it with Instant.ofEpochSecond. Passing it to
            // new Date(long), which expects milliseconds, makes it 1000 times too small. For
            // example, 86400 (one day) would be read as 86.4 seconds after the epoch.
            this.timestamp = timestamp;
        }
        public boolean equals(Object obj) {
            // This uses the strataVersionInfo descriptor. Keep it identical to the descriptor used
            // in hashCode.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataVersionInfo);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataVersionInfo);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataVersionInfo);
        }
    }
    /**
     * 
     * <p>
     * A record specifying a groupby clause for fields in a query.
     */
    public final static class StrataGroupByField implements Structure {

        /**
         * Name of the field being grouped
         */
        private String fieldName;
        /**
         * Type of operator for the groupby
         */
        private StrataGroupByType groupByType;
        /**
         * Custom argument for the groupby operator.
         * <p>
         * For FIXED_BUCKET, this is number of buckets For CUSTOM_BUCKET, this
         * is a comma-separated list of custom buckets. Ignored for EACH_VALUE.
         */
        private String groupByValue;

        /**
         * groupByValue is a string for every group-by type. For FIXED_BUCKET it holds a count such
         * as "10". For CUSTOM_BUCKET it holds a comma-separated list such as "0,100,1000".
         * EACH_VALUE ignores it.
         */
        public StrataGroupByField() {}
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #fieldName}.
         */
        public String getFieldName() {
            return this.fieldName;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param fieldName {@link #fieldName}.
         */
        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #groupByType}.
         */
        public StrataGroupByType getGroupByType() {
            return this.groupByType;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param groupByType {@link #groupByType}.
         */
        public void setGroupByType(StrataGroupByType groupByType) {
            this.groupByType = groupByType;
        }
        /**
         * 
         * <p>
         * Returns the value used for creating this instance.
         * @return 
         *         {@link #groupByValue}.
         */
        public String getGroupByValue() {
            return this.groupByValue;
        }
        /**
         * 
         * <p>
         * Sets the value to be used for creating this instance.
         * @param groupByValue {@link #groupByValue}.
         */
        public void setGroupByValue(String groupByValue) {
            // The string is stored without parsing or checking. A malformed bucket count or list
            // is accepted here.
            this.groupByValue = groupByValue;
        }
        public boolean equals(Object obj) {
            // This uses the strataGroupByField descriptor. Keep it identical to the descriptor
            // used in hashCode.
            return StructEqualsUtil.areEqual(this, obj, StrataDefinitions.strataGroupByField);
        }
        public int hashCode() {
            return StructEqualsUtil.computeHashCode(this, StrataDefinitions.strataGroupByField);
        }
        public String toString() {
            return StructEqualsUtil.convertToString(this, StrataDefinitions.strataGroupByField);
        }
    }

    /**
     * 
     * <p>
     * This operation creates a new Query id.
     */
    public StrataQueryId generateQueryId();

    /**
     * 
     * <p>
     * This operation cancels the query
     */
    public void cancelQuery(
        StrataQueryId id
    );

    /**
     * 
     * <p>
     * This operation returns a list of running queries
     */
    public List<StrataQueryStatus> listQueries();

    /**
     * 
     * <p>
     * This operation performs a PIQL query against the server and returns all
     * messages for the query that can be returned within the specified limit.
     */
    public StrataQueryResult piqlQuery(
        String queryStr,
        Long startTimestamp,
        Long endTimestamp,
        Long limit,
        StrataQueryId id
    );

    /**
     * 
     * <p>
     * This operation performs a message query against the server and returns all
     * messages for the query that can be returned within the specified limit.
     */
    public StrataQueryResult messageQuery(
        String queryStr,
        Long startTimestamp,
        Long endTimestamp,
        Long offset,
        Long limit,
        Long maxNumScans,
        StrataQueryConstraints constraints,
        StrataQueryId id
    );

    /**
     * 
     * <p>
     * This operation gets more results for some prior base query that returned
     * moreIncrementalResults as true.
     */
    public StrataQueryResult incrementalMessageQuery(
        StrataQueryRoutingId id,
        Long limit
    );

    /**
     * 
     * <p>
     * This operation gets an aggregation query against the server and returns
     * aggregation results for the query that can be returned within the
     * specified limit.
     */
    public StrataQueryResult aggregationQuery(
        String queryStr,
        Long startTimestamp,
        Long endTimestamp,
        Long limit,
        StrataQueryConstraints constraints,
        List<StrataGroupByField> groupByFields,
        Boolean delta,
        Long numResults,
        StrataAggregationFunction function,
        String functionField,
        Long step,
        StrataQueryId id
    );

    /**
     * 
     * <p>
     * This operation gets more results for some prior base query that returned
     * moreIncrementalResults as true.
     */
    public StrataQueryResult incrementalAggregationQuery(
        StrataQueryRoutingId id,
        Long limit
    );

    /**
     * 
     * <p>
     * This operation inserts the specified set of log messages to server
     */
    public void indexMessages(
        List<StrataMessage> messages,
        String tag
    );

    /**
     * 
     * <p>
     * This operation returns the message with the given id.
     */
    public StrataMessage getMessage(
        StrataMessageId id
    );

    /**
     * 
     * <p>
     * This operation forces work Queue to be empty
     */
    public boolean flushIndex(
        Long timeoutMicrosec
    );

    /**
     * 
     * <p>
     * Get current configuration of the service
     */
    public String getConfig();

    /**
     * 
     * <p>
     * Get default configuration of the service
     */
    public String getDefaultConfig();

    /**
     * 
     * <p>
     * Override current configuration of the service and restart service
     */
    public void setConfig(
        String config
    );

    /**
     * 
     * <p>
     * Get strata versiong info
     */
    public StrataVersionInfo getVersion();
}
