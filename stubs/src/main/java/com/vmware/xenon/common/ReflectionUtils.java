// Stand-in for the Xenon service framework's ReflectionUtils (the framework is not on Maven Central):
// reads and writes a described document field.
package com.vmware.xenon.common;

public class ReflectionUtils {

    public static Object getPropertyValue(ServiceDocumentDescription.PropertyDescription pd, Object instance) {
        try {
            return pd.accessor.get(instance);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setPropertyValue(ServiceDocumentDescription.PropertyDescription pd, Object instance, Object value) {
        try {
            pd.accessor.set(instance, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
