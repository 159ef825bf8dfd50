package com.vmware.vapi.bindings;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.data.DataValue;

/**
 * Utility class defining methods for strongly typed struct equals method.
 */
public class StructEqualsUtil {

    /**
     * {@link TypeConverter} that will be used for creating
     * {@link DataValue} representation of input {@link Structure}
     * instances.
     */
    private static final TypeConverter converter =
            new TypeConverterImpl();

    /**
     * Method for defining equals method implementation of strongly typed struct.
     *
     * @param leftStruct {@link Structure} whose
     *                    {@link DataValue} representation will be used for
     *                    equality comparison
     * @param rightStruct {@link Object} whose
     *                    {@link DataValue} representation will be used for
     *                    equality comparison
     * @throws NullPointerException if the specified {@code leftStruct} is null.
     * @return {@code true} if {@code leftStruct} is equal to
     *            {@code rightStruct}, {@code false} otherwise.
     */
    public static boolean areEqual(Structure leftStruct,
                                   Object rightStruct,
                                   StructType structType) {
        // A null receiver is rejected like a null this in equals, while a null rightStruct just
        // gives false.
        if (leftStruct == null) {
            throw new NullPointerException();
        }
        if (leftStruct == rightStruct) {
            return true;
        }
        if (rightStruct == null) {
            return false;
        }
        // Check concrete class
        if (leftStruct.getClass() != rightStruct.getClass()) {
            return false;
        }
        final DataValue leftStructValue =
                converter.convertToVapi(leftStruct, structType);
        // Both sides go through the same structType, so equality is decided by the DataValue form.
        final DataValue rightStructValue =
                converter.convertToVapi(rightStruct, structType);
        return leftStructValue.equals(rightStructValue);
    }

    /**
     * Method defining hashCode implementation of strongly typed struct.
     *
     * @param struct input {@link Structure} whose hash code needs to be computed.
     * @param structType vAPI {@link StructType} representing this struct.
     * @return the hash code value for this {@link Structure}instance.
     */
    public static int computeHashCode(Structure struct, StructType structType) {

        if (struct == null) {
            throw new NullPointerException();
        }
        final DataValue structValue =
           converter.convertToVapi(struct, structType);
        // The hash comes from the same DataValue form used by areEqual, so structs that compare
        // equal get equal hashes.
        return structValue.hashCode();
    }

    /**
     * Method defining toString implementation of strongly typed struct.
     * Used to aid the debug process when using strongly typed struct.
     *
     * @param struct {@link Structure} to convert to string
     * @param structType vAPI {@link StructType} representing this struct.
     * @throws NullPointerException if the specified {@code struct} is null.
     * @return a string representation of the {@link Structure}
     */
    public static String convertToString(Structure struct, StructType structType) {

        if (struct == null) {
            throw new NullPointerException();
        }
        final DataValue structValue =
             converter.convertToVapi(struct, structType);
        return structValue.toString();
    }
}
