/*
 * Checks that LogInsightMetrics.resetAll brings counters back to zero: two counters are created by
 * MetricName, each is incremented once and read back as 1, then read as 0 after the reset. The
 * test relies on these names not being incremented elsewhere in the shared singleton registry.
 */
package com.vmware.loginsight.metrics;

import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.MetricName;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import org.junit.Test;

public class ResetTests {

    static MetricName metricName1 = new MetricName(ResetTests.class, "counterTest1");
    static MetricName metricName2 = new MetricName(ResetTests.class, "counterTest2");

    @Test
    public void counterResetTest() throws InterruptedException {
        LogInsightMetrics smInstance = LogInsightMetrics.getInstance();
        Counter counter1 = smInstance.createCounter(metricName1);
        Counter counter2 = smInstance.createCounter(metricName2);

        counter1.inc();
        counter2.inc();
        long counter1Val = smInstance.readCounter(metricName1);
        long  counter2Val = smInstance.readCounter(metricName2);

        assertThat("counter 1 has been marked", counter1Val, equalTo(1L));
        assertThat("counter 2 has been marked", counter2Val, equalTo(1L));

        // Affects every metric in the shared registry, not only the two counters created here.
        smInstance.resetAll();

        long counter1ValAfterReset = smInstance.readCounter(metricName1);
        long  counter2ValAfterReset = smInstance.readCounter(metricName2);

        assertThat("counter 1 has been reset", counter1ValAfterReset, equalTo(0L));
        assertThat("counter 2 has been reset", counter2ValAfterReset, equalTo(0L));

    }

}
