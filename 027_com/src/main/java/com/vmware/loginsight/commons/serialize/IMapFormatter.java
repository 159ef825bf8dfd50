/*
 * Contract for writing a string map to text and reading it back.
 */
package com.vmware.loginsight.commons.serialize;

import java.util.Map;

public interface IMapFormatter {
    public abstract String format(Map<String, String> keyValuePairs);

    public abstract Map<String, String> readFrom(String key);
}
