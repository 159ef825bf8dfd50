/*
 * Builds flat JSON objects whose fields are all strings, for phone-home reports, and renders each
 * one as comma-separated key=value text. Subclasses fill reports by calling createData from their
 * collect step. The format method gives the text form of a finished report.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

import java.util.Iterator;
import java.util.Map;

public abstract class JsonReporter extends BasePHReporter<ObjectNode> {

    public JsonReporter() {
        super();
    }

    public JsonReporter(long interval, long delay) {
        super(interval, delay);
    }

    /**
     * Reads the arguments as alternating key, value pairs. Every key and value is stored as a
     * string, null becomes "null", and a repeated key keeps its last value.
     */
    protected ObjectNode createData(Object... pairs) {
        ObjectNode data = JsonUtils.newObject();
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(safeString(pairs[i]), safeString(pairs[i + 1]));
        }

        return data;
    }

    protected ObjectNode createData(Map<String, Object> map) {
        ObjectNode data = JsonUtils.newObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            data.put(safeString(entry.getKey()), safeString(entry.getValue()));
        }

        return data;
    }

    @Override
    protected String format(ObjectNode report) {
        final StringBuilder keyValuePairs = new StringBuilder();
        final Iterator<String> iter = report.fieldNames();

        // n counts only the fields already written, so a comma goes before every field but the
        // first, giving "a=1,b=2" with no trailing separator.
        for (int n = 0; iter.hasNext(); ) {
            if (n > 0) {
                keyValuePairs.append(",");
            }
            final String key = iter.next();
            keyValuePairs.append(key).append("=");
            // Every value was stored as text by createData, so asText returns it unchanged.
            keyValuePairs.append(report.findValue(key).asText());
            ++n;
        }

        return keyValuePairs.toString();
    }

    private String safeString(Object o) {
        return o == null ? "null" : o.toString();
    }

    @Override
    public String getReporterName() {
        return "JsonReporter";
    }
}
