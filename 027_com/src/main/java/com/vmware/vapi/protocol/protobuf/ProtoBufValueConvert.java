package com.vmware.vapi.protocol.protobuf;

import com.google.protobuf.ByteString;
import com.vmware.vapi.data.BlobValue;
import com.vmware.vapi.data.BooleanValue;
import com.vmware.vapi.data.DataType;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.DoubleValue;
import com.vmware.vapi.data.IntegerValue;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.OptionalValue;
import com.vmware.vapi.data.SecretValue;
import com.vmware.vapi.data.StringValue;
import com.vmware.vapi.data.StructValue;
import com.vmware.vapi.data.VoidValue;

import org.apache.log4j.Logger;

/**
 * Convert an object inside the VAPI data namespace, to and from the ProtoBuf
 * generated classes inside the protobuf namespace.
 * 
 */
public class ProtoBufValueConvert {

   static Logger logger = Logger.getLogger(ProtoBufValueConvert.class);
   /**
    * Convert a VAPI DataType to a ProtoBufDataValue.DataType
    * @param vapiType
    *         The type to convert
    * @return
    *         The converted type
    */
   public static ProtoBufDataValue.DataType convert (DataType vapiType) {
      if (vapiType == DataType.INTEGER) {
         return ProtoBufDataValue.DataType.INTEGER;
      } else if (vapiType == DataType.DOUBLE) {
         return ProtoBufDataValue.DataType.DOUBLE;
      } else if (vapiType == DataType.BOOLEAN) {
         return ProtoBufDataValue.DataType.BOOLEAN;
      } else if (vapiType == DataType.STRING) {
         return ProtoBufDataValue.DataType.STRING;
      } else if (vapiType == DataType.SECRET) {
         return ProtoBufDataValue.DataType.SECRET;
      } else if (vapiType == DataType.BLOB) {
         return ProtoBufDataValue.DataType.BLOB;
      } else if (vapiType == DataType.LIST) {
         return ProtoBufDataValue.DataType.LIST;
      } else if (vapiType == DataType.STRUCTURE) {
         return ProtoBufDataValue.DataType.STRUCTURE;
      } else if (vapiType == DataType.OPTIONAL) {
         return ProtoBufDataValue.DataType.OPTIONAL;
      } else if (vapiType == DataType.VOID) {
         return ProtoBufDataValue.DataType.VOID;
      } else if (vapiType == DataType.OPAQUE) {
         return ProtoBufDataValue.DataType.OPAQUE;
      }
      return null;
   }

   /**
    * Convert a ProtoBufDataValue.DataType to a VAPI DataType
    * @param pbType
    *         The type to convert
    * @return
    *         The converted type
    */
   public static DataType convert (ProtoBufDataValue.DataType pbType) {
      if (pbType == ProtoBufDataValue.DataType.INTEGER) {
         return DataType.INTEGER;
      } else if (pbType == ProtoBufDataValue.DataType.DOUBLE) {
         return DataType.DOUBLE;
      } else if (pbType == ProtoBufDataValue.DataType.BOOLEAN) {
         return DataType.BOOLEAN;
      } else if (pbType == ProtoBufDataValue.DataType.STRING) {
         return DataType.STRING;
      } else if (pbType == ProtoBufDataValue.DataType.SECRET) {
         return DataType.SECRET;
      } else if (pbType == ProtoBufDataValue.DataType.BLOB) {
         return DataType.BLOB;
      } else if (pbType == ProtoBufDataValue.DataType.LIST) {
         return DataType.LIST;
      } else if (pbType == ProtoBufDataValue.DataType.STRUCTURE) {
         return DataType.STRUCTURE;
      } else if (pbType == ProtoBufDataValue.DataType.OPTIONAL) {
         return DataType.OPTIONAL;
      } else if (pbType == ProtoBufDataValue.DataType.VOID) {
         return DataType.VOID;
      } else if (pbType == ProtoBufDataValue.DataType.OPAQUE) {
         return DataType.OPAQUE;
      }
      return null;
   }

