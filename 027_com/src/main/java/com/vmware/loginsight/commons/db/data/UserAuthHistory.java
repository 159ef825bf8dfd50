/*
 * Plain data holder for one user's login counters and timestamps. After construction only the
 * failed login count and its timestamp can change; the user id, last password change and last
 * login are fixed by the constructor.
 */
package com.vmware.loginsight.commons.db.data;

import java.util.UUID;

/**
 * Login and password history of one user. Timestamps are milliseconds since the epoch; 0 means
 * never.
 */
public class UserAuthHistory {
    private UUID userId;
    private int numUnsuccessfulLogins;
    private long lastUnsuccessfulLoginTimestamp;
    private long lastPasswordChangeTimestamp;
    private long lastLoginTimestamp;

    /**
     * Leaves the user id null and every count and timestamp at 0, which reads as never.
     */
    public UserAuthHistory() {
    }

    public UserAuthHistory(UUID userId, int numUnsuccessfulLogins, long lastUnsuccessfulLoginTimestamp,
                           long lastPasswordChangeTimestamp, long lastLoginTimestamp) {
        this.userId = userId;
        this.numUnsuccessfulLogins = numUnsuccessfulLogins;
        this.lastUnsuccessfulLoginTimestamp = lastUnsuccessfulLoginTimestamp;
        this.lastPasswordChangeTimestamp = lastPasswordChangeTimestamp;
        this.lastLoginTimestamp = lastLoginTimestamp;
    }

    public UUID getUserId() {
        return userId;
    }

    public int getNumUnsuccessfulLogins() {
        return numUnsuccessfulLogins;
    }

    /**
     * Sets the count alone and leaves the failed login timestamp as it is, so resetting both takes
     * a separate call to that setter.
     */
    public void setNumUnsuccessfulLogins(int numUnsuccessfulLogins) {
        this.numUnsuccessfulLogins = numUnsuccessfulLogins;
    }

    public long getLastUnsuccessfulLoginTimestamp() {
        return lastUnsuccessfulLoginTimestamp;
    }

    public void setLastUnsuccessfulLoginTimestamp(long lastUnsuccessfulLoginTimestamp) {
        this.lastUnsuccessfulLoginTimestamp = lastUnsuccessfulLoginTimestamp;
    }

    public long getLastPasswordChangeTimestamp() {
        return lastPasswordChangeTimestamp;
    }

    public long getLastLoginTimestamp() {
        return lastLoginTimestamp;
    }
}
