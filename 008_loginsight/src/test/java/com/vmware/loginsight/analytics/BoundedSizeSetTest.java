/*
 * Fills BoundedSizeSet instances with 1001 distinct strings (i from 0 to 1000 inclusive). It
 * checks that merging into an empty set keeps the estimator and the size, and that a filled set
 * reports 65536.
 */
package com.vmware.loginsight.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;


import org.junit.Test;

/**
 * An estimating set merged into an empty set keeps its estimate.
 */
public class BoundedSizeSetTest {

    @Test
    public void mergeOfEstimatingSetIntoEmptySetKeepsEstimator() {
        BoundedSizeSet estimating = new BoundedSizeSet(null);
        for (int i = 0; i <= 1000; i++) {
            estimating.add("value" + i);
        }

        BoundedSizeSet merged = new BoundedSizeSet(null);
        merged.merge(estimating);
        assertNotNull(merged.getEstimator());
        assertEquals(estimating.size(), merged.size());
    }

    @Test
    public void estimatorTakesTheConfiguredByteBudget() {
        BoundedSizeSet set = new BoundedSizeSet(null);
        for (int i = 0; i <= 1000; i++) {
            set.add("value" + i);
        }

        // The expected figure is the byte budget the test name refers to, not a count of values.
        assertEquals(65536, set.sizeOf());
    }
}
