/*
 * Puts the four arguments into a HashSet, so duplicates collapse; asSet(1, 1, 2, 3) returns three
 * elements.
 */
package com.vmware.loginsight.piql.plugins;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class Test1 {
    public Set<Object> asSet(Object v1, Object v2, Object v3, Object v4) {
        return new HashSet<Object>(Arrays.asList(v1, v2, v3, v4));
    }
}
