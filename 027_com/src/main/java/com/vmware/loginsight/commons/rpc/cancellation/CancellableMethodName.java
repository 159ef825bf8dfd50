/*
 * Holds a method name used as a key for cancellation policies, checked first against the service's
 * public methods.
 */
package com.vmware.loginsight.commons.rpc.cancellation;

import java.lang.reflect.Method;

/**
 * Store the method name associated with the cancellation policy.
 */
public class CancellableMethodName {
    public final String cancellableMethodName;

    /**
     * Stores the name without checking it against any service.
     */
    protected CancellableMethodName(String methodName) {
        cancellableMethodName = methodName;
    }

    public CancellableMethodName(Object service, String methodName) {
        boolean found = false;
        // getMethods lists public methods, inherited ones included, and any overload with this
        // name is enough.
        for (Method m : service.getClass().getMethods()) {
            if (methodName.equals(m.getName())) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalStateException("Cancellable method name not found: " + methodName);
        } else {
            cancellableMethodName = methodName;
        }
    }

    public String get() {
        return cancellableMethodName;
    }
}
