/*
 * Read-only Meter whose count and rates are filled from exported JSON fields such as m1_rate and
 * mean_rate and are returned unchanged by the getters. Exported data can therefore go wherever a
 * Meter is read, while any attempt to record events throws.
 */
package com.vmware.lemans.commons.base.model;

import com.codahale.metrics.Meter;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.text.DecimalFormat;

public class ExportedMeter extends Meter {
    private static final String UNSUPPORTED_MSG = "ExportedMeter does not support updating metrics.";
    /**
     * Shared three-decimal pattern, so 1.5 prints as "1.500" and 0.25 as ".250". toString clones
     * it on each call because DecimalFormat is not thread-safe.
     */
    private static final DecimalFormat DF = new DecimalFormat("#.000");

    /**
     * Held as a long, as getCount() returns it.
     */
    public long count;
    @JsonProperty("m1_rate")
    public double m1Rate;
    @JsonProperty("m5_rate")
    public double m5Rate;
    @JsonProperty("m15_rate")
    public double m15Rate;
    @JsonProperty("mean_rate")
    public double meanRate;
    public String units;

    @Override
    public long getCount() {
        return this.count;
    }

    @Override
    public double getFifteenMinuteRate() {
        return this.m15Rate;
    }

    @Override
    public double getFiveMinuteRate() {
        return this.m5Rate;
    }

    @Override
    public double getOneMinuteRate() {
        return this.m1Rate;
    }

    @Override
    public double getMeanRate() {
        return this.meanRate;
    }

    @Override
    public String toString() {
        DecimalFormat df = (DecimalFormat) DF.clone();
        return String.format(
                "ExportedMeter [count=%s] [m1_rate=%s] [m5_rate=%s] [m15_rate=%s] [units=%s]",
                this.count,
                df.format(this.m1Rate),
                df.format(this.m5Rate),
                df.format(this.m15Rate),
                this.units);
    }

    /**
     * Both mark overloads throw, since the count and rates come only from exported values.
     */
    @Override
    public void mark() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    @Override
    public void mark(long val) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }
}
