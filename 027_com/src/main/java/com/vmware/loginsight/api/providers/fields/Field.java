/*
 * Wraps a FacetingField for JSON output. Jackson-annotated getters expose the wrapped field's
 * display name, namespace, type as text, internal name and extracted flag, while the wrapped
 * object itself is ignored and transient. The isStatic flag is kept beside it but carries no
 * output annotation. Ordering, equality and hashing all delegate to the wrapped field, so two
 * wrappers that differ only in isStatic compare and hash as equal.
 */
package com.vmware.loginsight.api.providers.fields;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.loginsight.commons.web.FacetingField;

import java.io.Serializable;

public class Field implements Comparable<Field>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Excluded from both Java serialization and JSON. Its values reach output only through the
     * annotated getters below.
     */
    @JsonIgnore
    private final transient FacetingField field;
    private final boolean isStatic;

    public Field(FacetingField field, boolean isStatic) {
        this.field = field;
        this.isStatic = isStatic;
    }

    @JsonProperty
    public String getDisplayName() {
        return field.getDisplayName();
    }

    @JsonProperty
    public String getDisplayNamespace() {
        return field.getDisplayNamespace();
    }

    @JsonProperty
    public String getFieldType() {
        return field.getFieldType().toString();
    }

    @JsonProperty
    public String getInternalName() {
        return field.getInternalName();
    }

    @JsonProperty
    public boolean isExtracted() {
        return field.getIsExtracted();
    }

    public boolean isStatic() {
        return isStatic;
    }

    @Override
    public int compareTo(Field other) {
        return field.compareTo(other.field);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Field)) {
            return false;
        }
        return field.equals(((Field) o).field);
    }

    @Override
    public int hashCode() {
        return field.hashCode();
    }
}
