/*
 * Checks how gauges registered on the shared LogInsightMetrics instance are read and replaced. The
 * gauge reads the gaugeValue field on every read, so reassigning the field changes the result
 * without any update call. A second createGauge under a taken name keeps the first gauge, resetAll
 * leaves it registered, and only after unregisterMetric can a new gauge take the name.
 */
package com.vmware.loginsight.metrics;

import com.vmware.loginsight.commons.exceptions.NotFoundException;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.MetricName;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

public class GaugeTests {

    // values for gauge measure
    private Integer gaugeValue = -1;
    /**
     * Differs from the values 1 and 100 later given to gaugeValue, so a read shows which of the
     * two gauges currently holds the name.
     */
    private Integer newGaugeValue = -2;

    @Test
    public void testApp() throws NotFoundException {

        // create a gauge metric
        Gauge<Integer> gauge = new Gauge<Integer>() {
            @Override
            public Integer value() {
                return gaugeValue;
            }
        };

        // retrieve class instance
        LogInsightMetrics smInstance = LogInsightMetrics.getInstance();

        // declare some metric (gauge)
        MetricName gaugeName = new MetricName(getClass(), "gaugeTest");
        // Registered through class and name, but also read below through gaugeName, so both forms
        // must address the same gauge.
        smInstance.createGauge(getClass(), "gaugeTest",
                gauge);

        // update
        gaugeValue = 1;

        // read
        Integer readValue = smInstance.readGauge(getClass(), "gaugeTest");
        MatcherAssert.assertThat("read gauge value is explicitly defined.  Should be 1", readValue,
                Matchers.equalTo(1));
        MatcherAssert.assertThat("read gauge value should equal set gauge value.", readValue,
                Matchers.equalTo(gaugeValue));

        // update
        gaugeValue = 100;

        // read
        readValue = smInstance.readGauge(getClass(), "gaugeTest");
        MatcherAssert.assertThat("read gauge value is explicitly defined.  Should be 100", readValue,
                Matchers.equalTo(100));
        MatcherAssert.assertThat("read gauge value should equal set gauge value.", readValue,
                Matchers.equalTo(gaugeValue));

        // read
        readValue = smInstance.readGauge(gaugeName);
        MatcherAssert.assertThat("read gauge value is explicitly defined.  Should be 100", readValue,
                Matchers.equalTo(100));
        MatcherAssert.assertThat("read gauge value should equal set gauge value.", readValue,
                Matchers.equalTo(gaugeValue));

        // create a new gauge
        Gauge<Integer> otherGauge = new Gauge<Integer>() {
            @Override
            public Integer value() {
                return newGaugeValue;
            }
        };

        // Same name as the live gauge; the test expects this call to leave the first gauge in
        // place, so the read still returns 100 rather than -2.
        smInstance.createGauge(getClass(), "gaugeTest", otherGauge);

        // read
        // the already registered gauge is kept
        readValue = smInstance.readGauge(gaugeName);
        MatcherAssert.assertThat("read gauge value should equal set gauge value.", readValue,
                Matchers.equalTo(gaugeValue));

        // reset - the metric should not be reset
        smInstance.resetAll();

        // create the metric again
        smInstance.createGauge(getClass(), "gaugeTest", otherGauge);

        // read
        // the already registered gauge is still kept
        readValue = smInstance.readGauge(gaugeName);
        // Even after resetAll and a repeated createGauge, the first gauge still answers with 100.
        MatcherAssert.assertThat("read gauge value should equal set gauge value.", readValue,
                Matchers.equalTo(gaugeValue));

        // Removing the name is what lets the next createGauge install otherGauge, which then reads
        // -2.
        smInstance.unregisterMetric(getClass(), "gaugeTest");

        smInstance.createGauge(getClass(), "gaugeTest", otherGauge);
        // read
        readValue = smInstance.readGauge(gaugeName);
        MatcherAssert.assertThat("read gauge value should equal set gauge value.", readValue,
                Matchers.equalTo(newGaugeValue));

    }
}
