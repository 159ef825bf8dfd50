/*
 * Small static helpers: equality and ordering that accept nulls, a double comparison with a fixed
 * tolerance, and polling loops that wait until a condition holds or a timeout runs out.
 */
package com.vmware.loginsight.commons;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class GeneralUtils {
    private static final long DEFAULT_WAIT_TIME_MILLIS = 50;

    public static boolean safeEquals(Object obj1, Object obj2) {
        if(obj1 == null || obj2 == null) {
            // Two nulls are equal, and one null is never equal to a non-null value.
            return obj1 == obj2;
        }
        
        return obj1.equals(obj2);
    }
    
    public static int safeCompareTo(Comparable obj1, Comparable obj2) {
        if(obj1 == null) {
            // Null sorts before any non-null value.
            return (obj2 == null) ? 0 : -1;
        }
        else if(obj2 == null) {
            return 1;
        }
        
        return obj1.compareTo(obj2);
    }
    
    public static boolean doubleEquals(double a, double b) {
        // Absolute tolerance of 0.0001, so 0.1 + 0.2 equals 0.3 here. NaN is never equal to
        // anything, even NaN.
        return (Math.abs(a - b) < 0.0001);
    }
    
    public static boolean waitUntilTrue(Callable<Boolean> task, long timeout, long retryDelay) throws Exception {
        long start = System.currentTimeMillis();
        // The task is checked before the timeout, so it runs at least once. Its exceptions
        // propagate, and the loop can run once more after the timeout before the elapsed time
        // exceeds it.
        while(!task.call()) {
            if((System.currentTimeMillis() - start) > timeout) {
                return false;
            }
            Thread.sleep(retryDelay);
        }
        
        return true;
    }
    
    public static boolean waitUntilTrue(Callable<Boolean> task, long timeout) throws Exception {
        return waitUntilTrue(task, timeout, DEFAULT_WAIT_TIME_MILLIS);
    }
    
    public static boolean waitUntilAtLeast(AtomicInteger value, int target, long timeout) throws InterruptedException {
        long start = System.currentTimeMillis();
        // Polls every 50 ms and returns as soon as the value reaches target or more.
        while(value.get() < target) {
            if((System.currentTimeMillis() - start) > timeout) {
                return false;
            }
            Thread.sleep(DEFAULT_WAIT_TIME_MILLIS);
        }
        
        return true;
    }
}
