/*
 * Aggregates binary gauge samples into one statistic. For each collected StatData it loads the
 * class named as the stat's helper, casts the instance to this type, and uses its fromThrift to
 * rebuild the payload as a map from BucketId to Long. Every map value is then folded into a single
 * AggregateValue with count, total, min, max and mean, which is stored as the long value of the
 * AggregateStatData.
 */
package com.vmware.loginsight.stats;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.exceptions.TServiceException;
import com.vmware.loginsight.commons.exceptions.TServiceExceptionType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test to verify binary gauge.
 */
public class TestBucketIdLongMapGauge extends ThriftBinaryGauge<ConcurrentHashMap<BucketId, Long>> {
    /**
     * Returns this class's canonical name. aggregate casts each helper instance it loads to this
     * type, so a stat naming any other helper class fails with an uncaught ClassCastException.
     */
    public String getHelperClassName() {
        return TestBucketIdLongMapGauge.class.getCanonicalName();
    }

    @Override
    public void aggregate(
            AggregateStatData aggregateStatData,
            Map<String, StatData> stats) throws TServiceException {

        AggregateValue aggregateValue = new AggregateValue();
        // min starts at the largest double, so the first value read always lowers it.
        aggregateValue.min = Double.MAX_VALUE;
        aggregateValue.max = -Double.MAX_VALUE;
        aggregateValue.count = 0;
        for(StatData statData : stats.values()) {

            BinaryStat binStat = statData.getBinaryValue();
            Class<?> clazz = null;
            try {

                clazz = Class.forName(binStat.getHelperClass());

                TestBucketIdLongMapGauge gauge = (TestBucketIdLongMapGauge) clazz.newInstance();
                // These classes and the package patterns below are handed to fromThrift together
                // with the binary stat to rebuild the map.
                Class<?>[] clazzes = new Class<?>[] {
                        ConcurrentHashMap.class,
                        BucketId.class,
                        Long.class,
                        Number.class
                };
                Map<BucketId, Long> map = gauge.fromThrift(
                        clazzes,
                        binStat,
                        new String[]{"java.util.concurrent.*", "[Ljava.util.concurrent.*"});
                //
                // do aggregation.
                //
                for(Long val : map.values()) {

                    // Each bucket value counts once across all stats, so the mean is per value,
                    // not per stat: stats holding {2, 4} and {6} give count 3, total 12, mean 4.
                    aggregateValue.count++;
                    aggregateValue.total += val;
                    if(val > aggregateValue.max) aggregateValue.max = (double)val;
                    if(val < aggregateValue.min) aggregateValue.min = (double)val;
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                // Reflection failures are rethrown as an EXCEPTION-type TServiceException carrying
                // the cause's message and stack trace. This ends aggregation before any value is
                // stored.
                TServiceException tse = new TServiceException();
                tse.setMessage(e.getMessage());
                tse.setStackTrace(e.getStackTrace());
                tse.setType(TServiceExceptionType.EXCEPTION);
                throw tse;
            }
        }
        if (aggregateValue.count > 0) {
            aggregateValue.mean = aggregateValue.total/aggregateValue.count;
        }

        // This is reached only after every stat was read, so any exception above leaves
        // aggregateStatData unchanged.
        aggregateStatData.setLongValue(aggregateValue);
    }


}
