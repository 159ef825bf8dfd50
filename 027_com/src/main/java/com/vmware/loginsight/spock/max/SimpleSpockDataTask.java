/*
 * Periodic task base that holds a SpockData instance for subclasses and declares a 24-hour period.
 */
package com.vmware.loginsight.spock.max;

import com.vmware.loginsight.spock.util.SpockData;

import java.util.concurrent.TimeUnit;

public class SimpleSpockDataTask
    extends PeriodicTask
{
    SimpleSpockDataTask(SpockData spockData) {
        this.spockData = spockData;
    }

    @Override
    public long getPeriod() {
        return 24;
    }

    @Override
    public TimeUnit getTimeUnit() {
        return TimeUnit.HOURS;
    }

    protected final SpockData spockData;
}
