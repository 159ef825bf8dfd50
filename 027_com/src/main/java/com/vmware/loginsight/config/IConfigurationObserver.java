package com.vmware.loginsight.config;

/**
 * A notification receiver for key/value configuration parameters change.
 */
public interface IConfigurationObserver {
    /**
     * Notifies the observer to update the named runtime configuration parameter 'name' with value 'value'.
     */
    boolean update(String name, int value) throws ConfigurationException;
}
