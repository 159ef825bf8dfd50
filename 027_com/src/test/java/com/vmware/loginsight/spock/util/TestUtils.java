/*
 * Asserts that a condition turns true within a timeout, 10 seconds by default, and fails the JUnit
 * test otherwise. The wait is delegated to GeneralUtils.waitUntilTrue with the seconds converted
 * to milliseconds, and an exception during the wait becomes Assert.fail.
 */
package com.vmware.loginsight.spock.util;

import com.vmware.loginsight.commons.GeneralUtils;
import com.vmware.loginsight.lib.Mutables;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.junit.Assert;

/**
 * Spock-related utilities used for testing.
 */
public class TestUtils {

    public static int DEFAULT_TIMEOUT = 10;

    public static void assertBecomesTrue(MutableBoolean bool) {
        assertBecomesTrue(bool, DEFAULT_TIMEOUT);
    }

    public static void assertBecomesTrue(MutableBoolean bool, int seconds) {
        assertBecomesTrue(Mutables.getCallable(bool), seconds);
        // Reached only after the assertion passes; resetting the flag lets the same MutableBoolean
        // be awaited again.
        bool.setValue(false);
    }

    public static void assertBecomesTrue(Callable<Boolean> bool) {
        assertBecomesTrue(bool, DEFAULT_TIMEOUT);
    }

    public static void assertBecomesTrue(Callable<Boolean> bool, int seconds) {
        try {
            Assert.assertTrue(GeneralUtils.waitUntilTrue(bool, TimeUnit.SECONDS.toMillis(seconds)));
        } catch (Exception e) {
            Assert.fail("Exception while waiting for " + bool + ": " + e);
        }
    }
}
