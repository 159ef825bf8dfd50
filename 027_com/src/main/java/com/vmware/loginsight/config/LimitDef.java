/*
 * Holds one named limit as three strings. The name is fixed once constructed, while the value and
 * reference can be replaced through their setters. The nested Builder gathers the same fields in
 * any order and hands them to the constructor, so any field never set ends up null.
 */
package com.vmware.loginsight.config;

/**
 * A named limit: its value (a non-negative int, kept as text) and a reference describing it.
 */
public class LimitDef {
    private String name;
    private String value;
    private String reference;

    public LimitDef(String name, String value, String reference) {
        this.name = name;
        this.value = value;
        this.reference = reference;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    @Override
    public String toString() {
        // Null fields appear as the text null; for example, a limit with no reference prints
        // reference=null.
        return "LimitDef [name=" + name + ", value=" + value + ", reference=" + reference + "]";
    }

    public static class Builder {
        private String name;
        private String value;
        private String reference;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder reference(String reference) {
            this.reference = reference;
            return this;
        }

        /**
         * Each call makes a new LimitDef from the builder's current fields.
         */
        public LimitDef build() {
            return new LimitDef(name, value, reference);
        }
    }
}