   /**
    * Convert a VAPI DataValue to a ProtoBufValue
    * @param vapiValue
    *         The DataValue to convert
    * @return
    *         The converted value
    */
   public static ProtoBufDataValue.DataValue convert (DataValue vapiValue) {
      ProtoBufDataValue.DataValue.Builder builder = ProtoBufDataValue.DataValue.newBuilder();
      // Set required element type
      builder.setType(convert (vapiValue.getType()));

      switch (vapiValue.getType()) {
         case INTEGER:
            IntegerValue iVal = (IntegerValue) vapiValue;
            builder.setIntegerVal(iVal.getValue());
            break;
         case DOUBLE:
            DoubleValue dVal = (DoubleValue) vapiValue;
            builder.setDoubleVal(dVal.getValue());
            break;
         case BOOLEAN:
            BooleanValue bVal = (BooleanValue) vapiValue;
            builder.setBoolVal(bVal.getValue());
            break;
         case STRING:
            StringValue sVal = (StringValue) vapiValue;
            builder.setStringVal(sVal.getValue());
            break;
         case SECRET:
            // TODO: ?! how to handle password
            SecretValue seVal = (SecretValue) vapiValue;
            builder.setSecretVal(new String(seVal.getValue()));
            break;
         case BLOB:
            BlobValue val = (BlobValue) vapiValue;
            builder.setBlobVal(ByteString.copyFrom(val.getValue()));
            break;
         case LIST:
            builder.setListVal(convert((ListValue) vapiValue));
            break;
         case STRUCTURE:
            builder.setStructVal(convert((StructValue) vapiValue));
            break;
         case OPTIONAL:
            builder.setOptionalVal(convert((OptionalValue) vapiValue));
            break;
         case VOID:
            // No value to set
            break;
         case OPAQUE:
            logger.error("Got a value with an OPAQUE data type, that shouldn't be possible");
         default:
            throw new IllegalArgumentException ("Unexpected DataValue type: " + vapiValue.getType());
      }
      return builder.build();
   }
   
   /**
    * Convert a ProtoBufValue to a VAPI value
    * @param pbValue
    *         The ProtoBufValue to convert
    * @return
    *         The converted value
    */
   public static DataValue convert (ProtoBufDataValue.DataValue pbValue) {

      // Convert accordingly to type
      switch (pbValue.getType()) {
         
         case INTEGER:
            return new IntegerValue(pbValue.getIntegerVal());
         
         case DOUBLE:
            return new DoubleValue(pbValue.getDoubleVal());
         
         case BOOLEAN:
            return BooleanValue.getInstance(pbValue.getBoolVal());
         
         case STRING:
            return new StringValue (pbValue.getStringVal());
            
         case SECRET:
            // TODO: ?! how to handle password
            return new SecretValue(pbValue.getSecretVal().toCharArray());
            
         case BLOB:
            return new BlobValue (pbValue.getBlobVal().toByteArray());
            
         case LIST:
            return convert (pbValue.getListVal());
            
         case STRUCTURE:
            return convert (pbValue.getStructVal());
            
         case OPTIONAL:
            return convert (pbValue.getOptionalVal());
            
         case VOID:
            return VoidValue.getInstance();

         default:
            throw new IllegalArgumentException ("Unexpected protobuf type: " + pbValue.getType());
      }
   }

