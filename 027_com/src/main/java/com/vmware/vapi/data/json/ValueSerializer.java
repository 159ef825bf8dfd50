/*
 * Converts a DataValue tree to a JSON string with a Jackson ObjectMapper and a module that has one
 * custom serializer for each concrete value class. Each serializer takes the plain content out of
 * its value and hands it back to the SerializerProvider. The provider then uses Jackson's standard
 * handling for plain objects, and this module again for any nested DataValue. The JSON shapes
 * match what ValueDeserializer reads: null for void values and unset optionals, bare scalars,
 * arrays for lists and objects for structs.
 */
package com.vmware.vapi.data.json;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.std.SerializerBase;

/**
 * Serializes a Data Value into JSON format. 
 */
public class ValueSerializer {
    /**
     * Writes JSON null, the only token visit(VoidDefinition) accepts when reading.
     */
    private static class VoidSerializer extends SerializerBase<VoidValue> {
        public VoidSerializer() {
            super(VoidValue.class);
        }

        @Override
        public void serialize(VoidValue value, JsonGenerator jgen,
                              SerializerProvider provider)
                throws IOException, JsonProcessingException {
            provider.defaultSerializeNull(jgen);
        }
    }

    private static class BooleanSerializer extends SerializerBase<BooleanValue> {
        public BooleanSerializer() {
            super(BooleanValue.class);
        }

        @Override
        public void serialize(BooleanValue value, JsonGenerator jgen,
                              SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // Delegating the unwrapped value lets Jackson's standard serializer for that Java type
            // write it.
            provider.defaultSerializeValue(value.getValue(), jgen);
        }
    }

    private static class IntegerSerializer extends SerializerBase<IntegerValue> {
        public IntegerSerializer() {
            super(IntegerValue.class);
        }

        @Override
        public void serialize(IntegerValue value, JsonGenerator jgen,
                              SerializerProvider provider)
                throws IOException, JsonProcessingException {
            provider.defaultSerializeValue(value.getValue(), jgen);
        }
    }

    private static class DoubleSerializer extends SerializerBase<DoubleValue> {
        public DoubleSerializer() {
            super(DoubleValue.class);
        }

        @Override
        public void serialize(DoubleValue value, JsonGenerator jgen,
                              SerializerProvider provider)
                throws IOException, JsonProcessingException {
            provider.defaultSerializeValue(value.getValue(), jgen);
        }
    }

    private static class StringSerializer extends SerializerBase<StringValue> {
        public StringSerializer() {
            super(StringValue.class);
        }

        @Override
        public void serialize(StringValue value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            provider.defaultSerializeValue(value.getValue(), jgen);
        }
    }

    private static class SecretSerializer extends SerializerBase<SecretValue> {
        public SecretSerializer() {
            super(SecretValue.class);
        }

        @Override
        public void serialize(SecretValue value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // The secret's chars become a String so that it is written as an ordinary JSON string,
            // the form visit(SecretDefinition) reads back.
            provider.defaultSerializeValue(new String(value.getValue()), jgen);
        }
    }

    private static class BlobSerializer extends SerializerBase<BlobValue> {
        public BlobSerializer() {
            super(BlobValue.class);
        }
        @Override
        public void serialize(BlobValue value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // If getValue returns a byte array, Jackson writes it as a base64 string, which
            // getBinaryValue decodes on the reading side.
            provider.defaultSerializeValue(value.getValue(), jgen);
        }
    }

    private static class OptionalSerializer extends SerializerBase<OptionalValue> {
        public OptionalSerializer() {
            super(OptionalValue.class);
        }

        @Override
        public void serialize(OptionalValue value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // A set optional that holds an unset optional is also written as null, so on reading
            // both levels become a single outer unset value.
            if (value.isSet()) {
                provider.defaultSerializeValue(value.getValue(), jgen);
            } else {
                provider.defaultSerializeNull(jgen);
            }
        }
    }

    private static class ListSerializer extends SerializerBase<ListValue> {
        public ListSerializer() {
            super(ListValue.class);
        }

        @Override
        public void serialize(ListValue value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // The list's contents go back through the provider, so DataValue elements are written
            // by the serializers in this module.
            provider.defaultSerializeValue(value.getList(), jgen);
        }
    }

    private static class StructSerializer extends SerializerBase<StructValue> {
        public StructSerializer() {
            super(StructValue.class);
        }

        @Override
        public void serialize(StructValue value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException, JsonProcessingException {
            // The struct is written as whatever getFields returns; for a name-to-value map this
            // gives a JSON object keyed by field name, with each value sent back through this
            // module.
            provider.defaultSerializeValue(value.getFields(), jgen);
        }
    }

    /**
     * One shared module is built once by the static block below and registered on a new mapper for
     * each serialize call; the Version arguments only label the module.
     */
    private static SimpleModule module =
            new SimpleModule("vAPI", new Version(0, 1, 0, "alpha"));

    static {
        // addSerializer finds each serializer's target type from the class passed to its
        // SerializerBase constructor, so a class missing there would not be linked to its
        // serializer.
        module.addSerializer(new VoidSerializer());
        module.addSerializer(new BooleanSerializer());
        module.addSerializer(new IntegerSerializer());
        module.addSerializer(new DoubleSerializer());
        module.addSerializer(new StringSerializer());
        module.addSerializer(new SecretSerializer());
        module.addSerializer(new BlobSerializer());
        module.addSerializer(new OptionalSerializer());
        module.addSerializer(new ListSerializer());
        module.addSerializer(new StructSerializer());
    }

    /**
     * A new mapper is created for every call, and the module is registered before writing so that
     * DataValue subclasses resolve to the serializers above.
     */
    public String serialize(DataValue value) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        try {
            return mapper.writeValueAsString(value);
        } catch (IOException ex) {
            throw toVapiCoreException(ex);
        }
    }

    /**
     * Same wrapping as on the reading side, but with a serialize-specific message key.
     */
    private static CoreException toVapiCoreException(IOException ex) {
        return new CoreException("vapi.json.serialize.ioerror",
                                 ex.getMessage());
    }
}
