/*
 * Named limits, each carrying the name used to find it in the limits section.
 */
package com.vmware.loginsight.config;

public enum Limit {
    MAX_LOG_FORWARDER_COUNT_LIMIT("max-log-forwarder-count");

    private final String limitName;

    Limit(String limitName) {
        this.limitName = limitName;
    }

    public String getLimitName() {
        return this.limitName;
    }
}
