// Stand-in for com.vmware.vapi.bindings.TypeConverterImpl, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.bindings.convert.EnumConverter;
import com.vmware.vapi.bindings.convert.ListConverter;
import com.vmware.vapi.bindings.convert.OptionalConverter;
import com.vmware.vapi.bindings.convert.StructConverter;
import com.vmware.vapi.bindings.convert.impl.JavaClassStructConverter;
import com.vmware.vapi.bindings.convert.impl.JavaEnumEnumConverter;
import com.vmware.vapi.bindings.convert.impl.JavaUtilListListConverter;
import com.vmware.vapi.bindings.convert.impl.NullableReferenceOptionalConverter;
import com.vmware.vapi.bindings.type.BooleanType;
import com.vmware.vapi.bindings.type.DoubleType;
import com.vmware.vapi.bindings.type.EnumType;
import com.vmware.vapi.bindings.type.IntegerType;
import com.vmware.vapi.bindings.type.ListType;
import com.vmware.vapi.bindings.type.OpaqueType;
import com.vmware.vapi.bindings.type.OptionalType;
import com.vmware.vapi.bindings.type.StringType;
import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;
import com.vmware.vapi.bindings.type.TypeReference;
import com.vmware.vapi.bindings.type.VoidType;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;
import com.vmware.vapi.bindings.convert.impl.ConvertUtil;

/** Converts between Java binding objects and data values, led by the binding type. */
public class TypeConverterImpl implements TypeConverter {
    private final StructConverter structConverter;
    private final ListConverter listConverter;
    private final OptionalConverter optionalConverter;
    private final EnumConverter enumConverter;

    public TypeConverterImpl() {
        this.structConverter = new JavaClassStructConverter();
        this.listConverter = new JavaUtilListListConverter();
        this.optionalConverter = new NullableReferenceOptionalConverter();
        this.enumConverter = new JavaEnumEnumConverter();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T convertToJava(DataValue value, Type type) {
        if (value == null) {
            throw new CoreException("vapi.bindings.typeconverter.fromvalue.value.missing");
        }
        if (type == null) {
            throw new CoreException("vapi.bindings.typeconverter.fromvalue.type.missing");
        }
        return (T) toJava(value, type);
    }

    private Object toJava(DataValue value, Type type) {
        type = resolve(type);
        if (type instanceof OptionalType) {
            OptionalValue optional = ConvertUtil.narrowType(value, OptionalValue.class);
            Object element = optional.isSet()
                    ? toJava(optional.getValue(), ((OptionalType) type).getElementType()) : null;
            return optionalConverter.getOptional(element);
        }
        if (type instanceof StringType) {
            return ConvertUtil.<StringValue>narrowType(value, StringValue.class).getValue();
        }
        if (type instanceof IntegerType) {
            return ConvertUtil.<IntegerValue>narrowType(value, IntegerValue.class).getValue();
        }
        if (type instanceof DoubleType) {
            return ConvertUtil.<DoubleValue>narrowType(value, DoubleValue.class).getValue();
        }
        if (type instanceof BooleanType) {
            return ConvertUtil.<BooleanValue>narrowType(value, BooleanValue.class).getValue();
        }
        if (type instanceof VoidType) {
            return null;
        }
        if (type instanceof OpaqueType) {
            return value;
        }
        if (type instanceof EnumType) {
            return enumConverter.fromValue(ConvertUtil.<StringValue>narrowType(value, StringValue.class),
                    (EnumType) type);
        }
        if (type instanceof ListType) {
            ListConverter.BindingBuilder builder = listConverter.getBindingBuilder();
            for (DataValue element : ConvertUtil.<ListValue>narrowType(value, ListValue.class)) {
                builder.addElement(toJava(element, ((ListType) type).getElementType()));
            }
            return builder.build();
        }
        if (type instanceof StructType) {
            StructType structType = (StructType) type;
            StructValue struct = ConvertUtil.narrowType(value, StructValue.class);
            if (DataValue.class.isAssignableFrom(structType.getBindingClass())) {
                return struct;
            }
            StructConverter.BindingBuilder builder = structConverter.getBindingBuilder(structType);
            for (String field : structType.getFieldNames()) {
                Type fieldType = structType.getField(field);
                if (!struct.hasField(field)) {
                    if (fieldType instanceof OptionalType) {
                        continue;
                    }
                    throw new CoreException("vapi.data.structure.field.missing", field);
                }
                builder.setField(field, toJava(struct.getField(field), fieldType));
            }
            return builder.build();
        }
        throw new CoreException("vapi.bindings.typeconverter.unexpected.java.class",
                type.getClass().getName(), value.getClass().getName());
    }

    private static Type resolve(Type type) {
        while (type instanceof TypeReference) {
            type = ((TypeReference) type).resolve();
        }
        return type;
    }

    @Override
    public DataValue convertToVapi(Object value, Type type) {
        if (type == null) {
            throw new CoreException("vapi.bindings.typeconverter.tovalue.type.missing");
        }
        type = resolve(type);
        if (type instanceof OptionalType) {
            if (!optionalConverter.isSet(value)) {
                return new OptionalValue();
            }
            return new OptionalValue(convertToVapi(optionalConverter.getElement(value),
                    ((OptionalType) type).getElementType()));
        }
        if (type instanceof VoidType) {
            if (value != null) {
                throw new CoreException("vapi.bindings.typeconverter.voiddef.expect.null",
                        value.getClass().getCanonicalName());
            }
            return VoidValue.getInstance();
        }
        if (type instanceof StringType) {
            return new StringValue(ConvertUtil.<String>narrowType(value, String.class));
        }
        if (type instanceof IntegerType) {
            return new IntegerValue(ConvertUtil.<Number>narrowType(value, Number.class).longValue());
        }
        if (type instanceof DoubleType) {
            return new DoubleValue(ConvertUtil.<Number>narrowType(value, Number.class).doubleValue());
        }
        if (type instanceof BooleanType) {
            return BooleanValue.getInstance(ConvertUtil.<Boolean>narrowType(value, Boolean.class));
        }
        if (type instanceof OpaqueType) {
            return ConvertUtil.narrowType(value, DataValue.class);
        }
        if (type instanceof EnumType) {
            return enumConverter.toValue(value, (EnumType) type);
        }
        if (type instanceof ListType) {
            ListValue list = new ListValue();
            for (Object element : listConverter.getBindingBrowser(value)) {
                list.add(convertToVapi(element, ((ListType) type).getElementType()));
            }
            return list;
        }
        if (type instanceof StructType) {
            StructType structType = (StructType) type;
            if (value instanceof StructValue) {
                return (StructValue) value;
            }
            StructConverter.BindingBrowser browser = structConverter.getBindingBrowser(structType, value);
            StructValue struct = new StructValue(structType.getName());
            for (String field : structType.getFieldNames()) {
                struct.setField(field, convertToVapi(browser.getField(field), structType.getField(field)));
            }
            return struct;
        }
        throw new CoreException("vapi.bindings.typeconverter.unexpected.java.class",
                type.getClass().getName(), value == null ? "null" : value.getClass().getName());
    }
}
