package com.vmware.loginsight.commons.contentpack;

/**
 * How an alert is triggered. The value is what the database stores.
 */
public enum AlertType {
    RATE_BASED(0),
    NEW_EVENT_TYPE(1),
    RATE_BASED_WITH_GROUPS(2);

    private final int value;

    AlertType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * An unknown value gives RATE_BASED.
     */
    public static AlertType fromValue(int value) {
        for (AlertType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return RATE_BASED;
    }
}
