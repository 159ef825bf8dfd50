package com.vmware.vapi.bindings.convert.impl;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.Message;
import com.vmware.vapi.MessageFactory;
import com.vmware.vapi.bindings.Structure;
import com.vmware.vapi.bindings.convert.StructConverter;
import com.vmware.vapi.bindings.type.StructType;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

/**
 * {@link StructConverter} implementation converting from {@link StructType}
 * to {@link Structure}.
 */
public final class JavaClassStructConverter implements StructConverter {

    /**
     * Shared by the builder and the browser for failure logging.
     */
    private static final Logger logger = Logger.getLogger(JavaClassStructConverter.class);

    @Override
    public BindingBuilder getBindingBuilder(StructType type) {
        return new BindingBuilderImpl(type);
    }

    @Override
    public BindingBrowser getBindingBrowser(StructType type, Object structBinding) {
        Structure struct = ConvertUtil.narrowType(structBinding, Structure.class);
        return new BindingBrowserImpl(type, struct);
    }

    /**
     * Builds a struct by creating an empty instance of the binding class and then filling it one
     * field at a time through its public setters.
     */
    private static class BindingBuilderImpl implements BindingBuilder {
        private Structure struct;

        public BindingBuilderImpl(StructType structType) {
            Class<? extends Structure> structClass = getStructClass(structType);
            try {
                // Needs an accessible no-argument constructor. Any failure becomes a
                // CoreException, including an exception thrown by that constructor.
                this.struct = structClass.newInstance();
            } catch (Exception ex) {
                Message message = MessageFactory.getMessage(
                        "vapi.bindings.structbinding.struct.ctor.error",
                        structType.getName(), structClass.getCanonicalName());
                logger.error(message.toString());
                throw new CoreException(message, ex);
            }
        }

        @Override
        public void setField(String fieldName, Object fieldValue) {
            Class<? extends Structure> structClass = struct.getClass();
            String setterName = getSetterName(fieldName);
            Method setter = getSetter(setterName, structClass);
            try {
                // A value of the wrong type, or null for a primitive parameter, raises
                // IllegalArgumentException. An exception thrown by the setter arrives wrapped in
                // InvocationTargetException. Both are caught below.
                setter.invoke(struct, fieldValue);
            } catch (Exception ex) {
                // A null value has no class, so the message reports "null" instead.
                String fieldValueClass = fieldValue != null
                        ? fieldValue.getClass().getCanonicalName() : "null";
                Message msg = MessageFactory.getMessage(
                        "vapi.bindings.structbinding.struct.set.field.error",
                        setterName, structClass.getCanonicalName(), fieldValueClass);
                logger.error(msg.toString(), ex);
                throw new CoreException(msg, ex);
            }
        }

        @Override
        public Object build() {
            return this.struct;
        }

    }

    /**
     * Reads the fields of an existing struct through its public no-argument getters.
     */
    private static class BindingBrowserImpl implements BindingBrowser {
        private Structure struct;

        public BindingBrowserImpl(StructType structType, Structure struct) {
            Class<? extends Structure> expectedClass = getStructClass(structType);
            // Instances of subclasses of the expected class pass this check.
            if (!expectedClass.isInstance(struct)) {
                throw new CoreException(
                        "vapi.bindings.structbinding.unexpected.binding.class",
                        expectedClass.getCanonicalName(),
                        structType.getName(),
                        struct.getClass().getCanonicalName());
            }
            this.struct = struct;
        }

        @Override
        public Object getField(String fieldName) {
            Class<? extends Structure> structClass = struct.getClass();
            String getterName = getGetterName(fieldName);
            Method getter;
            try {
                // getMethod finds only public methods that take no arguments, inherited ones
                // included.
                getter = structClass.getMethod(getterName);
            } catch (NoSuchMethodException ex) {
                Message msg = MessageFactory.getMessage(
                        "vapi.bindings.structbinding.struct.missing.getter",
                        getterName, structClass.getCanonicalName());
                logger.error(msg.toString(), ex);
                throw new CoreException(msg, ex);
            }
            try {
                return getter.invoke(struct);
            } catch (Exception ex) {
                Message msg = MessageFactory.getMessage(
                        "vapi.bindings.structbinding.struct.getter.error",
                        getterName, structClass.getCanonicalName());
                logger.error(msg.toString(), ex);
                throw new CoreException(msg, ex);
            }
        }
    }

    /**
     * Upper-cases only the first character, so "name" becomes "Name". Null, empty and already
     * capitalised strings come back unchanged.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() < 1) {
            return s;
        }
        char firstChar = s.charAt(0);
        if (Character.isUpperCase(firstChar)) {
            return s;
        }
        return Character.toUpperCase(firstChar) + s.substring(1);
    }

    /**
     * Splits on underscores and capitalises each piece, so "ip_address" becomes "IpAddress".
     * Doubled or leading underscores yield empty pieces that add nothing, so "_a__b" becomes "AB".
     * split also drops trailing empty pieces.
     */
    private static String underscoreToCamelCase(String s) {
        if (s == null || s.length() < 1) {
            return s;
        }
        String[] words = s.split("_");
        StringBuilder builder = new StringBuilder(s.length());
        for (String w : words) {
            builder.append(capitalize(w));
        }
        return builder.toString();
    }

    /**
     * Return {@link Method} for setting the specified field value in the
     * {@link Structure} with the specified {@link Structure} class
     *
     * @param setterName Name of the setter method to look up
     * @param structClass Type of the {@link Structure} class
     * @return the {@link Method} for the specified field
     */
    private static Method getSetter(
            String setterName,
            Class<? extends Structure> structClass) {
        // The first public method whose name matches is taken. Parameter types are not compared,
        // and getMethods() returns methods in no fixed order.
        for (Method m : structClass.getMethods()) {
            if (m.getName().equals(setterName)) {
                return m;
            }
        }
        throw new CoreException(
                "vapi.bindings.structbinding.struct.missing.setter",
                setterName, structClass.getCanonicalName());
    }

    /**
     * Return the setter method name used by the binding library to set a
     * field in the structure.
     *
     * @param fieldName VMODL name of the field
     * @return name of the setter method used to set the field
     */
    public static String getSetterName(String fieldName) {
        // For example, field "ip_address" gives "setIpAddress".
        return "set" + underscoreToCamelCase(fieldName);
    }

    /**
     * Return the getter method name used by the binding library to get a
     * field in the structure.
     *
     * @param fieldName VMODL name of the field
     * @return name of the getter method used to get the field
     */
    public static String getGetterName(String fieldName) {
        // Handle class field name separately because
        // getClass() is already defined by java.lang.Object.
        if ("class".equals(fieldName) || "Class".equals(fieldName)) {
            return "get_Class";
        }
        // For example, field "ip_address" gives "getIpAddress".
        return "get" + underscoreToCamelCase(fieldName);
    }

    /**
     * Return the {@link Structure} class for the given {@link StructType}
     *
     * @param structType Type of the structure
     * @return {@link Structure} class for the given {@link StructType}
     */
    private static Class<? extends Structure> getStructClass(StructType structType) {
        // The binding class must implement Structure. This check is what makes the unchecked cast
        // below sound.
        if (!Structure.class.isAssignableFrom(structType.getBindingClass())) {
            Message message = MessageFactory.getMessage(
                    "vapi.bindings.structbinding.inconsistent.type.info",
                    structType.getBindingClass().getCanonicalName());
            logger.error(message.toString());
            throw new CoreException(message);
        }

        @SuppressWarnings("unchecked")
        Class<? extends Structure> structClass = (Class<? extends Structure>)structType.getBindingClass();
        return structClass;
    }
}
