/*
 * Feeds one node's reply, holding a single "100%" suggestion with count 2, into an aggregator
 * built for a "100%" text request. It then asks for a partial-failure response and checks that the
 * one result survives and is flagged incomplete.
 */
package com.vmware.loginsight.analytics.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.analytics.AutoCompleteFieldRequest;
import com.vmware.loginsight.analytics.AutoCompleteFieldResult;
import com.vmware.loginsight.analytics.AutoCompleteFieldResults;

import java.util.Collections;

import org.junit.Test;

public class AutoCompleteFieldResponseAggregatorTest {

    @Test
    public void returnsPartialResultsForTextWithPercentSign() {
        AutoCompleteFieldResponseAggregator aggregator = new AutoCompleteFieldResponseAggregator(
                new AutoCompleteFieldRequest("text", "100%", true, 10, 1000L));
        aggregator.aggregateNodeResponse("node1", new AutoCompleteFieldResults(
                Collections.singletonList(new AutoCompleteFieldResult("100%", 2)), false));

        AutoCompleteFieldResults r = aggregator.getPartialFailureResponse(1, 2);
        assertEquals(1, r.getResultsSize());
        assertTrue(r.isIncompleteResults());
    }
}
