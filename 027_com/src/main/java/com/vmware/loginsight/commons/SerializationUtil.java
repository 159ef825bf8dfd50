/*
 * Reads one serialized object from a stream through Commons IO's ValidatingObjectInputStream,
 * which rejects any class that has not been accepted, and returns it cast to the expected type.
 * Read and class errors are rethrown as an unchecked SerializationException.
 */
package com.vmware.loginsight.commons;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.io.serialization.ValidatingObjectInputStream;
import org.apache.commons.lang3.SerializationException;

public class SerializationUtil {

    /**
     * Deserializes an object using {@link ValidatingObjectInputStream}
     * that only allows deserialization of objects of the specified class.
     *
     * @param requestClass Class defining object structure
     * @param inputStream A stream carrying the serialized object
     * @return Deserialized object
     */
    public static <T> T deserializeSecure(final Class<T> requestClass, InputStream inputStream) {
        if (inputStream == null) {
            throw new IllegalArgumentException("The InputStream must not be null");
        }
        // try-with-resources closes the object stream, which also closes the caller's inputStream,
        // so the stream cannot be reused afterwards.
        try (final ValidatingObjectInputStream in = new ValidatingObjectInputStream(inputStream)) {
            // Only this exact class is accepted; every other class found in the stream is rejected
            // with an InvalidClassException, which is an IOException and so is wrapped below.
            in.accept(requestClass);
            return requestClass.cast(in.readObject());
        } catch (ClassNotFoundException | IOException exception) {
            throw new SerializationException(exception);
        }
    }

    /**
     * Deserializes an object using {@link ValidatingObjectInputStream}
     * that only allows deserialization of objects of the specified classes.
     *
     * @param expectedClass Classes defining object structure
     * @param inputStream A stream carrying the serialized object
     * @param acceptedClassNames Names of accepted classes, providing and alternative
     *                           way to specify allowed class types
     * @return Deserialized object
     */
    public static <T> T deserializeSecure(Class<T>[] expectedClass, InputStream inputStream, String[] acceptedClassNames) {
        if (inputStream == null) {
            throw new IllegalArgumentException("The InputStream must not be null");
        }
        try (final ValidatingObjectInputStream in = new ValidatingObjectInputStream(inputStream)) {
            // Null entries in either array are skipped, and a null array simply adds nothing to
            // the accepted set.
            if (expectedClass != null) {
                Arrays.stream(expectedClass)
                        .filter(Objects::nonNull)
                        .forEach(in::accept);
            }
            if (acceptedClassNames != null) {
                Arrays.stream(acceptedClassNames)
                        .filter(Objects::nonNull)
                        .forEach(in::accept);
            }
            // The result is always cast to the first expected class. The array must therefore be
            // non-null and non-empty, and an object of another accepted class fails with a
            // ClassCastException that is not wrapped.
            return expectedClass[0].cast(in.readObject());
        } catch (ClassNotFoundException | IOException exception) {
            throw new SerializationException(exception);
        }
    }
}
