/*
 * Converts vAPI data values, data definitions and interface, method, provider and result metadata
 * into JSON through Jackson. Each nested serializer writes one JSON object, mostly a "type" key
 * from getType().getValue() plus keys for its kind, and hands nested members back to the
 * SerializerProvider. Struct fields, list elements and element definitions of registered types
 * therefore recurse into the matching serializer in the shared static module. The static block
 * fills that module once at class load. serialize and serializeToString each build a fresh
 * ObjectMapper, register the module and turn any IOException into a CoreException.
 */
package com.vmware.vapi.protocol.common.json;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.core.InterfaceDefinition;
import com.vmware.vapi.core.InterfaceIdentifier;
import com.vmware.vapi.core.MethodDefinition;
import com.vmware.vapi.core.MethodIdentifier;
import com.vmware.vapi.core.MethodResult;
import com.vmware.vapi.core.ProviderDefinition;
import com.vmware.vapi.data.BlobDefinition;
import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanDefinition;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleDefinition;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.ErrorDefinition;
import com.vmware.vapi.data.ErrorValue;
import com.vmware.vapi.data.IntegerDefinition;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListDefinition;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OpaqueDefinition;
import com.vmware.vapi.data.OptionalDefinition;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretDefinition;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringDefinition;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidDefinition;
import com.vmware.vapi.data.VoidValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.ser.std.SerializerBase;

/**
 * This is the JSON serializer
 */
