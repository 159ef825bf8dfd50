/*
 * Creates two counters on the shared LogInsightMetrics instance, increments each once, and uses
 * the map from getAll to check that resetAll brings both back to zero.
 */
package com.vmware.loginsight.metrics;

import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;

import java.util.Map;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class GetAllTests {

    // declare metric names
    static MetricName metricName1 = new MetricName(GetAllTests.class, "counterTest1");
    static MetricName metricName2 = new MetricName(GetAllTests.class, "counterTest2");

    @Test
    public void counterResetTest() throws InterruptedException {
        // get instance
        LogInsightMetrics smInstance = LogInsightMetrics.getInstance();

        // create metrics (ie, create & initialize)
        Counter counter1 = smInstance.createCounter(metricName1);
        Counter counter2 = smInstance.createCounter(metricName2);

        // increment both counters once
        counter1.inc();
        counter2.inc();

        // Taken once, before the reset, and the later reads reuse this same map, so they pass only
        // if it holds the live counter objects and resetAll zeroes them in place.
        Map<MetricName, Metric> all = smInstance.getAll();

        // read values
        long counter1Val = ((Counter) all.get(metricName1)).count();
        long counter2Val = ((Counter) all.get(metricName2)).count();
        MatcherAssert.assertThat("counter 1 has been marked", counter1Val, Matchers.equalTo(1L));
        MatcherAssert.assertThat("counter 2 has been marked", counter2Val, Matchers.equalTo(1L));

        // reset all metrics
        smInstance.resetAll();

        // read values
        long counter1ValAfterReset = ((Counter) all.get(metricName1)).count();
        long counter2ValAfterReset = ((Counter) all.get(metricName2)).count();
        MatcherAssert.assertThat("counter 1 has been reset", counter1ValAfterReset, Matchers.equalTo(0L));
        MatcherAssert.assertThat("counter 2 has been reset", counter2ValAfterReset, Matchers.equalTo(0L));
        // At least two, not exactly two, because other tests may have registered metrics on the
        // same shared instance.
        MatcherAssert.assertThat("number of metrics is right size", all.size(), Matchers.greaterThanOrEqualTo(2));

    }
}
