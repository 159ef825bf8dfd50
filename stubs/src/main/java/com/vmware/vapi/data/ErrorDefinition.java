// Stand-in for com.vmware.vapi.data.ErrorDefinition, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Definition of an error: a structure named after the error that carries its messages. */
public class ErrorDefinition extends StructDefinition {
    public ErrorDefinition(String name) {
        this(name, messageFields());
    }

    public ErrorDefinition(String name, Map<String, DataDefinition> fields) {
        super(name, fields);
    }

    private static Map<String, DataDefinition> messageFields() {
        Map<String, DataDefinition> msg = new LinkedHashMap<String, DataDefinition>();
        msg.put("id", StringDefinition.getInstance());
        msg.put("default_message", StringDefinition.getInstance());
        msg.put("args", new ListDefinition(StringDefinition.getInstance()));
        return Collections.<String, DataDefinition>singletonMap(ErrorValue.MESSAGES,
                new ListDefinition(new StructDefinition(ErrorValue.MESSAGE_STRUCT, msg)));
    }

    @Override
    public DataType getType() {
        return DataType.ERROR;
    }
}
