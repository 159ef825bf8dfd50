package com.vmware.loginsight.notifications;

public interface ILeadershipProvider {
    /**
     * Is this node the cluster leader
     */
    boolean isLeader();

    /**
     * Return the current cluster leader
     */
    String getCurrentLeader() throws LeadershipException;

    /**
     * Checked exception declared by getCurrentLeader; the two-argument constructor keeps the
     * underlying cause.
     */
    class LeadershipException extends Exception {
        public LeadershipException(String message) {
            super(message);
        }

        public LeadershipException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
