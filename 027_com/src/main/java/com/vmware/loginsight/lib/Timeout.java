package com.vmware.loginsight.lib;

public class Timeout {

    private long expirationTime;

    // forces usage of getTimeout() factory methods
    Timeout(long expirationTime) { this.expirationTime = expirationTime; }

    /**
     * Create Timeout object expiring after given number of milliseconds.
     *
     */
    public static Timeout getTimeoutExpiringInMillisec(long milliseconds) {
        // A sum that overflows to a negative value is treated by isExpired as never expiring.
        return new Timeout(System.currentTimeMillis() + milliseconds);
    }

    /**
     * Create Timeout object that never expires.
     *
     */
    public static Timeout getTimeoutExpiringNever() {
        // Any negative expiration time means never.
        return new Timeout(-1);
    }

    public boolean isExpired() {
        // Expiry uses the wall clock and is inclusive: at exactly expirationTime the timeout
        // counts as expired.
        return expirationTime >= 0 && System.currentTimeMillis() >= expirationTime;
    }

    public void failIfExpired() throws TimeoutException  {
        if (isExpired())
            throw new TimeoutException();
    }

    static public class TimeoutException extends Exception {
        private static final long serialVersionUID = 1L;
    };

}
