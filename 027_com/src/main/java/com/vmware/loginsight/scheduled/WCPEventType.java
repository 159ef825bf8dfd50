/*
 * Each event type constant holds a fixed dotted string identifier.
 */
package com.vmware.loginsight.scheduled;

enum WCPEventType {
    WCP_SUPERVISOR_CLUSTER("vspherek8s.supervisor_cluster");

    private final String name;

    WCPEventType(String name) {
        this.name = name;
    }

    /**
     * Returns the dotted identifier instead of the constant name.
     */
    @Override
    public String toString() {
        return name;
    }
}
