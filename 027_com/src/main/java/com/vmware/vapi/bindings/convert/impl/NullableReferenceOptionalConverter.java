package com.vmware.vapi.bindings.convert.impl;

import com.vmware.vapi.bindings.convert.OptionalConverter;

/**
 * {@link OptionalConverter} implementation converting between
 * {@link OptionalType} and a value which is stored as a reference type.
 */
public final class NullableReferenceOptionalConverter implements OptionalConverter {

    /**
     * The binding is the element itself. Null therefore means unset, and a set optional can never
     * hold null.
     */
    @Override
    public Object getOptional(Object elementBinding) {
        return elementBinding;
    }

    @Override
    public Object getElement(Object optionalBinding) {
        return optionalBinding;
    }

    @Override
    public boolean isSet(Object optionalBinding) {
        return optionalBinding != null;
    }

}
