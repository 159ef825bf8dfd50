// Stand-in for com.vmware.vapi.data.builtin.DataValueMap, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data.builtin;

import com.vmware.vapi.data.DataDefinition;
import com.vmware.vapi.data.DataValue;
import com.vmware.vapi.data.ListDefinition;
import com.vmware.vapi.data.ListValue;
import com.vmware.vapi.data.StructDefinition;
import com.vmware.vapi.data.StructValue;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map of data values, carried as a structure "map" whose field "entries" lists
 * "map_entry" structures of a key and a value.
 */
public class DataValueMap extends LinkedHashMap<DataValue, DataValue> {
    private static final long serialVersionUID = 1L;
    private static final String MAP = "map";
    private static final String ENTRY = "map_entry";
    private static final String ENTRIES = "entries";

    private final DataDefinition keyDefinition;
    private final DataDefinition valueDefinition;

    public DataValueMap(DataDefinition keyDefinition, DataDefinition valueDefinition) {
        this.keyDefinition = keyDefinition;
        this.valueDefinition = valueDefinition;
    }

    public static DataValueMap fromStruct(StructValue struct, DataDefinition keyDefinition,
            DataDefinition valueDefinition) {
        DataValueMap map = new DataValueMap(keyDefinition, valueDefinition);
        for (DataValue entry : struct.getList(ENTRIES)) {
            StructValue e = (StructValue) entry;
            map.put(e.getField("key"), e.getField("value"));
        }
        return map;
    }

    public StructDefinition getDefinition() {
        Map<String, DataDefinition> entry = new LinkedHashMap<String, DataDefinition>();
        entry.put("key", keyDefinition);
        entry.put("value", valueDefinition);
        Map<String, DataDefinition> fields = new LinkedHashMap<String, DataDefinition>();
        fields.put(ENTRIES, new ListDefinition(new StructDefinition(ENTRY, entry)));
        return new StructDefinition(MAP, fields);
    }

    public StructValue getDataValue() {
        ListValue entries = new ListValue();
        for (Map.Entry<DataValue, DataValue> e : entrySet()) {
            StructValue entry = new StructValue(ENTRY);
            entry.setField("key", e.getKey());
            entry.setField("value", e.getValue());
            entries.add(entry);
        }
        StructValue struct = new StructValue(MAP);
        struct.setField(ENTRIES, entries);
        return struct;
    }
}
