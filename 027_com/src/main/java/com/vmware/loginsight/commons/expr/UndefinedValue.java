/*
 * A single shared value for an undefined variable: it prints as empty text, equals only itself and
 * compares below any other value.
 */
package com.vmware.loginsight.commons.expr;

public class UndefinedValue extends VarValue {
    public static final UndefinedValue INSTANCE = new UndefinedValue();

    /**
     * The private constructor keeps INSTANCE the only object, which lets equals rely on identity.
     */
    private UndefinedValue() {
    }

    @Override
    public String typeStr() {
        return "undefined";
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    public boolean equals(VarValue value) throws ValueError {
        return this == value;
    }

    @Override
    public int compareTo(VarValue value) throws ValueError {
        return  (this == value) ? 0 : -1;
    }
}
