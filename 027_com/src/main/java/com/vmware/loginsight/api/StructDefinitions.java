/*
 * Holds the runtime type descriptors for three field-less error structs, each a StructType that
 * pairs a wire name with its Java binding class. Each descriptor is built in its own static block,
 * so all three are set once the class initializes.
 */
package com.vmware.loginsight.api;

import com.vmware.vapi.bindings.type.StructType;
import com.vmware.vapi.bindings.type.Type;

import java.util.HashMap;
import java.util.Map;

public class StructDefinitions {
    public static StructType invalidRequest;
    static {
        // fields starts empty and is never filled, so invalidRequest describes a struct with no
        // fields.
        Map<String, Type> fields = null;
        fields = new HashMap<String, Type>();
        invalidRequest = new StructType("com.vmware.loginsight.api.invalid_request", fields, InvalidRequest.class);
    }
    public static StructType timedOut;
    static {
        Map<String, Type> fields = null;
        fields = new HashMap<String, Type>();
        timedOut = new StructType("com.vmware.loginsight.api.timed_out", fields, TimedOut.class);
    }
    public static StructType internalServerError;
    static {
        Map<String, Type> fields = null;
        fields = new HashMap<String, Type>();
        internalServerError = new StructType("com.vmware.loginsight.api.internal_server_error", fields, InternalServerError.class);
    }
}
