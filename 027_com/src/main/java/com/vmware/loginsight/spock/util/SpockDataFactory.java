/*
 * Lazily builds one SpockCassandraDatabase on the first call and returns that same instance
 * thereafter.
 */
package com.vmware.loginsight.spock.util;

/**
 * Thread-safe creator of SpockData.
 */
public class SpockDataFactory {
    private SpockData spockData = null;

    public synchronized SpockData getSpockData() {
        if (spockData == null) spockData = new SpockCassandraDatabase();
        return spockData;
    }
}
