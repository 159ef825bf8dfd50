package com.vmware.loginsight.commons.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used by the PI Action Framework. It knows if a field has been initialized.
 * A field that is set with the default value or by using the default constructor will be
 * determined to not be initialized.
 *
 */
public class FieldsDb {

    private Map<String, Boolean> fieldNameInitialized = new HashMap<String, Boolean>();

    /**
     * Must be called for every field.
     *
     * @param fieldName the name of the field as it appears in the Java code
     * @param isPresent whether or not the field has been initialized
     */
    public void add(String fieldName, boolean isPresent) {
        fieldNameInitialized.put(fieldName, isPresent);
    }

    /**
     * checks if the field is present by the field name
     *
     * @param fieldName name of the field as it appears in the Java code
     * @return whether the field has been initialized
     */
    public boolean isOptionPresentByField(String fieldName) {
        Boolean isPresent = fieldNameInitialized.get(fieldName);
        if (isPresent == null)
            return false;
        else
            return isPresent;
    }
}
