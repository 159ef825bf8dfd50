/*
 * Read-only Timer rebuilt from exported JSON. Count and rates are returned exactly as stored.
 * Snapshot statistics are stored in the exported duration unit and scaled to nanoseconds when
 * read. During deserialization the duration_units string becomes a nanosecond multiplier, which
 * toNanos applies in every scaling snapshot getter. All methods that would record timings throw.
 */
package com.vmware.lemans.commons.base.model;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.util.StdConverter;

import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public class ExportedTimer extends Timer {
    private static final String UNSUPPORTED_MSG = "ExportedTimer does not support updating metrics.";

    public long count;
    @JsonProperty("m1_rate")
    public double m1Rate;
    @JsonProperty("m5_rate")
    public double m5Rate;
    @JsonProperty("m15_rate")
    public double m15Rate;
    @JsonProperty("mean_rate")
    public double meanRate;
    public double max;
    public double min;
    public double mean;
    public double stddev;
    public double p50;
    public double p75;
    public double p95;
    public double p98;
    public double p99;
    public double p999;
    public long[] values;

    /**
     * Holds nanoseconds per exported duration unit, not the unit name; rateUnits, by contrast, is
     * kept only as text.
     */
    @JsonProperty("duration_units")
    @JsonDeserialize(converter = StringToDurationUnitsMultiplierConverter.class)
    public long durationUnitsMultiplier;

    @JsonProperty("rate_units")
    public String rateUnits;

    /**
     * Upper-cases the unit name and returns the nanoseconds in one such unit, so "milliseconds"
     * becomes 1000000; a name TimeUnit does not know makes valueOf throw IllegalArgumentException.
     */
    public static class StringToDurationUnitsMultiplierConverter extends StdConverter<String, Long> {
        @Override
        public Long convert(String durationUnits) {
            return TimeUnit.valueOf(durationUnits.toUpperCase()).toNanos(1);
        }
    }

    /**
     * Multiplies by the unit factor but returns Double.MAX_VALUE when the product would exceed it.
     * The check divides first so that it cannot overflow itself. For example, with milliseconds
     * (1000000) a p95 of 12.5 gives 12500000.0.
     */
    private double toNanos(double value) {
        return Double.MAX_VALUE / this.durationUnitsMultiplier < value ? Double.MAX_VALUE
                : this.durationUnitsMultiplier * value;
    }

    @Override
    public Snapshot getSnapshot() {
        // Each call builds a new view that reads the timer's current fields. Quantile lookup, raw
        // values and dump throw, because only the fixed percentiles were exported.
        return new Snapshot() {
            @Override
            public double getValue(double quantile) {
                throw new UnsupportedOperationException();
            }

            @Override
            public long[] getValues() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int size() {
                // Size comes from the exported values array, so it relies on that array having
                // been deserialized.
                return ExportedTimer.this.values.length;
            }

            @Override
            public double getMedian() {
                return toNanos(ExportedTimer.this.p50);
            }

            @Override
            public double get75thPercentile() {
                return toNanos(ExportedTimer.this.p75);
            }

            @Override
            public double get95thPercentile() {
                return toNanos(ExportedTimer.this.p95);
            }

            @Override
            public double get98thPercentile() {
                return toNanos(ExportedTimer.this.p98);
            }

            @Override
            public double get99thPercentile() {
                return toNanos(ExportedTimer.this.p99);
            }

            @Override
            public double get999thPercentile() {
                return toNanos(ExportedTimer.this.p999);
            }

            @Override
            public long getMax() {
                // Min and max are rounded to the nearest whole nanosecond after scaling, so a max
                // of 2.4 milliseconds gives 2400000.
                return Math.round(toNanos(ExportedTimer.this.max));
            }

            @Override
            public double getMean() {
                return toNanos(ExportedTimer.this.mean);
            }

            @Override
            public long getMin() {
                return Math.round(toNanos(ExportedTimer.this.min));
            }

            @Override
            public double getStdDev() {
                return toNanos(ExportedTimer.this.stddev);
            }

            @Override
            public void dump(OutputStream output) {
                throw new UnsupportedOperationException();
            }
        };
    }

    /**
     * Count and rates are not scaled by the duration multiplier.
     */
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

    /**
     * Every recording method throws, because values come only from exported data.
     */
    @Override
    public void update(long duration, TimeUnit unit) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    @Override
    public <T> T time(Callable<T> event) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    @Override
    public void time(Runnable event) {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }

    @Override
    public Context time() {
        throw new UnsupportedOperationException(UNSUPPORTED_MSG);
    }
}
