/*
 * Converts between Java enum bindings and StringValue data by constant name. fromValue looks up
 * the constant whose name equals the string and falls back to the _UNKNOWN constant, while toValue
 * emits the constant's name(). Both directions first check that the type's binding class is a Java
 * enum.
 */
package com.vmware.vapi.bindings.convert.impl;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.bindings.convert.EnumConverter;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.data.StringValue;

public class JavaEnumEnumConverter implements EnumConverter {
    /**
     * Name of the enum value which will used in the converter when an unknown
     * string value is converted to a value of an enumeration type.
     */
    public static final String ENUM_CONSTANT_UNKNOWN = "_UNKNOWN";

    @Override
    public Object fromValue(StringValue value, EnumType type) {
        Class<?> enumClass = type.getBindingClass();
        verifyBindingClass(enumClass);
        try {
            // Enum.valueOf matches names exactly and case-sensitively, so "green" does not match a
            // constant GREEN and lands in the fallback below.
            return getEnumConstant(enumClass, value.getValue());
        } catch (IllegalArgumentException e) {
            try {
                // Unrecognised strings become the _UNKNOWN constant when the enum declares one.
                // Otherwise a CoreException reports the enum class, the rejected string and the
                // missing constant name.
                return getEnumConstant(enumClass, JavaEnumEnumConverter.ENUM_CONSTANT_UNKNOWN);
            } catch (IllegalArgumentException ee) {
                throw new CoreException(MessageFactory.getMessage(
                        "vapi.bindings.typeconverter.enum.unknown.constant.missing",
                        enumClass.getCanonicalName(),
                        value.getValue(),
                        JavaEnumEnumConverter.ENUM_CONSTANT_UNKNOWN));
            }
        }
    }

    @Override
    public StringValue toValue(Object enumBinding, EnumType type) {
        verifyBindingClass(type.getBindingClass());
        // This first narrowing checks the binding against the declared enum class, and its result
        // is not kept. The second narrowing gives the Enum view whose name() is returned.
        ConvertUtil.narrowType(enumBinding, type.getBindingClass());
        Enum<?> e = ConvertUtil.narrowType(enumBinding, Enum.class);
        return new StringValue(e.name());
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object getEnumConstant(Class<?> enumClass, String constantName) {
        // The raw cast is needed because Enum.valueOf requires an enum Class. Callers run
        // verifyBindingClass first, so enumClass is an enum here.
        return Enum.valueOf((Class<Enum>)enumClass, constantName);
    }

    private void verifyBindingClass(Class<?> c) {
        if (!c.isEnum()) {
            throw new CoreException(MessageFactory.getMessage(
                    "vapi.bindings.typeconverter.enum.invalid.binding.class",
                    c.getCanonicalName()));
        }
    }
}
