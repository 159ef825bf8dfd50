/*
 * Exercises LogInsightMetrics meters and counters through both the class-plus-name and the
 * MetricName lookups against the shared singleton registry. testMeter creates a meter, marks it
 * from a second thread through both lookup forms, waits, and checks that rates, count and the
 * registry instance agree. testReadMissingCounter checks that reading an absent counter returns
 * zero or the supplied default.
 */
package com.vmware.loginsight.metrics;

import com.yammer.metrics.core.Meter;
import com.yammer.metrics.core.MetricName;

import java.util.concurrent.TimeUnit;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.greaterThan;
import org.junit.Test;

public class MeterTests {
    /**
     * Built from the same class and name that testMeter uses for createMeter, so both lookup forms
     * address one meter.
     */
    static MetricName metricName = new MetricName(MeterTests.class, "meterTest");

    @Test
    public void testMeter() throws InterruptedException {
        LogInsightMetrics smInstance = LogInsightMetrics.getInstance();
        Meter meter = smInstance.createMeter(MeterTests.class, "meterTest", "updates", TimeUnit.MILLISECONDS);
        // read value from none-exist meter and verify the value is zero.
        double read = smInstance.readMeterCount(this.getClass(), "none-exist");
        org.junit.Assert.assertEquals(0.0 , read, 0.00001);
        read = smInstance.readMeterMeanRate(this.getClass(), "none-exist");
        org.junit.Assert.assertEquals(0.0 , read, 0.00001);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                LogInsightMetrics smInstance = LogInsightMetrics.getInstance();
                // Each iteration marks the same meter twice, once per lookup form: 2 × 1000 = 2000
                // marks, plus 2 × 4500 below, gives the 11000 count asserted later.
                for (int i=1; i<=1000; i++) {
                    smInstance.updateMeterMark(metricName);
                    smInstance.updateMeterMark(MeterTests.class, "meterTest");
                }
                smInstance.updateMeterMark(metricName, 4500);
                smInstance.updateMeterMark(MeterTests.class, "meterTest", 4500);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
        // join makes all marks visible before the reads; the extra sleep lets the meter's periodic
        // tick run so the one, five and fifteen minute moving-average rates become non-zero.
        thread.join();
        Thread.sleep(10000);

        Object objectRead = smInstance.readMetric(metricName);
        Meter meterRead = (Meter)objectRead;

        // The meter read back by name must be the same instance that was created.
        assertThat("Objects should be the same", meterRead, equalTo(meter));

        // this.getClass() is MeterTests.class, so these reads hit the meter created above.
        double read1minValue = smInstance.readMeterOneMinuteRate(this.getClass(), "meterTest");
        assertThat("marked 10000 times in less than 10 seconds, rate should be at least 1", read1minValue, greaterThan(1.0));
        double read5minValue = smInstance.readMeterFiveMinuteRate(this.getClass(), "meterTest");
        assertThat("marked 10000 times in less than 10 seconds, rate should be at least 1",  read5minValue, greaterThan(1.0));
        double read15minValue = smInstance.readMeterFifteenMinuteRate(this.getClass(), "meterTest");
        assertThat("marked 10000 times in less than 10 seconds, rate should be at least 1",  read15minValue, greaterThan(1.0));
        double readMeanValue = smInstance.readMeterMeanRate(this.getClass(), "meterTest");
        assertThat("marked 10000 times in less than 10 seconds, rate should be at least 1",  readMeanValue, greaterThan(1.0));
        double readCountValue = smInstance.readMeterCount(this.getClass(), "meterTest");
        assertThat("marked 11000 times in less than 10 seconds, rate should be at least 1",  readCountValue, equalTo(11000.0));

        // Comparing a registry read with the held instance's own value shows that the read path
        // returns that instance's data, not a copy.
        assertThat("read from registry should be same meter", read15minValue, equalTo(meter.fifteenMinuteRate()));

        read1minValue = smInstance.readMeterOneMinuteRate(metricName);
        assertThat("marked 10000 times in less than 10 seconds, rate should be at least 1", read1minValue, greaterThan(1.0));
        read5minValue = smInstance.readMeterFiveMinuteRate(metricName);
        assertThat("marked 10000 times in less than 10 seconds, rate should be at least 1", read5minValue, greaterThan(1.0));
        readMeanValue = smInstance.readMeterMeanRate(metricName);
        assertThat("marked 10000 times in less than 10 seconds, rate should be at least 1", readMeanValue, greaterThan(1.0));
        read15minValue = smInstance.readMeterFifteenMinuteRate(metricName);
        assertThat("marked 10000 times in less than 10 seconds, rate should be at least 1", read15minValue, greaterThan(1.0));
        readCountValue = smInstance.readMeterCount(metricName);
        assertThat("marked 11000 times in less than 10 seconds, rate should be at least 1", readCountValue, equalTo(11000.0));
    }

    @Test
    public void testReadMissingCounter(){
        // The overloads with an extra argument return that value as the default when the counter
        // is absent, so 10 and 11 come back unchanged.
        org.junit.Assert.assertEquals(0, LogInsightMetrics.getInstance().readCounter(this.getClass(), "impossible") );
        org.junit.Assert.assertEquals(10, LogInsightMetrics.getInstance().readCounter(this.getClass(), "impossible", 10));
        MetricName name =  new MetricName(this.getClass(), "impossible");
        org.junit.Assert.assertEquals(0, LogInsightMetrics.getInstance().readCounter(name));
        org.junit.Assert.assertEquals(11, LogInsightMetrics.getInstance().readCounter(name, 11));

    }

}
