/*
 * Account authentication states with stored integers 0 to 4 and short text labels; fromValue
 * rebuilds a state from its integer, and isLocked groups the three locked states.
 */
package com.vmware.loginsight.commons.enums;

public enum UserAuthStatus {
    PENDING_PASSWORD_CHANGE(0, "Pending"),
    ACTIVE(1, "Active"),
    LOCKED_LOGIN_FAIL(2, "LockedLoginFail"),
    LOCKED_NO_LOGIN(3, "LockedNoLogin"),
    LOCKED_PASSWORD(4, "LockedPassword");

    private final int value;
    private final String stringValue;

    private UserAuthStatus(int value, String stringValue) {
        this.value = value;
        this.stringValue = stringValue;
    }

    public int getValue() {
        return value;
    }

    /**
     * Starts from PENDING_PASSWORD_CHANGE and replaces it only for 1 to 4, so 0, negatives or 9
     * all map to the pending state.
     */
    public static UserAuthStatus fromValue(int value) {
        UserAuthStatus status = UserAuthStatus.PENDING_PASSWORD_CHANGE;

        switch (value) {
        case 1:
            status = ACTIVE;
            break;

        case 2:
            status = LOCKED_LOGIN_FAIL;
            break;

        case 3:
            status = LOCKED_NO_LOGIN;
            break;

        case 4:
            status = LOCKED_PASSWORD;
            break;
        }

        return status;
    }
    
    public boolean isLocked() {
        return this.equals(LOCKED_LOGIN_FAIL)
                || this.equals(LOCKED_NO_LOGIN)
                || this.equals(LOCKED_PASSWORD);
    }

    /**
     * Returns the label, such as "LockedLoginFail", not the constant name, so valueOf(toString())
     * does not return the original constant.
     */
    @Override
    public String toString() {
        return this.stringValue;
    }
}
