/*
 * Records one event type under a bucket's uuid and parses a PIQL query that filters on that type.
 * It then checks that evaluating the query's first message expression against that single bucket
 * returns the same bucket.
 */
package com.vmware.loginsight.analytics;

import static org.junit.Assert.assertEquals;


import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.indices.IndexBucket;
import com.vmware.loginsight.piql.IPIQLExpr;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.parser.PIQLParser;

import java.util.Collections;

import org.junit.Test;

/**
 * A bucket whose recorded event types include the queried one stays a candidate.
 */
public class SchemaDiscoveryCandidateBucketSelectorTest {

    @Test
    public void keepsBucketHoldingQueriedNonVersion4EventType() {
        // The time range covers every non-negative timestamp, so the range does not exclude the
        // bucket.
        IndexBucket bucket = new IndexBucket(new BucketId("00000000-0000-0000-0000-000000000001", 0L),
                new TimeRange(0L, Long.MAX_VALUE), -1L);
        SchemaDiscoveryCandidateBucketSelector selector = new SchemaDiscoveryCandidateBucketSelector();
        selector.recordEventTypes(bucket.bucketId.getUuid(), Collections.singleton("v3_1a"));

        PIQLQuery piql = PIQLParser.mustParse("SELECT m FROM event_type:\"v3_1a\" AS m");
        // The cast is needed because evaluate takes an IPIQLExpr, while the message list is read
        // through fromClause.
        assertEquals(Collections.singleton(bucket),
                selector.evaluate((IPIQLExpr) piql.fromClause.messages.get(0), Collections.singleton(bucket)));
    }
}
