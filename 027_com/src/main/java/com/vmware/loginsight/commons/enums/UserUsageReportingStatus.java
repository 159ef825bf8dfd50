/*
 * Usage-reporting states stored as integers 0 to 2, with three ways back to a constant: by
 * integer, by constant name, or from the list of all names. toString gives the capitalized label
 * instead of the name.
 */
package com.vmware.loginsight.commons.enums;

import java.util.ArrayList;
import java.util.List;

public enum UserUsageReportingStatus {
    PENDING(0, "Pending"),
    ACCEPTED(1, "Accepted"),
    DECLINED(2, "Declined");

    private final int value;
    private final String stringValue;

    private UserUsageReportingStatus(int value, String stringValue) {
        this.value = value;
        this.stringValue = stringValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * Integers other than 1 and 2 fall back to PENDING.
     */
    public static UserUsageReportingStatus fromValue(int value) {
        UserUsageReportingStatus status = UserUsageReportingStatus.PENDING;

        switch (value) {
        case 1:
            status = ACCEPTED;
            break;

        case 2:
            status = DECLINED;
            break;
        }

        return status;
    }
    
    /**
     * Compares against name(), not the label, and ignores case, so "declined" gives DECLINED.
     * Unknown or null input returns null rather than a default.
     */
    public static UserUsageReportingStatus fromNameString(String name) {
        UserUsageReportingStatus status = null;
        if (PENDING.name().equalsIgnoreCase(name)) {
            status = PENDING;
        } else if (ACCEPTED.name().equalsIgnoreCase(name)) {
            status = ACCEPTED;
        } else if (DECLINED.name().equalsIgnoreCase(name)) {
            status = DECLINED;
        }
        
        return status;
    }
    
    public boolean isPending() {
        return this.equals(PENDING);
    }

    @Override
    public String toString() {
        return this.stringValue;
    }
    
    /**
     * Collects the name() values PENDING, ACCEPTED and DECLINED, in that order, into a new list
     * sized to the number of constants.
     */
    public static List<String> getValueNames() {
        List<String> names = new ArrayList<>(values().length);
        for (UserUsageReportingStatus usageReportingStatus: values()) {
            names.add(usageReportingStatus.name());
        }
        return names;
    }
}
