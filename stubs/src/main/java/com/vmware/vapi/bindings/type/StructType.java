// Stand-in for com.vmware.vapi.bindings.type.StructType, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.bindings.type;

import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.StructDefinition;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A named structure, its field types and the Java class it binds to. */
public class StructType implements Type {
    private final String name;
    private final Map<String, Type> fields;
    private final Class<?> bindingClass;

    public StructType(String name, Map<String, Type> fields, Class<?> bindingClass) {
        this.name = name;
        this.fields = new LinkedHashMap<String, Type>(fields);
        this.bindingClass = bindingClass;
    }

    public String getName() {
        return name;
    }

    public Type getField(String field) {
        return fields.get(field);
    }

    public Set<String> getFieldNames() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    public Class<?> getBindingClass() {
        return bindingClass;
    }

    @Override
    public StructDefinition toDataDefinition() {
        Map<String, DataDefinition> defs = new LinkedHashMap<String, DataDefinition>();
        for (Map.Entry<String, Type> field : fields.entrySet()) {
            defs.put(field.getKey(), field.getValue().toDataDefinition());
        }
        return new StructDefinition(name, defs);
    }
}