public class JsonMsgSerializer {
    /**
     * A void value has no payload, so only the type tag is written, giving {"type": <tag>}.
     */
    private static class VoidValueSerializer
            extends SerializerBase<VoidValue> {
        public VoidValueSerializer() {
            super(VoidValue.class);
        }

        @Override
        public void serialize(
                VoidValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            // The tag goes through defaultSerializeField rather than a raw write, so whatever
            // object getValue returns is serialized by Jackson's lookup for its class.
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Writes the type tag and the raw value, for example {"type": <tag>, "value": true}; the
     * integer, double, string and blob serializers below use the same two-key shape.
     */
    private static class BooleanValueSerializer
            extends SerializerBase<BooleanValue> {
        public BooleanValueSerializer() {
            super(BooleanValue.class);
        }

        @Override
        public void serialize(
                BooleanValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            provider.defaultSerializeField(DATA_VALUE, value.getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Same type-and-value shape as the boolean serializer; the number is written by Jackson's
     * default handling for the class getValue returns.
     */
    private static class IntegerValueSerializer
            extends SerializerBase<IntegerValue> {
        public IntegerValueSerializer() {
            super(IntegerValue.class);
        }

        @Override
        public void serialize(
                IntegerValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            provider.defaultSerializeField(DATA_VALUE, value.getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Same two-key shape; the double goes to the provider's default serialization.
     */
    private static class DoubleValueSerializer
            extends SerializerBase<DoubleValue> {
        public DoubleValueSerializer() {
            super(DoubleValue.class);
        }

        @Override
        public void serialize(
                DoubleValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            provider.defaultSerializeField(DATA_VALUE, value.getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Same two-key shape; the string is escaped as JSON text by the generator.
     */
    private static class StringValueSerializer
            extends SerializerBase<StringValue> {
        public StringValueSerializer() {
            super(StringValue.class);
        }

        @Override
        public void serialize(
                StringValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            provider.defaultSerializeField(DATA_VALUE, value.getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Same two-key shape; the payload is written by Jackson's default serializer for whatever
     * getValue returns.
     */
    private static class BlobValueSerializer
            extends SerializerBase<BlobValue> {
        public BlobValueSerializer() {
            super(BlobValue.class);
        }

        @Override
        public void serialize(
                BlobValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            provider.defaultSerializeField(DATA_VALUE, value.getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Writes "set" and "value" in both cases, so a reader finds both keys either way: an unset
     * optional gives {"type": <tag>, "set": false, "value": null}.
     */
    private static class OptionalValueSerializer
            extends SerializerBase<OptionalValue> {
        public OptionalValueSerializer() {
            super(OptionalValue.class);
        }

        @Override
        public void serialize(
                OptionalValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            provider.defaultSerializeField(OPTIONAL_IS_SET, value.isSet(), jgen);
            // getValue is read only when isSet is true; otherwise an explicit null is written in
            // its place.
            if (value.isSet()) {
                provider.defaultSerializeField(DATA_VALUE, value.getValue(), jgen);
            } else {
                provider.defaultSerializeField(DATA_VALUE, null, jgen);
            }
            jgen.writeEndObject();
        }
    }

    /**
     * "value" holds getList(); the provider serializes each element, so elements whose classes are
     * registered here, such as nested lists or structs, recurse into these serializers.
     */
    private static class ListValueSerializer
            extends SerializerBase<ListValue> {
        public ListValueSerializer() {
            super(ListValue.class);
        }

        @Override
        public void serialize(
                ListValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            provider.defaultSerializeField(DATA_VALUE, value.getList(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Writes the type tag, the struct name under "name" and getFields() under "value"; the
     * provider serializes each field value in turn, so nested structs recurse.
     */
    private static class StructValueSerializer
            extends SerializerBase<StructValue> {
        public StructValueSerializer() {
            super(StructValue.class);
        }

        @Override
        public void serialize(
                StructValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            provider.defaultSerializeField(STRUCT_NAME, value.getName(), jgen);
            provider.defaultSerializeField(DATA_VALUE, value.getFields(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Same layout as the struct value serializer; ERROR_NAME is the same "name" literal as
     * STRUCT_NAME, so both kinds produce identical keys.
     */
    private static class ErrorValueSerializer
            extends SerializerBase<ErrorValue> {
        public ErrorValueSerializer() {
            super(ErrorValue.class);
        }

        @Override
        public void serialize(
                ErrorValue error,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, error.getType().getValue(), jgen);
            provider.defaultSerializeField(ERROR_NAME, error.getName(), jgen);
            provider.defaultSerializeField(DATA_VALUE, error.getFields(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Same type-and-value shape as the string serializer, with getValue written under "value".
     */
    private static class SecretValueSerializer
            extends SerializerBase<SecretValue> {
        public SecretValueSerializer() {
            super(SecretValue.class);
        }

        @Override
        public void serialize(
                SecretValue value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, value.getType().getValue(), jgen);
            provider.defaultSerializeField(DATA_VALUE, value.getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Writes "name" first, then "type", then "fields" as a map from each field name to its
     * definition; each definition is serialized by the definition serializers registered below.
     */
    private static class StructDefinitionSerializer
            extends SerializerBase<StructDefinition> {
        public StructDefinitionSerializer() {
            super(StructDefinition.class);
        }

        @Override
        public void serialize(
                StructDefinition structDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(STRUCT_NAME, structDef.getName(), jgen);
            provider.defaultSerializeField(DATA_TYPE, structDef.getType().getValue(), jgen);
            // The map is rebuilt by looking up every name from getFieldNames; HashMap does not
            // keep that order, so field order in the JSON can differ from it, and a repeated name
            // yields one entry.
            Map<String, DataDefinition> fieldMap = new HashMap<String, DataDefinition>();
            for (String fieldName : structDef.getFieldNames()) {
                fieldMap.put(fieldName, structDef.getField(fieldName));
            }
            provider.defaultSerializeField(STRUCT_FIELDS, fieldMap, jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Same layout as the struct definition serializer, with field definitions under "fields" and
     * the name under "name".
     */
    private static class ErrorDefinitionSerializer
            extends SerializerBase<ErrorDefinition> {
        public ErrorDefinitionSerializer() {
            super(ErrorDefinition.class);
        }

        @Override
        public void serialize(
                ErrorDefinition errorDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(ERROR_NAME, errorDef.getName(), jgen);
            provider.defaultSerializeField(DATA_TYPE, errorDef.getType().getValue(), jgen);
            Map<String, DataDefinition> fieldMap = new HashMap<String, DataDefinition>();
            for (String fieldName : errorDef.getFieldNames()) {
                fieldMap.put(fieldName, errorDef.getField(fieldName));
            }
            provider.defaultSerializeField(ERROR_FIELDS, fieldMap, jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Produces {"name": ..., "interfaceIdentifier": {...}}; the nested identifier goes through
     * InterfaceIdentifierSerializer, so it appears as its own {"name": ...} object.
     */
    private static class MethodIdentifierSerializer
            extends SerializerBase<MethodIdentifier> {
        public MethodIdentifierSerializer() {
            super(MethodIdentifier.class);
        }

        @Override
        public void serialize(
                MethodIdentifier value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonGenerationException {
            jgen.writeStartObject();
            provider.defaultSerializeField(STRUCT_NAME, value.getName(), jgen);
            provider.defaultSerializeField("interfaceIdentifier", value.getInterfaceIdentifier(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Input and output definitions are written in full, while errors are reduced to their names; a
     * method with no error definitions gets "errors": [].
     */
    private static class MethodDefinitionSerializer
            extends SerializerBase<MethodDefinition> {
        public MethodDefinitionSerializer() {
            super(MethodDefinition.class);
        }

        @Override
        public void serialize(
                MethodDefinition value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField("id", value.getIdentifier(), jgen);
            provider.defaultSerializeField("inputDefinition", value.getInputDefinition(), jgen);
            provider.defaultSerializeField("outputDefinition", value.getOutputDefinition(), jgen);
            // Only getName of each ErrorDefinition is kept, so the field layouts of the errors are
            // absent from a method's JSON.
            List<String> errorNames = new ArrayList<String>();
            for (ErrorDefinition errorDef : value.getErrorDefinitions()) {
                errorNames.add(errorDef.getName());
            }
            provider.defaultSerializeField("errors", errorNames, jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * A string definition has no attributes beyond its kind, so only the type tag is written; the
     * blob, boolean, double, integer, opaque, secret and void definition serializers below do the
     * same.
     */
    private static class StringDefinitionSerializer
            extends SerializerBase<StringDefinition> {
        public StringDefinitionSerializer() {
            super(StringDefinition.class);
        }

        @Override
        public void serialize(
                StringDefinition stringDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, stringDef.getType().getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Type tag only, like the string definition.
     */
    private static class BlobDefinitionSerializer
            extends SerializerBase<BlobDefinition> {
        public BlobDefinitionSerializer() {
            super(BlobDefinition.class);
        }

        @Override
        public void serialize(
                BlobDefinition blobDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, blobDef.getType().getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Type tag only, like the string definition.
     */
    private static class BooleanDefinitionSerializer
            extends SerializerBase<BooleanDefinition> {
        public BooleanDefinitionSerializer() {
            super(BooleanDefinition.class);
        }

        @Override
        public void serialize(
                BooleanDefinition boolDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, boolDef.getType().getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Type tag only, like the string definition.
     */
    private static class DoubleDefinitionSerializer
            extends SerializerBase<DoubleDefinition> {
        public DoubleDefinitionSerializer() {
            super(DoubleDefinition.class);
        }

        @Override
        public void serialize(
                DoubleDefinition doubleDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, doubleDef.getType().getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Type tag only, like the string definition.
     */
    private static class IntegerDefinitionSerializer
            extends SerializerBase<IntegerDefinition> {
        public IntegerDefinitionSerializer() {
            super(IntegerDefinition.class);
        }

        @Override
        public void serialize(
                IntegerDefinition intDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, intDef.getType().getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * "elementType" holds the element definition, serialized recursively: a list of optional
     * strings becomes {"type": <list>, "elementType": {"type": <optional>, "elementType": {"type":
     * <string>}}}.
     */
    private static class ListDefinitionSerializer
            extends SerializerBase<ListDefinition> {
        public ListDefinitionSerializer() {
            super(ListDefinition.class);
        }

        @Override
        public void serialize(
                ListDefinition listDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, listDef.getType().getValue(), jgen);
            provider.defaultSerializeField(LIST_ELEMENT_TYPE, listDef.getElementType(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Type tag only; nothing further from the opaque definition is written.
     */
    private static class OpaqueDefinitionSerializer
            extends SerializerBase<OpaqueDefinition> {
        public OpaqueDefinitionSerializer() {
            super(OpaqueDefinition.class);
        }

        @Override
        public void serialize(
                OpaqueDefinition opaqueDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, opaqueDef.getType().getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Uses the same "elementType" key as the list definition, holding the wrapped definition
     * serialized recursively.
     */
    private static class OptionalDefinitionSerializer
            extends SerializerBase<OptionalDefinition> {
        public OptionalDefinitionSerializer() {
            super(OptionalDefinition.class);
        }

        @Override
        public void serialize(
                OptionalDefinition optionalDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, optionalDef.getType().getValue(), jgen);
            provider.defaultSerializeField(OPTIONAL_ELEMENT_TYPE, optionalDef.getElementType(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Type tag only, like the string definition.
     */
    private static class SecretDefinitionSerializer
            extends SerializerBase<SecretDefinition> {
        public SecretDefinitionSerializer() {
            super(SecretDefinition.class);
        }

        @Override
        public void serialize(
                SecretDefinition secretDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, secretDef.getType().getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Type tag only, like the string definition.
     */
    private static class VoidDefinitionSerializer
            extends SerializerBase<VoidDefinition> {
        public VoidDefinitionSerializer() {
            super(VoidDefinition.class);
        }

        @Override
        public void serialize(
                VoidDefinition voidDef,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField(DATA_TYPE, voidDef.getType().getValue(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * Writes only "name", reusing the STRUCT_NAME key.
     */
    private static class InterfaceIdentifierSerializer
            extends SerializerBase<InterfaceIdentifier> {
        public InterfaceIdentifierSerializer() {
            super(InterfaceIdentifier.class);
        }

        @Override
        public void serialize(
                InterfaceIdentifier value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonGenerationException {
            jgen.writeStartObject();
            provider.defaultSerializeField(STRUCT_NAME, value.getName(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * "id" goes through InterfaceIdentifierSerializer and each entry of "methodIdentifiers"
     * through MethodIdentifierSerializer, which repeats the interface identifier inside every
     * method entry.
     */
    private static class InterfaceDefinitionSerializer
            extends SerializerBase<InterfaceDefinition> {
        public InterfaceDefinitionSerializer() {
            super(InterfaceDefinition.class);
        }

        @Override
        public void serialize(
                InterfaceDefinition value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField("id", value.getIdentifier(), jgen);
            provider.defaultSerializeField("methodIdentifiers", value.getMethodIdentifiers(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * At most one key is written: "output" when getOutput is non-null, otherwise "error" when
     * getError is non-null, and {} when both are null.
     */
    private static class MethodResultSerializer
            extends SerializerBase<MethodResult> {
        public MethodResultSerializer() {
            super(MethodResult.class);
        }

        @Override
        public void serialize(
                MethodResult methodResult,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            DataValue output = methodResult.getOutput();
            ErrorValue error = methodResult.getError();

            jgen.writeStartObject();

            // Output is checked first, so when both are non-null the error is dropped from the
            // JSON.
            if (null != output) {
                provider.defaultSerializeField(METHOD_RESULT_OUTPUT, output, jgen);
            } else if (null != error) {
                provider.defaultSerializeField(METHOD_RESULT_ERROR, error, jgen);
            }

            jgen.writeEndObject();
        }
    }

    /**
     * Writes only "id", serialized by whatever the provider finds for the identifier's class.
     */
    private static class ProviderDefinitionSerializer
            extends SerializerBase<ProviderDefinition> {
        public ProviderDefinitionSerializer() {
            super(ProviderDefinition.class);
        }

        @Override
        public void serialize(
                ProviderDefinition value,
                JsonGenerator jgen,
                SerializerProvider provider)
                        throws IOException, JsonProcessingException {
            jgen.writeStartObject();
            provider.defaultSerializeField("id", value.getIdentifier(), jgen);
            jgen.writeEndObject();
        }
    }

    /**
     * One module shared by every ObjectMapper created in serialize and serializeToString; it is
     * built once and filled by the static block below.
     */
    private static SimpleModule module
        = new SimpleModule("vAPI", new Version(0, 1, 0, "alpha"));

    static {
        // Each serializer is registered under the class it passed to SerializerBase, and Jackson
        // picks it when it meets a value of that class during serialization.
        module.addSerializer(new VoidValueSerializer());
        module.addSerializer(new BooleanValueSerializer());
        module.addSerializer(new IntegerValueSerializer());
        module.addSerializer(new DoubleValueSerializer());
        module.addSerializer(new StringValueSerializer());
        module.addSerializer(new BlobValueSerializer());
        module.addSerializer(new OptionalValueSerializer());
        module.addSerializer(new ListValueSerializer());
        module.addSerializer(new StructValueSerializer());
        module.addSerializer(new SecretValueSerializer());
        module.addSerializer(new BooleanValueSerializer());
        module.addSerializer(new ErrorValueSerializer());
        module.addSerializer(new VoidDefinitionSerializer());
        module.addSerializer(new IntegerDefinitionSerializer());
        module.addSerializer(new DoubleDefinitionSerializer());
        module.addSerializer(new StringDefinitionSerializer());
        module.addSerializer(new BlobDefinitionSerializer());
        module.addSerializer(new OptionalDefinitionSerializer());
        module.addSerializer(new ListDefinitionSerializer());
        module.addSerializer(new OpaqueDefinitionSerializer());
        module.addSerializer(new StructDefinitionSerializer());
        module.addSerializer(new SecretDefinitionSerializer());
        module.addSerializer(new BooleanDefinitionSerializer());
        module.addSerializer(new ErrorDefinitionSerializer());
        module.addSerializer(new InterfaceIdentifierSerializer());
        module.addSerializer(new InterfaceDefinitionSerializer());
        module.addSerializer(new MethodIdentifierSerializer());
        module.addSerializer(new MethodDefinitionSerializer());
        module.addSerializer(new MethodResultSerializer());
        module.addSerializer(new ProviderDefinitionSerializer());
    }

    /**
     * These are compile-time String constants, so the nested serializers and the static block can
     * use them although they are declared after both. Some share literals: both name constants are
     * "name", both element-type constants are "elementType", and both field-list constants are
     * "fields".
     */
    private static final String DATA_TYPE = "type";
    private static final String DATA_VALUE = "value";

    private static final String STRUCT_FIELDS = "fields";
    private static final String STRUCT_NAME = "name";

    private static final String ERROR_NAME = "name";
    private static final String ERROR_FIELDS = "fields";

    private static final String LIST_ELEMENT_TYPE = "elementType";

    private static final String OPTIONAL_ELEMENT_TYPE = "elementType";
    private static final String OPTIONAL_IS_SET = "set";

    /**
     * Keys of the MethodResult object; at most one of them appears per result.
     */
    private static final String METHOD_RESULT_OUTPUT = "output";
    private static final String METHOD_RESULT_ERROR = "error";

    /**
     * Serialize to byte array
     *
     * @param object
     * @return byte array
     */
    public byte[] serialize(Object object) {
        // A fresh mapper per call; registering the shared module gives it every serializer above,
        // while classes not registered fall back to Jackson's default bean serialization.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        try {
            // writeValueAsBytes encodes the JSON as UTF-8.
            return mapper.writeValueAsBytes(object);
        } catch (IOException e) {
            // Any IOException, including Jackson's generation and mapping exceptions, is rethrown
            // as a CoreException built from its message only.
            throw toVapiCoreException(e);
        }
    }

    /**
     * Serialize to string
     *
     * @param object
     * @return string representation of object
     */
    public String serializeToString(Object object) {
        // Same steps as serialize, but the JSON is returned as a String instead of bytes.
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(module);
        try {
            return mapper.writeValueAsString(object);
        } catch (IOException e) {
            throw toVapiCoreException(e);
        }
    }

    /**
     * Convert to CoreException
     *
     * @param ex
     * @return CoreException
     */
    private static CoreException toVapiCoreException(Exception ex) {
        // Only ex.getMessage() is passed on, so a null message becomes a null second argument.
        return new CoreException("Error deserializing JSON",
                ex.getMessage());
    }
}
