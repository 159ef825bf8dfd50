package com.vmware.loginsight.commons;

import java.util.Timer;

import org.apache.logging.log4j.Logger;

public class MemoryUtils {
    /**
     * Public and mutable; a change applies to every later call that uses the default interval.
     */
    public static int MEMORY_CHECKING_INTERVAL_IN_SEC = 10;

    /**
     * Number of collection passes made before each "more accurate" reading.
     */
    public static int TIME_TO_RUN_GC = 10;

    private static Runtime runtime = Runtime.getRuntime();

    public static long getUsedMemoryInBytes() {
        // Committed heap minus free heap, so garbage not yet collected still counts as used.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static long getMoreAccurateUsedMemoryInBytes() {
        for (int i = 0; i < TIME_TO_RUN_GC; i++) {
            enforceGarbageCollection();
        }

        return getUsedMemoryInBytes();
    }

    public static double getJvmMemUsagePercent() {
        long max = runtime.maxMemory();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();

        long realUsage = total - free;
        // Relative to max heap, not committed heap: 512 MB used of 2048 MB max gives 25.0.
        return (double) realUsage / (double) max * 100;
    }

    public static double getMoreAccurateJvmMemUsagePercent() {
        for (int i = 0; i < TIME_TO_RUN_GC; i++) {
            enforceGarbageCollection();
        }
        return getJvmMemUsagePercent();
    }

    public static void startMemoryMonitoringThread(Logger logger) {
        startMemoryMonitoringThread(logger, MEMORY_CHECKING_INTERVAL_IN_SEC);
    }

    /**
     * Start a thread at a specific time period that checks the JVM memory usage.
     * @param logger The logger passed to the memory checking task
     * @param intervalInSec the period for execution in seconds
     */
    public static void startMemoryMonitoringThread(Logger logger, int intervalInSec) {
        // Daemon timer, so it does not keep the JVM alive; each call starts another timer thread.
        Timer timer = new Timer(true);

        // First check runs at once. The period is an int product in milliseconds, so intervals
        // above 2147483 seconds overflow.
        timer.schedule(new CheckMemoryTask(logger), 0, intervalInSec * 1000);
    }

    public static void startGCTimerThread(Logger logger) {
        startGCTimerThread(logger, MEMORY_CHECKING_INTERVAL_IN_SEC);
    }

    /**
     * Start a thread to run GC at a specific time period.
     * @param logger The logger used to print metrics at info level
     * @param intervalInSec The period in seconds for the thread to run for GC.
     */
    public static void startGCTimerThread(Logger logger, int intervalInSec) {
        Timer timer = new Timer(true);

        timer.schedule(new GCTask(logger), 0, intervalInSec * 1000);
    }

    protected static void enforceGarbageCollection() {
        // Pending finalizers run first so objects they release can be reclaimed by the following
        // gc request; the yield lets other threads run.
        runtime.runFinalization();
        runtime.gc();
        Thread.yield();
    }
}
