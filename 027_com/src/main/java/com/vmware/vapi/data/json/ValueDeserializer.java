/*
 * Converts a JSON string into a DataValue by walking a DataDefinition alongside a Jackson
 * streaming parser. deserialize moves the parser onto the first token and passes it to a Visitor
 * that the definition accepts. Each visit method checks the current token against what its
 * definition kind expects, builds the matching value, stores it in the shared value field and
 * moves the parser past what it read. Optionals, lists and structs recurse through their element
 * or field definitions with the same visitor. Every error is reported as a CoreException: token
 * mismatches, unknown, duplicate or missing struct fields, opaque definitions and parser I/O
 * failures.
 */
package com.vmware.vapi.data.json;

import com.vmware.vapi.CoreException;
import com.vmware.vapi.data.BlobDefinition;
import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanDefinition;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DefinitionVisitor;
import com.vmware.vapi.data.DoubleDefinition;
import com.vmware.vapi.data.DoubleValue;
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
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Deserializes Json data into a DataValue.
 */
public class ValueDeserializer {
    /**
     * Each visit starts with the parser on the value's first token and leaves it on the token
     * after the value's last one, so a caller can call accept again right away for the next
     * sibling.
     */
    private static class Visitor implements DefinitionVisitor {
        private final JsonParser jp;
        /**
         * Holds the result of the most recent visit; nested visits overwrite it, so a container
         * must read it straight after each accept call.
         */
        private DataValue value;

        Visitor(JsonParser jp) {
            this.jp = jp;
            this.value = null;
        }

        public DataValue getValue() {
            return value;
        }

        @Override
        public void visit(VoidDefinition def) {
            checkToken(JsonToken.VALUE_NULL);
            nextToken();
            value = VoidValue.getInstance();
        }

        @Override
        public void visit(BooleanDefinition def) {
            checkToken(JsonToken.VALUE_TRUE, JsonToken.VALUE_FALSE);
            try {
                value = BooleanValue.getInstance(jp.getBooleanValue());
                jp.nextToken();
            } catch (IOException ex) {
                throw toVapiCoreException(ex);
            }
        }

        @Override
        public void visit(IntegerDefinition def) {
            checkToken(JsonToken.VALUE_NUMBER_INT);
            try {
                // Only VALUE_NUMBER_INT is accepted, so a float literal such as 3.0 is rejected as
                // a mismatch rather than truncated to 3.
                value = new IntegerValue(jp.getLongValue());
                jp.nextToken();
            } catch (IOException ex) {
                throw toVapiCoreException(ex);
            }
        }

        @Override
        public void visit(DoubleDefinition def) {
            // The reverse also holds: an integer literal such as 3 fails here even though the
            // definition is a double.
            checkToken(JsonToken.VALUE_NUMBER_FLOAT);
            try {
                value = new DoubleValue(jp.getDoubleValue());
                jp.nextToken();
            } catch (IOException ex) {
                throw toVapiCoreException(ex);
            }
        }

        @Override
        public void visit(StringDefinition def) {
            checkToken(JsonToken.VALUE_STRING);
            try {
                value = new StringValue(jp.getText());
                jp.nextToken();
            } catch (IOException ex) {
                throw toVapiCoreException(ex);
            }
        }

        @Override
        public void visit(SecretDefinition def) {
            checkToken(JsonToken.VALUE_STRING);
            try {
                // The secret's text is copied into a char array for SecretValue.
                value = new SecretValue(jp.getText().toCharArray());
                jp.nextToken();
            } catch (IOException ex) {
                throw toVapiCoreException(ex);
            }
        }

        @Override
        public void visit(BlobDefinition def) {
            checkToken(JsonToken.VALUE_STRING);
            try {
                // Jackson's getBinaryValue decodes the string token as base64, so blob content
                // arrives as base64 text.
                value = new BlobValue(jp.getBinaryValue());
                jp.nextToken();
            } catch (IOException ex) {
                throw toVapiCoreException(ex);
            }
        }

