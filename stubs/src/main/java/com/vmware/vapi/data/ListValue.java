// Stand-in for com.vmware.vapi.data.ListValue, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi.data;

import com.vmware.vapi.CoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** An ordered list of values. */
public class ListValue implements DataValue, Iterable<DataValue> {
    private final List<DataValue> list = new ArrayList<DataValue>();

    public ListValue() {
    }

    public void add(DataValue value) {
        list.add(value);
    }

    public DataValue get(int index) {
        return list.get(index);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public int size() {
        return list.size();
    }

    public List<DataValue> getList() {
        return Collections.unmodifiableList(list);
    }

    /** The elements as strings; every element must be a string value. */
    public List<String> getStringList() {
        List<String> result = new ArrayList<String>();
        for (DataValue value : list) {
            if (!(value instanceof StringValue)) {
                throw new CoreException("vapi.data.list.get.mismatch", value.getType().toString(), DataType.STRING.toString());
            }
            result.add(((StringValue) value).getValue());
        }
        return result;
    }

    @Override
    public Iterator<DataValue> iterator() {
        return getList().iterator();
    }

    @Override
    public DataType getType() {
        return DataType.LIST;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListValue && list.equals(((ListValue) o).list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        return list.toString();
    }
}
