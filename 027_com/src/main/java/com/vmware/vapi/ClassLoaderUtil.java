package com.vmware.vapi;

/**
 * Provides utility methods for handling service class loaders.
 * 
 */
public class ClassLoaderUtil {

    /**
     * Gets the {@link ClassLoader} that should be used for loading service
     * classes. The method returns the context class loader of the current thread.
     * If the context class loader is null, the method returns the
     * {@link ClassLoader} that loaded this class.
     * 
     * @return {@link ClassLoader} that should be used for service class loading.
     */
    public static ClassLoader getServiceClassLoader() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // A thread can have a null context loader. Falling back to the loader of this class gives
        // callers a usable loader in that case.
        if (classLoader == null) {
            classLoader = ClassLoaderUtil.class.getClassLoader();
        }
        return classLoader;
    }
}