   /**
    * Convert a VAPI StructValue to a ProtoBufDataValue.StructValue
    * @param vapiValue
    *         The StructValue to convert
    * @return
    *         The converted value
    */
   public static ProtoBufDataValue.StructValue convert (com.vmware.vapi.data.StructValue vapiValue) {

      // Initialize the return value
      ProtoBufDataValue.StructValue.Builder builder = ProtoBufDataValue.StructValue.newBuilder();
      
      // Initialize a builder for the fields to add to the return value
      ProtoBufDataValue.StructValue.StructValueEntry.Builder entryBuilder =
            ProtoBufDataValue.StructValue.StructValueEntry.newBuilder();
      
      // Set the struct name
      builder.setName(vapiValue.getName());
      
      // Loop through the fields of the VAPI StructValue
      for (String name : vapiValue.getFieldNames()) {
         // Set the field name
         entryBuilder.setField(name);
         // Set the field converted value
         entryBuilder.setValue(convert (vapiValue.getField(name)));
         // Add the converted field to the list
         builder.addFields(entryBuilder.build());
         // Clear the builder for the next field
         entryBuilder.clear();
      }
      
      return builder.build();
   }
   
   /**
    * Convert a ProtoBufValue to a VAPI StructValue
    * @param pbValue
    *         The ProtoBufValue to convert
    * @return
    *         The converted value
    */
   public static com.vmware.vapi.data.StructValue convert (ProtoBufDataValue.StructValue pbValue) {

      com.vmware.vapi.data.StructValue str = new com.vmware.vapi.data.StructValue (pbValue.getName());
      
      for (ProtoBufDataValue.StructValue.StructValueEntry entry : pbValue.getFieldsList()) {
         str.setField(entry.getField(), convert(entry.getValue()));
      }
      
      return str;
   }

   /**
    * Convert a VAPI ListValue to a ProtoBufDataValue.ListValue
    * @param vapiValue
    *         The ListValue to convert
    * @return
    *         The converted value
    */
   public static ProtoBufDataValue.ListValue convert (com.vmware.vapi.data.ListValue vapiValue) {
      
      // Initialize the return value
      ProtoBufDataValue.ListValue.Builder builder = ProtoBufDataValue.ListValue.newBuilder();
      
      // Loop through the VAPI ListValue, converting each DataValue
      for (DataValue v : vapiValue) {
         builder.addValues(convert (v));
      }
      
      return builder.build();
   }
   
   /**
    * Convert a ProtoBufValue to a VAPI ListValue
    * @param pbValue
    *         The ProtoBufValue to convert
    * @return
    *         The converted value
    */
   public static com.vmware.vapi.data.ListValue convert (ProtoBufDataValue.ListValue pbValue) {

      com.vmware.vapi.data.ListValue list = new com.vmware.vapi.data.ListValue();
      
      for (ProtoBufDataValue.DataValue entry : pbValue.getValuesList()) {
         list.add(convert(entry));
      }
      
      return list;
   }

   /**
    * Convert a VAPI OptionalValue to a ProtoBufDataValue.OptionalValue
    * @param vapiValue
    *         The OptionalValue to convert
    * @return
    *         The converted value
    */
   public static ProtoBufDataValue.OptionalValue convert (com.vmware.vapi.data.OptionalValue vapiValue) {
      // Initialize the return value
      ProtoBufDataValue.OptionalValue.Builder builder = ProtoBufDataValue.OptionalValue.newBuilder();
      
      builder.setSet(vapiValue.isSet());
      // If the input element is set, convert the value.
      if (vapiValue.isSet()) {
         builder.setValue(convert(vapiValue.getValue()));
      }
      
      return builder.build();
   }
   
   /**
    * Convert a ProtoBufValue to a VAPI OptionalValue
    * @param pbValue
    *         The ProtoBufValue to convert
    * @return
    *         The converted value
    */
   public static com.vmware.vapi.data.OptionalValue convert (ProtoBufDataValue.OptionalValue pbValue) {
      
      com.vmware.vapi.data.OptionalValue value = null;
      
      if (pbValue.getSet()) {
         value = new com.vmware.vapi.data.OptionalValue (convert(pbValue.getValue()));
      } else {
         value = new com.vmware.vapi.data.OptionalValue ();
      }
      
      return value;
   }

}
