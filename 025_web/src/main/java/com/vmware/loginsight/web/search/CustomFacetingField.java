/*
 * A faceting field whose display name is the value given at construction; the internal name and,
 * when given, the field type go to FacetingField.
 */
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.commons.contentpack.ConstraintFieldType;
import com.vmware.loginsight.commons.web.FacetingField;

public class CustomFacetingField extends FacetingField {

    private final String displayName;

    public CustomFacetingField(String internalName, String displayName) {
        super(internalName);
        this.displayName = displayName;
    }

    public CustomFacetingField(String internalName, String displayName, ConstraintFieldType fieldType) {
        super(internalName, fieldType);
        this.displayName = displayName;
    }

    /**
     * Returns the stored name in place of the inherited lookup.
     */
    @Override
    public String getDisplayName() {
        return displayName;
    }
}
