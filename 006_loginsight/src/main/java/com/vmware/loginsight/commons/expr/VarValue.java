package com.vmware.loginsight.commons.expr;

/**
 * Captures value of a variable
 */
public abstract class VarValue {

    /**
     * @return string representing value type to be used in error messages
     */
    public abstract String typeStr();

    /**
     * Compares this value to another value for equality. Throws ValueError if cannot compare
     * because of type mismatch
     */
    public boolean equals(VarValue value) throws ValueError {
        // Not supported by default
        throw new ValueError("Comparison is not supported for values of type " + typeStr());
    }

    /**
     * Compares this value to another value, returning positive number if this value is greater than
     * provided value, zero if they are equal, or negative number if this is less than supplied
     * value.
     * 
     * @return positive, negative, or zero depending on comparison results
     * @throws ValueError
     *             if cannot compare because of type mismatch
     */
    public int compareTo(VarValue value) throws ValueError {
        // Not supported by default
        throw new ValueError("Comparison is not supported for values of type " + typeStr());
    }

    /**
     * Compares this value to specified expression value. The semantics differ from simple equality
     * test because wildcards supported.
     */
    public boolean matches(VarValue right) throws ValueError {
        return this.equals(right);
    }

    /**
     * Matches string value against value of this VarValue if type is string. Always returns false
     * in all other cases. Part of double-dispatch mechanism used to implement matches()
     */
    protected boolean matchesString(String leftStr) {
        return false;
    }

    /**
     * @return string representation in expression syntax
     */
    public abstract String toString();

    /**
     * @return string representation of variable value. In case of string it means no quotes around
     *         the value, etc.
     */
    public String toRawString() throws ValueError {
        throw new ValueError("Cannot convert value to string");
    }

}
