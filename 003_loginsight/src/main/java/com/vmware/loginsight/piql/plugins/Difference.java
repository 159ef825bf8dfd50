/*
 * Parses both arguments' string forms as longs and returns t1 minus t2; text that is not numeric
 * throws NumberFormatException.
 */
package com.vmware.loginsight.piql.plugins;

public class Difference {
    public Long calculate(Object t1, Object t2) {
        return Long.parseLong(t1.toString()) - Long.parseLong(t2.toString());
    }
}
