package com.codahale.metrics.jvm;

import com.codahale.metrics.RatioGauge;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

/**
 * A JVM specific gauge which will return a value of Ratio corresponding to the number of open file
 * descriptors to the maximum number of permitted open file descriptors.
 * If unavailable, {@link Double#NaN} will be returned (such as in Windows).
 *
 */
public class SafeFileDescriptorRatioGauge extends RatioGauge {

    private final OperatingSystemMXBean os;

    /**
     * Creates a new gauge using the platform MBeans.
     */
    public SafeFileDescriptorRatioGauge() {
        this(ManagementFactory.getOperatingSystemMXBean());
    }

    /**
     * Creates a new gauge using the given MBeans.
     *
     * @param os an {@link OperatingSystemMXBean}
     */
    public SafeFileDescriptorRatioGauge(OperatingSystemMXBean os) {
        this.os = os;
    }

    @Override
    protected Ratio getRatio() {
        // Only the Unix variant of the bean exposes descriptor counts. For any other bean both
        // parts are NaN, so the gauge reports NaN instead of failing.
        if (!(os instanceof UnixOperatingSystemMXBean)) {
            return Ratio.of(Double.NaN, Double.NaN);
        }
        // Example: 256 open out of 1024 permitted gives a ratio of 0.25.
        Long openFds = ((UnixOperatingSystemMXBean)os).getOpenFileDescriptorCount();
        Long maxFds = ((UnixOperatingSystemMXBean)os).getMaxFileDescriptorCount();
        return Ratio.of(openFds.doubleValue(), maxFds.doubleValue());
    }
}
