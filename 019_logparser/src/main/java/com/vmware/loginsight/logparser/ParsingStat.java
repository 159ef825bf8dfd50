/*
 * Process-wide counters of parsed entries, failed entries and failed units; both writers are
 * synchronized on the class so concurrent updates are not lost, and no method resets them.
 */
package com.vmware.loginsight.logparser;

public class ParsingStat {
    private static int numEntry = 0;
    private static int numFailedEntry = 0;
    private static int numFailedUnit = 0;

    private ParsingStat() {
    }

    public static synchronized void update(int numentry, int failedentry) {
        numEntry += numentry;
        numFailedEntry += failedentry;
    }

    public static synchronized void reportFailedUnit() {
        ++numFailedUnit;
    }

    public static int getNumEntry() {
        return numEntry;
    }

    public static int getNumFailedEntry() {
        return numFailedEntry;
    }

    public static int getNumFailedUnit() {
        return numFailedUnit;
    }
}
