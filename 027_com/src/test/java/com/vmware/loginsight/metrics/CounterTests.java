/*
 * Walks one counter through a fixed series of increments and decrements on the shared
 * LogInsightMetrics instance, reading it back after each step and alternating between the
 * class-plus-name and the MetricName form of each call. Both forms must reach the same counter,
 * because each expected total builds on the one before it.
 */
package com.vmware.loginsight.metrics;

import com.yammer.metrics.core.MetricName;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class CounterTests {

    @Test
    public void testCounters() {

        // get instance
        LogInsightMetrics smInstance = LogInsightMetrics.getInstance();
        // declare
        MetricName counterName = new MetricName(CounterTests.class, "counterTest");
        // Registers the counter under the MetricName built from this class and "counterTest", the
        // same pair that the class-and-name overloads below are given.
        smInstance.createCounter(counterName);

        // Reading a name that was never created is expected to give 0 rather than throw.
        long readValue = smInstance.readCounter(this.getClass(), "none-exist");
        Assert.assertEquals(0, readValue);
        // read
        readValue = smInstance.readCounter(CounterTests.class, "counterTest");
        // Every later expected value assumes this starting point of 0.
        MatcherAssert.assertThat("counter value should be zero", readValue, Matchers.equalTo(0L));

        // update
        smInstance.updateCounterInc(CounterTests.class, "counterTest");

        // read
        readValue = smInstance.readCounter(CounterTests.class, "counterTest");
        MatcherAssert.assertThat("counter value should be 1", readValue, Matchers.equalTo(1L));

        // update
        smInstance.updateCounterInc(counterName);

        // read
        readValue = smInstance.readCounter(counterName);
        MatcherAssert.assertThat("counter value should be 2", readValue, Matchers.equalTo(2L));

        // update
        smInstance.updateCounterInc(CounterTests.class, "counterTest", 100);

        // read
        readValue = smInstance.readCounter(CounterTests.class, "counterTest");
        // Running total so far: 0, +1 gives 1, +1 gives 2, +100 gives 102, and the next +100 gives
        // 202.
        MatcherAssert.assertThat("counter value should be 102", readValue, Matchers.equalTo(102L));

        // update
        smInstance.updateCounterInc(counterName, 100);

        // read
        readValue = smInstance.readCounter(counterName);
        MatcherAssert.assertThat("counter value should be 202", readValue, Matchers.equalTo(202L));

        // update
        smInstance.updateCounterDec(CounterTests.class, "counterTest");

        // read
        readValue = smInstance.readCounter(CounterTests.class, "counterTest");
        // The decrements mirror the increments: 202, -1 gives 201, -1 gives 200, -100 gives 100,
        // and the last -100 brings it back to 0.
        MatcherAssert.assertThat("counter value should be 201", readValue, Matchers.equalTo(201L));

        // update
        smInstance.updateCounterDec(counterName);

        // read
        readValue = smInstance.readCounter(counterName);
        MatcherAssert.assertThat("counter value should be 200", readValue, Matchers.equalTo(200L));

        // update
        smInstance.updateCounterDec(CounterTests.class, "counterTest", 100);

        // read
        readValue = smInstance.readCounter(CounterTests.class, "counterTest");
        MatcherAssert.assertThat("counter value should be 100", readValue, Matchers.equalTo(100L));

        // update
        smInstance.updateCounterDec(counterName, 100);

        // read
        readValue = smInstance.readCounter(counterName);
        MatcherAssert.assertThat("counter value should be 0", readValue, Matchers.equalTo(0L));
    }

}
