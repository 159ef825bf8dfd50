package com.vmware.loginsight.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import org.junit.Test;

/**
 * Events parsed, stored in the repository and indexed by the program are found again by a PIQL
 * query with a filter, a group-by and an aggregate.
 */
public class LogSearcherQueryTest extends LogSearcherTestBase {

    @Test
    public void countsFilteredEventsPerGroup() throws Exception {
        indexAndRefresh("(Field0=alpha) disk error one", "(Field0=alpha) disk error two",
                "(Field0=beta) disk error three", "(Field0=beta) all fine");

        SearchResults r = query("SELECT COUNT(m) FROM text:\"error\" AS m GROUP BY m.field0");
        assertGroupKeys(r, "alpha", "beta");
        assertEquals(2, getCountByGroup(r, "text", "alpha"));
        assertEquals(1, getCountByGroup(r, "text", "beta"));
    }

    @Test
    public void runsNegatedVersionComparison() throws Exception {
        indexAndRefresh("(Field0=alpha) disk error one", "(Field0=beta) disk error two");

        SearchResults r = runQueryWithErrorCheck(
                "SELECT COUNT(m) FROM text:\"error\" AND NOT field0 >= version(\"1.2\") AS m GROUP BY m.field0", 100);
        assertFalse(ErrorUtils.containsError(r, ErrorCode.UNKNOWN));
    }
}
