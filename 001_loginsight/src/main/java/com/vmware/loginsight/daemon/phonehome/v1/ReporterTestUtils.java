/*
 * Shared assertion messages for reporter tests, plus a helper that joins strings with a comma and
 * space. For example, a and b give "a, b", and an empty collection gives an empty string.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import java.util.Collection;
import java.util.StringJoiner;

public class ReporterTestUtils {
    public static final String INCURRECT_ACTUAL_RESULT = "incorrect actual result";
    public static final String WRONG_RESULT_SIZE = "wrong result size";
    public static final String WRONG_ENDPOINT_TYPE = "wrong End Point Type";

    public static String getExpectedValues(Collection<String> lst) {
        StringJoiner stringJoiner = new StringJoiner(", ");

        for (String s : lst) {
            stringJoiner.add(s);
        }

        return stringJoiner.toString();
    }
}