        @Override
        public void visit(OptionalDefinition def) {
            // A JSON null always gives an unset optional without visiting the element type, so for
            // an optional of an optional, null becomes the outer unset value.
            if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
                nextToken();
                value = new OptionalValue();
            } else {
                def.getElementType().accept(this);
                value = new OptionalValue(value);
            }
        }

        @Override
        public void visit(ListDefinition def) {
            checkToken(JsonToken.START_ARRAY);
            nextToken();
            ListValue listValue = new ListValue();
            // Each element visit advances the parser, so the loop ends at the closing bracket; []
            // gives an empty ListValue.
            while(jp.getCurrentToken() != JsonToken.END_ARRAY) {
                def.getElementType().accept(this);
                listValue.add(value);
            }
            this.value = listValue;
            nextToken();
        }

        @Override
        public void visit(StructDefinition def) {
            checkToken(JsonToken.START_OBJECT);
            nextToken();
            StructValue structValue = def.newInstance();
            // A copy of the names is used so that removing each field as it is seen leaves only
            // the absent ones; a repeated name is no longer in the set and fails as extra.
            Set<String> fields = new HashSet<String>(def.getFieldNames());
            while(jp.getCurrentToken() != JsonToken.END_OBJECT) {
                checkToken(JsonToken.FIELD_NAME);
                // Moves from the FIELD_NAME token onto the field's value; Jackson's getCurrentName
                // still returns the name while the parser is on that value.
                nextToken();
                String field = fieldName();
                if (!fields.contains(field)) {
                    throw new CoreException("vapi.json.deserialize.field.extra");
                }
                fields.remove(field);
                def.getField(field).accept(this);
                structValue.setField(field, this.value);
            }

            // Fields that never appeared get a default: with definition {a, b optional} and input
            // {"a":1}, b is set to an unset OptionalValue, while a missing required field throws.
            for (String field : fields) {
                DataDefinition fieldDef = def.getField(field);
                if (fieldDef instanceof OptionalDefinition) {
                    structValue.setField(field, new OptionalValue());
                } else {
                    throw new CoreException("vapi.json.deserialize.field.missing");
                }
            }
            this.value = structValue;
            nextToken();
        }

        @Override
        public void visit(OpaqueDefinition def) {
            throw new CoreException("vapi.json.deserialize.opaque");
        }

        /**
         * Passes if the current token equals any of the expected tokens, and never moves the
         * parser.
         */
        private void checkToken(JsonToken ... expectedTokens) {
            JsonToken tok = jp.getCurrentToken();
            for (JsonToken expected : expectedTokens) {
                if (tok == expected) {
                    return;
                }
            }
            throw new CoreException("vapi.json.deserialize.mismatch");
        }

        private void nextToken() {
            try {
                jp.nextToken();
            } catch (IOException ex) {
                throw toVapiCoreException(ex);
            }
        }

        private String fieldName() {
            try {
                return jp.getCurrentName();
            } catch (IOException ex) {
                throw toVapiCoreException(ex);
            }
        }
    }

    private final JsonFactory factory;

    public ValueDeserializer() {
        factory = new JsonFactory();
    }

    /**
     * The first nextToken puts the parser on the opening token the visitor expects; reading stops
     * once the value described by def is complete.
     */
    public DataValue deserialize(String json, DataDefinition def) {
        JsonParser jp;
        try {
            jp = factory.createJsonParser(json);
            jp.nextToken();
        } catch (IOException ex) {
            throw toVapiCoreException(ex);
        }
        Visitor visitor = new Visitor(jp);
        def.accept(visitor);
        return visitor.getValue();
    }

    /**
     * The CoreException carries a fixed message key plus the IOException's message text.
     */
    private static CoreException toVapiCoreException(IOException ex) {
        return new CoreException("vapi.json.deserialize.ioerror",
                                 ex.getMessage());
    }
}
