package com.vmware.vapi.core;

import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.ErrorDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Definition of a method provided by a provider.
 */
public class MethodDefinition {
    private MethodIdentifier id;
    private DataDefinition input;
    private DataDefinition output;
    private Set<ErrorDefinition> errorDefs;
    private Map<String, ErrorDefinition> errorDefsMap;

    /**
     * Constructer of a method definition.
     *
     * @param id Method identifier
     * @param input Input data definition of the method
     * @param output Output data defintion of the method
     * @param errors List of error names
     */
    public MethodDefinition(MethodIdentifier id, DataDefinition input, DataDefinition output, Collection<String> errors) {
        // A null collection of error names yields an empty set, never null.
        this(id, input, output, toErrorDefinitions(errors));
    }

    /**
     * Constructer of a method definition.
     *
     * @param id Method identifier
     * @param input Input data definition of the method
     * @param output Output data definition of the method
     * @param errors List of error definitions
     */
    public MethodDefinition(MethodIdentifier id, DataDefinition input, DataDefinition output, Set<ErrorDefinition> errors) {
        if (id == null)
            throw new IllegalArgumentException("Method identifier is required.");

        if (input == null)
            throw new IllegalArgumentException("Data definition of the method input is required.");

        if (output == null)
            throw new IllegalArgumentException("Data definition of the method output is required.");

        // Null errors become empty immutable collections, so the getters never return null.
        if (errors == null) {
            this.errorDefs = Collections.emptySet();
            this.errorDefsMap = Collections.emptyMap();
        }
        else {
            // Copied into a new set, so later changes to the caller's set do not reach this
            // definition.
            this.errorDefs = Collections.unmodifiableSet(new HashSet<ErrorDefinition>(errors));
            // If two definitions share a name, the map keeps whichever one the set iterates last.
            this.errorDefsMap = Collections.unmodifiableMap(createErrorMap(errors));
        }

        this.id = id;
        this.input = input;
        this.output = output;
    }

    /**
     * Get the method identifier.
     *
     * @return Identifier of the method
     */
    public MethodIdentifier getIdentifier() {
        return id;
    }

    /**
     * Get the data definition of the request data.
     *
     * @return Data definition
     */
    public DataDefinition getInputDefinition() {
        return input;
    }

    /**
     * Get the data definition of the response data.
     *
     * @return Data definition
     */
    public DataDefinition getOutputDefinition() {
        return output;
    }

    /**
     * Get the enumeration of the data definitions of the error types.
     *
     * @return Set of error definitions
     */
    public Set<ErrorDefinition> getErrorDefinitions() {
        // errorDefs is already unmodifiable; wrapping it again changes nothing for callers.
        return Collections.unmodifiableSet(this.errorDefs);
    }

    /**
     * Get the definition of the given error type.
     *
     * @param errorName Name of the error
     * @return {@link com.vmware.vapi.data.ErrorDefinition}
     */
    public ErrorDefinition getErrorDefinition(String errorName) {
        // Null names are rejected explicitly, although the HashMap would accept a null lookup.
        if (errorName == null) {
            throw new NullPointerException();
        }

        // Returns null for an error name this method does not declare.
        return this.errorDefsMap.get(errorName);
    }

    /**
     * Creates a set of error definitions from a list of error names.
     *
     * @param errors List of error names
     * @return list of error definitions
     */
    private static Set<ErrorDefinition> toErrorDefinitions(Collection<String> errors) {
        Set<ErrorDefinition> result = new HashSet<ErrorDefinition>();

        if (errors == null)
            return result;

        for (String errName : errors) {
            result.add(new ErrorDefinition(errName));
        }

        return result;
    }

    /**
     * Create a name to error definition map for fast access.
     *
     * @param errorDefs List of error definitions
     * @return name to error definition map
     */
    private static Map<String, ErrorDefinition> createErrorMap(Set<ErrorDefinition> errorDefs) {
        Map<String, ErrorDefinition> errorMap = new HashMap<String, ErrorDefinition>();

        for (ErrorDefinition def : errorDefs)
            errorMap.put(def.getName(), def);

        return errorMap;
    }

    @Override
    public String toString() {
        // Every field is non-null after construction, so these toString calls cannot fail.
        return new StringBuilder()
                .append("Method id: ").append(id.toString()).append("\n")
                .append(" Input: ").append(input.toString()).append("\n")
                .append(" Output: ").append(output.toString()).append("\n")
                .append(" Errors: ").append(errorDefs.toString()).toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof MethodDefinition)) {
            return false;
        }

        MethodDefinition other = (MethodDefinition) obj;

        // The name map is left out because it is derived from the error set.
        return (getIdentifier().equals(other.getIdentifier())
                && getInputDefinition().equals(other.getInputDefinition())
                && getOutputDefinition().equals(other.getOutputDefinition())
                && getErrorDefinitions().equals(other.getErrorDefinitions()));
    }

    @Override
    public int hashCode() {
        int hash = 1;

        // Uses the same four parts as equals, so equal definitions have equal hash codes.
        hash = hash * 31 + getIdentifier().hashCode();
        hash = hash * 31 + getInputDefinition().hashCode();
        hash = hash * 31 + getOutputDefinition().hashCode();
        hash = hash * 31 + getErrorDefinitions().hashCode();

        return hash;
    }
}
