/*
 * Converts vAPI DataDefinition trees to ProtoBufDefinition messages and back, recursing through
 * list, optional and struct definitions. Every pb definition carries a type tag, and only
 * structure, list and optional also carry a nested definition. The other types are rebuilt on the
 * way in from their singleton instances. On the way out, a missing element or field type is logged
 * and replaced by the string definition. On the way in, an unrecognized pb type is logged and
 * decodes to null.
 */
package com.vmware.vapi.protocol.protobuf;

import com.vmware.vapi.data.BlobDefinition;
import com.vmware.vapi.data.BooleanDefinition;
import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataType;
import com.vmware.vapi.data.DoubleDefinition;
import com.vmware.vapi.data.IntegerDefinition;
import com.vmware.vapi.data.ListDefinition;
import com.vmware.vapi.data.OpaqueDefinition;
import com.vmware.vapi.data.OptionalDefinition;
import com.vmware.vapi.data.SecretDefinition;
import com.vmware.vapi.data.StringDefinition;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.VoidDefinition;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

// Specializes in data type conversion.  This only handles conversion
// to and from DataDefinition type variants.

public class ProtoBufDefinitionConvert
{
    static Logger logger = Logger.getLogger(ProtoBufDefinitionConvert.class);
    /**
     * Takes a subclass of DataDefinition from vAPI and converts it to the
     * equivalent type in its protocol buffer representation.
     */
    public static ProtoBufDefinition.Definition convert(final DataDefinition vapi)
    {
        ProtoBufDefinition.Definition.Builder builder = ProtoBufDefinition.Definition.newBuilder();

        // The type tag is set for every definition, and the branch below adds a nested part only
        // for the three composite types. For example, an integer definition becomes a message
        // holding just its type.
        builder.setType(ProtoBufValueConvert.convert(vapi.getType()));

        if (vapi.getType() == DataType.STRUCTURE) {
            builder.setStructDef(convert((StructDefinition)vapi));
        } else if (vapi.getType() == DataType.LIST) {
            builder.setListDef(convert((ListDefinition)vapi));
        } else if (vapi.getType() == DataType.OPTIONAL) {
            builder.setOptionalDef(convert((OptionalDefinition)vapi));
        }

        return builder.build();
    }

    /**
     * Takes the protocol buffer representation of a DataDefinition and converts
     * it to its equivalent, as a vAPI variant.
     */
    public static DataDefinition convert(final ProtoBufDefinition.Definition pb)
    {
        ProtoBufDataValue.DataType pbType = pb.getType();


        // Leaf types map to shared singleton definitions, and composite types recurse into their
        // nested message. For example, a list of optional strings decodes as
        // ListDefinition(OptionalDefinition(StringDefinition)).
        if (pbType == ProtoBufDataValue.DataType.INTEGER) {
            return IntegerDefinition.getInstance();
        }
        else if (pbType == ProtoBufDataValue.DataType.DOUBLE) {
            return DoubleDefinition.getInstance();
        }
        else if (pbType == ProtoBufDataValue.DataType.BOOLEAN) {
            return BooleanDefinition.getInstance();
        }
        else if (pbType == ProtoBufDataValue.DataType.STRING) {
            return StringDefinition.getInstance();
        }
        else if (pbType == ProtoBufDataValue.DataType.SECRET) {
            return SecretDefinition.getInstance();
        }
        else if (pbType == ProtoBufDataValue.DataType.BLOB) {
            return BlobDefinition.getInstance();
        }
        else if (pbType == ProtoBufDataValue.DataType.LIST) {
            return convert(pb.getListDef());
        }
        else if (pbType == ProtoBufDataValue.DataType.STRUCTURE) {
            return convert(pb.getStructDef());
        }
        else if (pbType == ProtoBufDataValue.DataType.OPTIONAL) {
            return convert(pb.getOptionalDef());
        }
        else if (pbType == ProtoBufDataValue.DataType.VOID) {
            return VoidDefinition.getInstance();
        }
        else if (pbType == ProtoBufDataValue.DataType.OPAQUE) {
            return OpaqueDefinition.getInstance();
        }

        // Reached only when the type matched none of the branches above; the caller then receives
        // null.
        logger.error("Unknown type in Protobuf convert");

        return null;
    }

    public static ListDefinition convert(final ProtoBufDefinition.ListDefinition pb)
    {
        // The element type is decoded through the general converter, so nesting of any depth
        // recurses back through it.
        return new ListDefinition(convert(pb.getElementType()));
    }

    public static ProtoBufDefinition.ListDefinition convert(final ListDefinition vapi)
    {
        ProtoBufDefinition.ListDefinition.Builder builder = ProtoBufDefinition.ListDefinition.newBuilder();
        builder.setElementType(convert(vapi.getElementType()));
        return builder.build();
    }

    public static OptionalDefinition convert(final ProtoBufDefinition.OptionalDefinition pb)
    {
        return new OptionalDefinition(convert(pb.getElementType())); 
    }

    public static ProtoBufDefinition.OptionalDefinition convert(final OptionalDefinition vapi)
    {
        ProtoBufDefinition.OptionalDefinition.Builder builder = ProtoBufDefinition.OptionalDefinition.newBuilder();
        // An optional without an element type is logged and encoded as an optional string, so the
        // pb message always has an element type.
        if (vapi.getElementType() != null) {
            builder.setElementType(convert(vapi.getElementType()));
        } else {
            logger.error("Got an option def with no element type");
            builder.setElementType(convert(StringDefinition.getInstance()));
        }
        return builder.build();
    }

    public static StructDefinition convert(final ProtoBufDefinition.StructDefinition pb)
    {
        // Fields are gathered into a HashMap keyed by name, so if the pb struct lists the same
        // name twice, the later type wins. For example, fields a:integer then a:string give one
        // field a of type string.
        Map<String, DataDefinition> fields = new HashMap<>();
        for (ProtoBufDefinition.StructDefinition.StructField field : pb.getFieldsList()) {
            fields.put(field.getName(), convert(field.getType()));
        }
        return new StructDefinition(pb.getName(), fields);
    }

    public static ProtoBufDefinition.StructDefinition convert(final StructDefinition vapi)
    {
        ProtoBufDefinition.StructDefinition.Builder builder = ProtoBufDefinition.StructDefinition.newBuilder();
        // One field builder is reused across all fields and cleared after each add, so a field's
        // name and type never carry into the next one.
        ProtoBufDefinition.StructDefinition.StructField.Builder fieldBuilder = ProtoBufDefinition.StructDefinition.StructField.newBuilder();
        builder.setName(vapi.getName());
        DataDefinition curr;

        for (String field : vapi.getFieldNames()) {
            curr = vapi.getField(field);
            fieldBuilder.setName(field);
            // A field with no type is logged and encoded as a string field, so each named field
            // still appears in the pb struct.
            if (curr == null) {
                logger.error("Got an invalid entry in a struct.  The field " + field + " has no type");
                fieldBuilder.setType(convert(StringDefinition.getInstance()));
            } else {
                fieldBuilder.setType(convert(curr));
            }
            builder.addFields(fieldBuilder.build());
            fieldBuilder.clear();
        }

        return builder.build();
    }
}
