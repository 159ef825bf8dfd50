package com.vmware.admin;

import com.vmware.vapi.bindings.type.Type;

import java.util.Map;

/**
 * Definition of required data structures for the <code>admin</code>
 * package.
 *
 */
public class StructDefinitions {

    static {
        Map<String, Type> fields = null;
    }
}
